package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Generates a unique identifier (UID).
 */
public class UidAutoNumber extends AutoNumber {


    /**
     * Name returned by getName; defaults to "$UID".
     */
    private String name;


    public UidAutoNumber() {
        this( "$UID" );
    }


    public UidAutoNumber( String name ) {
        this.name = name;
    }


    /**
     * Nothing is saved for unique ids.
     *
     * @param document      The uid document
     * @param field the field containing the id
     */
    @Override
    public void saveID( Document document, 
                           String field ) 
    throws DatastoreException,
           ApplicationException {

       // does nothing
    }


    /**
     * Sets a new unique id into the field.
     */
    @Override
    public void generateID( Document document, 
                               String field, 
                               boolean generateNext,
                               String lastNumber,
                               boolean increaseAuto ) 
              throws NumberExceededException,
                     DatastoreException {

        // The lastNumber, generateNext and increaseAuto arguments are ignored; every call produces
        // a fresh id.
        document.setValue(field, new Value( UniqueIdElement.newId() ));
    }


    @Override
	public String getName() {
		return name;
	}
}
