/*
 * Declares a store of values keyed by name, with typed getters and setters for strings, booleans,
 * numbers, dates, entities and collections. It also covers a null test and clear per name, the
 * save, remove, reload and validity lifecycle, read/update/remove permission queries, individual
 * access rights and a client id. In this package, SimpleNamedDataSupport keeps the values in a
 * map, and SimpleCascadedNamedDataSupport puts a child store in front of a parent store.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * Much like an XML node.
 */
public interface NamedDataSupport {

    String stringValue( String name );

    boolean booleanValue( String name );

    double doubleValue( String name );

    int intValue( String name );

    Date dateValue( String name );

    Date dateTimeValue( String name );

    Entity entityValue( String name ) throws DataNotFoundException;

    Collection<?> collectionValue( String name );

    void setValue( String name, String value );

    void setValue( String name, boolean value );

    void setValue( String name, double value );

    void setValue( String name, int value );

    void setValue( String name, Date value );

    void setValue( String name, Entity value );

    void setValue( String name, Collection<?> value );

    boolean getNull( String name );

    void setNull( String name );

    void save() throws ApplicationException, DatastoreException;

    void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException;

    DocumentValidity checkValid();

    void remove() throws ApplicationException, DatastoreException;

    void remove( String archiveName ) throws ApplicationException, DatastoreException;

    void reload() throws DatastoreException;

    String getCaption( boolean includeType );

    boolean isPersistent();
    
    boolean getRemoveAllowed();
    
    boolean getUpdateAllowed();
    
    boolean getReadAllowed();

    /**
     * Read-side membership test. The cascaded implementation uses it to decide whether a getter,
     * getNull or setNull is answered by the child or falls through to the parent.
     */
    boolean has( String name );

    IndividualAccessRights getIndividualAccessRights();

    void setIndividualAccessRights( IndividualAccessRights ar );

    boolean rightsHaveChanged();
    
    /**
     * Write-side test, separate from has. The cascaded implementation writes a value only when its
     * child's hasForSet is true, so a name can be readable without being writable.
     */
    boolean hasForSet( String name );
    
    void setPersistencyState( byte state );
    
    void setClientId( String id );
    
    String getClientId();

}
