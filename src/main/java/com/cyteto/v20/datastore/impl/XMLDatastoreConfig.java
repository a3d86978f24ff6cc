/*
 * Provides four constructors that preset a SnapshotDatastoreConfiguration for an XML datastore.
 * Each one stores the name, sets the type to XML, and sets the path, the cache flag and the
 * compound-document flag. Some also set a template directory or the structure-check flag. Every
 * setting not passed in keeps the superclass default. A name ending in " Templates" also turns the
 * multi-client flag off, while every other name keeps the default of true.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.DatastoreType;

/**
 * XML datastore configuration
 */
public class XMLDatastoreConfig
extends SnapshotDatastoreConfiguration {


    /**
     * Fixed stream identifier for this subclass's own serialized form.
     */
    private static final long serialVersionUID = 1L;



    /**
     * Create a new instance
     */
    public XMLDatastoreConfig(
        String name,
        String path,
        boolean cached,
        boolean supportCompoundDocuments
    ){
        super( name );
        setType( DatastoreType.XML );
        setPath( path );
        setUseCache( cached );
        setSupportCompoundDocuments( supportCompoundDocuments );

        // Case-sensitive suffix test that needs the leading space: "Report Templates" turns
        // multi-client off, while "Report templates" or a bare "Templates" leaves it on. A null
        // name throws NullPointerException here.
        if( name.endsWith( " Templates" ) ){
            setMultiClientDatastore( false );
        }
    }



    /**
     * Create a new instance
     */
    public XMLDatastoreConfig(
        String name,
        String path,
        boolean cached,
        boolean supportCompoundDocuments,
        boolean supportCheckStructure
    ){
        super( name );
        setType( DatastoreType.XML );
        setPath( path );
        setUseCache( cached );
        setSupportCompoundDocuments( supportCompoundDocuments );
        // Only the constructor variants with this extra flag change it; the others leave it at the
        // superclass default of false.
        setSupportCheckStructure( supportCheckStructure );

        if( name.endsWith( " Templates" ) ){
            setMultiClientDatastore( false );
        }
    }





    /**
     * Create a new instance
     */
    public XMLDatastoreConfig(
        String name,
        String path,
        String templateDirectory,
        boolean cached,
        boolean supportCompoundDocuments
    ){
        super( name );
        setType( DatastoreType.XML );
        setPath( path );
        // Only the variants with a String templateDirectory argument set it; the others leave it
        // null.
        setTemplateDirectory( templateDirectory );
        setUseCache( cached );
        setSupportCompoundDocuments( supportCompoundDocuments );

        if( name.endsWith( " Templates" ) ){
            setMultiClientDatastore( false );
        }
    }



    /**
     * Create a new instance
     */
    public XMLDatastoreConfig(
        String name,
        String path,
        String templateDirectory,
        boolean cached,
        boolean supportCompoundDocuments,
        boolean supportCheckStructure
    ){
        super( name );
        setType( DatastoreType.XML );
        setPath( path );
        setTemplateDirectory( templateDirectory );
        setUseCache( cached );
        setSupportCompoundDocuments( supportCompoundDocuments );
        // This variant combines the template directory with the structure-check flag, the only one
        // that sets both.
        setSupportCheckStructure( supportCheckStructure );

        if( name.endsWith( " Templates" ) ){
            setMultiClientDatastore( false );
        }
    }



}
