package com.cyteto.v20.services.web;

import com.cyteto.v20.services.ServiceCode;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Hand-written serializable enum that mirrors ServiceCode one-to-one by constant name.
 */
public class WebServiceCode implements Comparable<WebServiceCode>, Serializable {
    

    private static final long serialVersionUID = -2259771610649087645L;


    /* ------------------------------------------------------------ */
    /** Object name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /* ------------------------------------------------------------ */
    /** Object toString function.
     * Identical to {@link #getName()}.
     */
    public String toString()
    {
        return getName();
    }



    /* ------------------------------------------------------------ */
    public int compareTo (WebServiceCode object)
    {
          // Ordering follows declaration order below, since ordinals are handed out as each
          // constant is constructed.
          return ordinal - object.ordinal;
    }


  
    /* ------------------------------------------------------------ */
    private final String name;
    /**
     * Ordinal comes from the static counter at construction, so Ok=0, LoginFailed=1, XmlError=2,
     * Timeout=3, NoSession=4; it must match the position in VALS.
     */
    private final int ordinal = nextOrdinal++;

    /**
     * Only the five constants below are built, so this counter runs from 0 to 5.
     */
    private static int nextOrdinal=0;
    
    private String description;
    
    private WebServiceCode( ServiceCode code ) {
        this.name = code.name();
        this.description = code.getDescription();
    }
    
    /**
     * Declaration order fixes the ordinals; reordering these or VALS breaks readResolve.
     */
    public static final WebServiceCode
        Ok = new WebServiceCode( ServiceCode.Ok ),        
    	LoginFailed = new WebServiceCode( ServiceCode.LoginFailed ),
    	XmlError = new WebServiceCode( ServiceCode.XmlError ),
    	Timeout = new WebServiceCode( ServiceCode.Timeout ),
        NoSession = new WebServiceCode( ServiceCode.NoSession );
    
    
    /*--------------------------------------------------------------- */
    private final static WebServiceCode[] VALS ={ 
    	Ok, LoginFailed, XmlError, Timeout, NoSession };
    
    /* ------------------------------------------------------------ */
    /** Resolve the object.
     * @return The enum representing the object
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        // Replaces a deserialized copy with the matching constant, so identity comparison (==)
        // keeps working after serialization.
        return VALS[ordinal]; 
    }    

    
    /* ------------------------------------------------------------ */
    /** Get an object enum value by name.
     * @param name
     * @return The object with the given name
     */
    public static WebServiceCode forName(String name) throws ClassNotFoundException
    {
        for (int i=0; i<VALS.length; i++)
            if ( VALS[i].name.equals(name) )
                return VALS[i];
        // An unknown name throws rather than returning null.
        throw new ClassNotFoundException("Invalid WebServiceCode name: '"+name+"'");
    }

    
    /* ------------------------------------------------------------ */
    /** Get an object by name.
     * @param name The name of the enumeration
     * @return The object with the given name
     */
    public WebServiceCode create(String name) throws ClassNotFoundException
    {
        return forName(name);
    }

    
    /* ------------------------------------------------------------ */
    /** Not implemented.
     */
    public void reload()
    {
    }

    
    /* ------------------------------------------------------------ */
    /** Get all objects of the enum.
     * @return List of all objects.
     */
    public List<WebServiceCode> getAll()
    {
        return Arrays.asList(VALS);
    }

    
    /* ------------------------------------------------------------ */
    /** Get all objects of this enum.
     * @return Array of all objects
     */
    public static WebServiceCode[] all()
    {
        // Returns the internal array itself; changing its elements changes what forName and
        // readResolve return.
        return VALS;
    }

    
    /* ------------------------------------------------------------ */
    public void start()
    {
    }
    
    
    /* ------------------------------------------------------------ */
    public void stop()
    {
    }
    
    
    /* ------------------------------------------------------------ */
    public int getOrder() {
        return Integer.MIN_VALUE;
    }


	public String getDescription() {
		return description;
	}
	
	
	/**
	 * Looks up by constant name, so every ServiceCode needs a WebServiceCode of the same name or
	 * this throws.
	 */
	public static WebServiceCode forCode( ServiceCode code ) {
	    
	    String name = code.name();
       
        for (int i=0; i<VALS.length; i++)
	        if ( VALS[i].name.equals(name) )
	            return VALS[i];
	    
	    throw new RuntimeException( 
	        "No webservice code found for service code '"+code.name()+"'" );
	    
	}
	
	
}
