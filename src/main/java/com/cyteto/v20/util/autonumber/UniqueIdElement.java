package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleFastIdGenerator;

/**
 * Format element that emits a new generated id and accepts any value as valid.
 */
public class UniqueIdElement extends NumberFormatElement {


    /**
     * Shared by all instances and by the static newId, so every caller draws from one generator.
     */
    private static final SimpleFastIdGenerator ids 
        = new SimpleFastIdGenerator();


    public UniqueIdElement( Document specification ) throws FormatException {

        super( specification );
    }


    @Override
    public boolean isValid( String value, 
                     Document actualDocument, 
                     String delimeter ) {

       return true;
    }


    @Override
    public String getValue( Document actualDocument, 
                     String delimeter) {

        // Each call returns a new id, so repeated reads of the same element differ.
        return ids.newId();
    }


    @Override
    protected int getLength( Document actualDocument, 
                             String delimeter ) {

        // -1 marks the length as not determined by this element.
        return -1;
    }


    /**
     * Lets callers obtain an id without a format specification.
     */
    public static String newId() {
        return ids.newId();
    }


    /**
     * Unique ids never allow saving the current counter.
     */
    @Override
    protected boolean allowSaveCurrentNumber() {
        return false;
    }


    /**
     * Returns true when the length of this element cannot be modified.
     */
    @Override
    protected boolean isFixedSize() {
        return false;
    }


    /**
     * Returns true when the value of this element cannot be modified.
     */
    @Override
    protected boolean isFixedValue() {
        return false;
    }


    @Override
    protected void assureValues() {
       // none needed!
    }


    /**
     * No attributes are accepted, so any attribute in the specification is rejected.
     */
    @Override
    protected boolean isValidAttribute( String attribute, String value ) {
       // none
       return false;
    }
}
