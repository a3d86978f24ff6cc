/*
 * Fixes the datastore of single-key links to "Rights" and leaves the document type to subclasses;
 * both constructors pass straight to SingleKey.
 */
package com.cyteto.v20.document.link;

public abstract class RightsSingleKey extends SingleKey {


    private static final long serialVersionUID = 1L;
    public static final String DATASTORE_NAME = "Rights";

    public RightsSingleKey( String key ) {

        super( key );

    }


    public RightsSingleKey( Long primaryKey ) {

        super( primaryKey );

    }


    @Override
    public String getDatastore() {

        return DATASTORE_NAME;

    }



}
