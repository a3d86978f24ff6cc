/*
 * Base for links with a single key, identified either by a string key or by a numeric primary key;
 * each constructor sets only one of them, and subclasses name the datastore and type.
 */
package com.cyteto.v20.document.link;

/**
 * Basis class for all link types with one key only
 */
public abstract class SingleKey implements LinkData {


    private static final long serialVersionUID = 1L;
    protected String key;
    protected Long primaryKey;


    public SingleKey( String key ) {
        this.key = key;
    }


    public SingleKey( Long primaryKey ) {
        this.primaryKey = primaryKey;
    }


    /**
     * Three positions (datastore, type, key) for a key-based link and two once a primary key is
     * set, matching the indexes that get answers.
     */
    @Override
    public int size() {
        return primaryKey != null ? 2 : 3;
    }


    @Override
    public String get(int index) {

        if( index == 0 ) return getDatastore();
        else if( index == 1 ) return getType();
        else if( index == 2 ) return key;
        else return null;

    }


    @Override
    abstract public String getDatastore();


    @Override
    abstract public String getType();


    @Override
    public String getKey( int index ) {
        if( index == 0 ) return key;
        else return null;
    }


    @Override
    public boolean isStandardLink() {

        return primaryKey != null;

    }


    @Override
    public Long getPrimaryKey() {

        return primaryKey;
    }

    @Override
    public void setPrimaryKey( long primaryKey ) {
        this.primaryKey = primaryKey;

    }

}
