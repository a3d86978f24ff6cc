/*
 * Reads the ten numbered user field type/value pairs from a block document into the inherited
 * key/value store. getType and getValue then look them up by field number. Fields that are missing
 * from the document are read back as null, which callers treat as "use a default".
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.format.Context;

/**
 * Template context for blocks.
 */
public class TemplateContext extends Context {
    
    
    /**
     * The constructor loops up to this count, while getType and getValue check against the literal
     * 10.
     */
    public final static int NUMBER_FIELDS = 10;
    
    
    public final static String USERFIELD_1_TYPE = "Userfield_1_type";
    public final static String USERFIELD_1_VALUE = "Userfield_1_value";
    
    public final static String USERFIELD_2_TYPE = "Userfield_2_type";
    public final static String USERFIELD_2_VALUE = "Userfield_2_value";
    
    public final static String USERFIELD_3_TYPE = "Userfield_3_type";
    public final static String USERFIELD_3_VALUE = "Userfield_3_value";
    
    public final static String USERFIELD_4_TYPE = "Userfield_4_type";
    public final static String USERFIELD_4_VALUE = "Userfield_4_value";
    
    public final static String USERFIELD_5_TYPE = "Userfield_5_type";
    public final static String USERFIELD_5_VALUE = "Userfield_5_value";
    
    public final static String USERFIELD_6_TYPE = "Userfield_6_type";
    public final static String USERFIELD_6_VALUE = "Userfield_6_value";
    
    public final static String USERFIELD_7_TYPE = "Userfield_7_type";
    public final static String USERFIELD_7_VALUE = "Userfield_7_value";
    
    public final static String USERFIELD_8_TYPE = "Userfield_8_type";
    public final static String USERFIELD_8_VALUE = "Userfield_8_value";
    
    public final static String USERFIELD_9_TYPE = "Userfield_9_type";
    public final static String USERFIELD_9_VALUE = "Userfield_9_value";
    
    public final static String USERFIELD_10_TYPE = "Userfield_10_type";
    public final static String USERFIELD_10_VALUE = "Userfield_10_value";
    
    /**
     * get returns null for a type that was never stored, so a missing type reads the same as
     * TYPE_NONE.
     */
    public final static String TYPE_NONE = null;
    
    public final static String TYPE_TEXT = "text";
    
    public final static String TYPE_IMAGE = "image";
    
    public final static String TYPE_PAGENUMBER = "pagenumber";
    
    public final static String TYPE_CREATOR = "creator";
    
    public final static String TYPE_DATE = "date";
    
    public final static String TYPE_DATETIME = "datetime";
    
    
    /**
     * A pair is copied only when the document has both its type and its value. Example: if field 3
     * has a type but no value, neither key is stored, and getType(3) returns null.
     */
    public TemplateContext ( Document document ) {
        for ( int i = 1; i <= NUMBER_FIELDS; ++ i ) {
            if ( document.hasValue ( "Userfield_" + i + "_type" )
            && document.hasValue ( "Userfield_" + i + "_value" ) ) {
                put ( "Userfield_" + i + "_type", document.stringValue ( "Userfield_" + i + "_type" ) );
                put ( "Userfield_" + i + "_value", document.stringValue ( "Userfield_" + i + "_value" ) );
            }
        }
    }
    
    
    
    /**
     * @param index The number of the user field: 1 - 10.
     */
    public String getType ( int index ) {
        // Only indices 1 through 10 are valid. Example: getType(0) and getType(11) both throw
        // instead of returning null.
        if ( index >= 1 && index <= 10 ) {
            return get ( "Userfield_" + index + "_type" );
        }
        // This is an unchecked exception, so callers that pass an index from outside the range get
        // no compile-time warning.
        throw new ArrayIndexOutOfBoundsException ( "User field index must be 1 - 10. Error: " + index );
    }
    
    
    /**
     * @param index The number of the user field: 1 - 10.
     */
    public String getValue ( int index ) {
        if ( index >= 1 && index <= 10 ) {
            return get ( "Userfield_" + index + "_value" );
        }
        throw new ArrayIndexOutOfBoundsException ( "User field index must be 1 - 10. Error: " + index );
    }
    
    
}
