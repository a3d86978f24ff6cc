/*
 * Single-key link of document type "User" in the Rights datastore; cloneData rebuilds it from the
 * primary key when one is set, otherwise from the string key.
 */
package com.cyteto.v20.document.link;

public class UserLink extends RightsSingleKey {


    private static final long serialVersionUID = 1L;
    public static final String DOCUMENT_TYPE = "User";


    public UserLink( String key ) {

        super( key );

    }


    public UserLink( Long primaryKey ) {

        super( primaryKey );

    }


    @Override
    public LinkData cloneData() {

        return isStandardLink() ? new UserLink( primaryKey ) : new UserLink( key );

    }


    @Override
    public String getType() {

        return DOCUMENT_TYPE;

    }

}
