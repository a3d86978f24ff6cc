/*
 * Type-safe enumeration of ballot voting modes written as a serializable class. It has five
 * private singletons, ONE, SOME, ALL, MAJORITY and ALLVOTE, and each takes an ordinal from a
 * static counter. The public constructor, which takes a collection manager, builds a nameless
 * instance that registers the five names as a server collection, so the class also acts as a
 * ProgrammingConstants component. Lookup by name goes through forName, and deserialization maps
 * back to the shared instances by ordinal.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class BallotMode implements Comparable<BallotMode>, Serializable, ProgrammingConstants {

	private static final long serialVersionUID = -4699690089055075746L;

	public static final String COLLECTION_NAME = "BallotMode";



	/** 
	 * The name of this type. 
	 */
	private final String name;

	public BallotMode( ServerCollectionManager collectionManager ) {
		// The component instance has no name, so getName and toString return null for it.
		name = null;
		ReloadableCollection coll = new SimpleServerCollection( collectionManager, COLLECTION_NAME );
		// Registers the names in VALS order: ONE, SOME, ALL, MAJORITY, ALLVOTE.
		for (BallotMode element : getAll()) {
			coll.add( Value.create( element.getName() ) );
		}
	}


	/* (non-Javadoc)
	 * @see com.cyteto.v20.application.components.ProgrammingConstants#getCollectionName()
	 */
	public String getCollectionName() {
		return COLLECTION_NAME;
	}


	/** 
	 * The ordinal of the next type to be created. 
	 */
	private static int nextOrdinal = 0;

	/** 
	 * Assign an ordinal to this type.
	 */
	private final int ordinal = nextOrdinal++;

	/** 
	 * Constructs a type with the given name. 
	 */
	private BallotMode(String name) {
		this.name = name;
	}

	/** 
	 * Returns the name of this type. 
	 */
	public String getName() {
		return name;
	}

	/** 
	 * Return the name of this type. 
	 */
	public String toString() {
		return getName();
	} 

	/** 
	 * Defines the ordering on these types. 
	 */
	public int compareTo( BallotMode object ) {
		// Compares by subtracting ordinals: ONE (0) against ALL (2) gives -2, so modes sort in
		// declaration order.
		return ordinal-object.ordinal;
	}


	/* Singleton definitions.
	 */
	public static final BallotMode ONE = new BallotMode( "ONE" );
	public static final BallotMode SOME = new BallotMode( "SOME" );
	public static final BallotMode ALL = new BallotMode( "ALL" );
	public static final BallotMode MAJORITY = new BallotMode( "MAJORITY" );
	public static final BallotMode ALLVOTE = new BallotMode( "ALLVOTE" );
	/**
	 * An alias for ONE rather than a sixth mode, and VALS does not list it.
	 */
	public static final BallotMode DEFAULT = ONE;

	
	private static final BallotMode[] VALS = { ONE, SOME, ALL, MAJORITY, ALLVOTE };

	private Object readResolve() throws ObjectStreamException {
		// The five constants are created in the order VALS lists them, giving ordinals 0 to 4 that
		// match array positions. Reordering either list breaks this mapping.
		return VALS[ordinal];  // Canonicalize
	}


	public static BallotMode forName( String name ) throws ClassNotFoundException {
		for (int i = 0; i < VALS.length; i++) {
			// The match is case-sensitive, so "one" falls through and throws.
			if ( VALS[i].name.equals(name) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException("Invalid BallotMode name: '" +name+ "'");
	}

	public BallotMode create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	public void reload() {		
	}

	public List<BallotMode> getAll() {
		return Arrays.asList( VALS );
	}
	
	public static BallotMode[] all()
	{
		return VALS;
	}

	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

	public int getOrder() {
		return Integer.MIN_VALUE;
	}


	public void start() {		
	}

	public void stop() {
	}



	

}
