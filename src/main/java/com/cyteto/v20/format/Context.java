package com.cyteto.v20.format;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A context.
 * 
 * Holds values e. g. document author, filename, etc., which may be needed
 * at some point during formating. Most of the context is global, but certain
 * fields may contain a local state e. g. the page index for page n of m.
 */
public class Context implements Serializable {

    
    private static final long serialVersionUID = 1L;
    

    public static final String PAGE_NUMBER = "page.number";
    public static final String DOCUMENT_TITLE = "document.title";
    public static final String DOCUMENT_AUTHOR = "document.author";
    public static final String DOCUMENT_CREATED = "document.created";
    public static final String DOCUMENT_FORMATTED = "document.formatted";
    public static final String DOCUMENT_KEYWORDS = "document.keywords";
    
    

    /**
     * Keys are the name constants above or any other string; a missing key reads as null.
     */
    private Map<String,String> data = new HashMap<>();
            
    
    public Context () {
    }
    
    
    /**
     * Copies the entries of the given context, so later puts on either side do not affect the
     * other.
     */
    public Context ( Context context ) {
        this ();
        add ( context );
    }
    
    
    /**
     * Store a value.
     */
    public void put ( String name, String value ) {
        data.put ( name, value );
    }
    
    
    /**
     * Get a stored value.
     */
    public String get ( String name ) {
        return data.get(name);
    }
    
    
    /**
     * Add contents of another context.
     */
    public void add ( Context context ) {
        // Entries of the given context overwrite existing values with the same name; a null
        // context throws.
        data.putAll ( context.data );
    }
    
       
}
