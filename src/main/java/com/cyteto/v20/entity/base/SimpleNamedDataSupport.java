/*
 * Keeps every value in memory, in a HashMap from name to SnapshotValue. Each setter replaces the
 * whole entry with a new wrapper. Each getter looks the name up and returns a type default when it
 * is absent: null for objects, false, 0.0 or 0. The lifecycle methods do nothing, isPersistent is
 * false, every permission query and hasForSet answer true, and checkValid and getCaption return
 * null. Access rights and the client id are plain fields.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.util.Parameters;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimpleNamedDataSupport implements NamedDataSupport {

    /**
     * A name counts as present exactly when it is a key here. Entries are always non-null
     * wrappers, so has, getNull and setNull stay in step through containsKey, get and remove.
     */
    private Map<String, SnapshotValue> map = new HashMap<String, SnapshotValue>();

    private IndividualAccessRights individualAccessRights;

    public SimpleNamedDataSupport() {
    }

    /**
     * Entries that are already Value instances go straight to SnapshotValue, and every other
     * object goes through ValueUtils.fromObject. If that throws UnsupportedValueTypeException,
     * construction stops partway. An entry built here fills only the Value slot, so
     * collectionValue and entityValue on it return null.
     */
    public SimpleNamedDataSupport( Map<String, ?> newMap ) throws UnsupportedValueTypeException {

        for ( Map.Entry<String, ?> entry : newMap.entrySet() ) {

            Object entryValue = entry.getValue();

            Value value = null;

            if ( entryValue instanceof Value ) {
                value = ( Value ) entryValue;
            } else {
                value = ValueUtils.fromObject( entryValue );
            }

            map.put( entry.getKey(), new SnapshotValue( value ) );

        }

    }

    /**
     * Copies pairs by index from 0 to size-1. Because put overwrites, a repeated name keeps its
     * last value.
     */
    public SimpleNamedDataSupport( Parameters parameters ) {

        for ( int i = 0; i < parameters.size(); i++ ) {
            map.put( parameters.getName( i ), new SnapshotValue( parameters.getValue( i ) ) );
        }

    }

    @Override
    public String stringValue( String name ) {

        SnapshotValue result = map.get( name );

        // An absent name gives null, which callers cannot tell apart from a stored null string
        // without has.
        if ( result == null ) {
            return null;
        }

        return result.stringValue();

    }

    @Override
    public Collection<?> collectionValue( String name ) {

        SnapshotValue result = map.get( name );

        if ( result == null ) {
            return null;
        }

        return result.collectionValue();

    }

    @Override
    public void setValue( String name, String value ) {
        // Each setter replaces any earlier entry, whatever its type. For example, setValue("n", 5)
        // followed by setValue("n", "x") leaves only the string wrapper.
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public void setValue( String name, Collection<?> value ) {
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public void save() throws ApplicationException, DatastoreException {

    }

    @Override
    public DocumentValidity checkValid() {
        // Callers of this class always get null here, never a DocumentValidity.
        return null;
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }

    @Override
    public void remove( String archiveName ) throws ApplicationException, DatastoreException {
    }

    @Override
    public void reload() throws DatastoreException {
    }

    @Override
    public String getCaption( boolean includeType ) {
        return null;
    }

    @Override
    public void setValue( String name, Entity value ) {
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public Entity entityValue( String name ) {

        SnapshotValue result = map.get( name );

        if ( result == null ) {
            return null;
        } else {
            return result.entityValue();
        }

    }

    @Override
    public Date dateValue( String name ) {
        SnapshotValue result = map.get( name );

        if ( result == null ) {
            return null;
        }

        return result.dateValue();

    }

    @Override
    public Date dateTimeValue( String name ) {
        SnapshotValue result = map.get( name );

        if ( result == null ) {
            return null;
        }

        return result.dateTimeValue();

    }

    @Override
    public void setValue( String name, Date value ) {
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public boolean booleanValue( String name ) {

        SnapshotValue result = map.get( name );

        // An absent name reads as false, which looks the same as a stored false. Use has or
        // getNull to tell them apart.
        if ( result == null ) {
            return false;
        } else {
            return result.booleanValue();
        }

    }

    @Override
    public void setValue( String name, boolean value ) {
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public double doubleValue( String name ) {

        SnapshotValue result = map.get( name );

        if ( result == null ) {
            return 0.0;
        }

        return result.doubleValue();

    }

    @Override
    public void setValue( String name, double value ) {
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public int intValue( String name ) {

        SnapshotValue result = map.get( name );

        if ( result == null ) {
            return 0;
        } else {
            return result.intValue();
        }

    }

    @Override
    public void setValue( String name, int value ) {
        map.put( name, new SnapshotValue( value ) );
    }

    @Override
    public boolean getNull( String name ) {
        // Checks only whether an entry exists, not SnapshotValue.isNull. Any stored entry
        // therefore counts as non-null here, even one built from null.
        return map.get( name ) == null;
    }

    @Override
    public void setNull( String name ) {
        // Clearing removes the key, so has turns false for the name afterwards.
        map.remove( name );
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean getRemoveAllowed() {
        return true;
    }
    
    @Override
    public boolean getUpdateAllowed() {
        return true;
    }
    
    @Override
    public boolean getReadAllowed() {
        return true;
    }

    @Override
    public boolean has( String name ) {
        return map.containsKey( name );
    }

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return individualAccessRights;
    }

    @Override
    public void setIndividualAccessRights( IndividualAccessRights ar ) {
        individualAccessRights = ar;
    }

    @Override
    public void save( UpdateHints updateHints ) {
    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }

    @Override
    public boolean hasForSet( String name ) {
        // Every name is writable. When this class is the child of a cascade, every write therefore
        // lands in it.
        return true;
    }

    @Override
    public void setPersistencyState( byte state ) {
    }

    /**
     * Returned until setClientId replaces it; setClientId accepts any string, including null.
     */
    private String clientId = "0";

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId( String clientId ) {
        this.clientId = clientId;
    }

}
