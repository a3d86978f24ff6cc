/*
 * Defines a fixed set of event type constants in typesafe-enum style. Each instance takes an
 * ordinal from a static counter when it is created, and that ordinal drives compareTo and the
 * replacement of deserialized copies in readResolve. forName looks constants up by name. The
 * public constructor creates a nameless instance that writes every constant name into the
 * EventType server collection; start, stop and reload do nothing.
 */
package com.cyteto.v20.event.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EventType implements Comparable, Serializable, ProgrammingConstants {

	
	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}

	
	
		public static final String COLLECTION_NAME = "EventType";

    
    
    /**
     * Name stays null, and this instance takes the next ordinal, 8 or higher, which is not a
     * position in VALS.
     */
    public EventType( ServerCollectionManager serverCollectionManager ) {
    	
    	name = null;
    	
     // append all defined constants
        ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
        Iterator i = getAll().iterator();
        while ( i.hasNext() ) {
            collection.add( Value.create( ((EventType)i.next()).getName() ) );
        }
        
    }
    
    
    
    
    /**
     * Declared before the constants, so the counter is set to 0 before INSERT is built; INSERT
     * through CUSTOM then get ordinals 0 to 7, which match their positions in VALS.
     */
    private static int nextOrdinal = 0;
    
    private final int ordinal = nextOrdinal++;
    
    
    
    private final String name;
    
    
    
    private EventType( String name ) {
        this.name = name;
    }
    
    
    
    public String getName() {
        return name;
    }
    
    
    
    public String toString() {
        return getName();
    }



    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( Object o ) {
        
        // Orders by declaration order, so INSERT sorts before UPDATE; the ordinals are small, so
        // the subtraction cannot overflow.
        return ordinal - ((EventType)o).ordinal;
        
    }
    


	public static final EventType INSERT = new EventType("INSERT");
	
	public static final EventType UPDATE = new EventType("UPDATE");
	
	public static final EventType DELETE = new EventType("DELETE");
	
	public static final EventType CHANGEVALUE = new EventType("CHANGEVALUE");
	
	public static final EventType USERACTION = new EventType("USERACTION");
	
	public static final EventType LOGIN = new EventType("LOGIN");
	
	public static final EventType LOGOUT = new EventType("LOGOUT");
	
	public static final EventType CUSTOM = new EventType("CUSTOM");
	
	/**
	 * getDefault returns this null.
	 */
	public static final EventType DEFAULT = null;
	
	
	
    /**
     * The element order must match the ordinals, because readResolve indexes this array by
     * ordinal.
     */
    private static final EventType[] VALS =
	new EventType[]{
			INSERT,
			UPDATE,
			DELETE,
			CHANGEVALUE,
			USERACTION,
			LOGIN,
			LOGOUT,
			CUSTOM
	};
	


    /**
     * Wegen Serializable
     */
    private Object readResolve() throws ObjectStreamException  {
        
        // Swaps a deserialized copy for the canonical constant so that == comparisons still hold;
        // a copy of DELETE with ordinal 2 resolves to VALS[2].
        return VALS[ordinal];
        
    }
    
    
    

    
    
    public static EventType forName( String name ) throws ClassNotFoundException {
    	
    	for ( int i = 0; i < VALS.length; i++ ) {
    		// The match is case-sensitive, so "insert" throws; a null name matches nothing and
    		// also throws.
    		if ( VALS[ i ].name.equals( name ) ) {
    			return VALS[ i ];
    		}
    	}
    	
    	throw new ClassNotFoundException( "Invalid EventType name: '" + name + "'" );
    	
    }
    
    

    
    public EventType create( String name ) throws ClassNotFoundException {
    	
    	return forName( name );
    	
    }
    
    
    

	@Override
	public void reload() {
	}



	
	@Override
	public List getAll() {
		// Arrays.asList returns a fixed-size list view over VALS.
		return Arrays.asList( VALS );
	}


	
	public static EventType[] all() {
		return VALS;
	}


	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}


	
	public void start() {
		// nothing
	}


	
	public void stop() {
		// nothing
	}
	
	
	
	public int getOrder() {
		// Integer.MIN_VALUE is the smallest order value an int can hold.
		return Integer.MIN_VALUE;
	}
	
}
