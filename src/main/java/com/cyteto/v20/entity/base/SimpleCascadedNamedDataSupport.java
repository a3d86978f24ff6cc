/*
 * Puts a child store in front of a parent store. Each typed read, getNull and has asks the child
 * first and falls back to the parent only when the child lacks the name. Every write, setNull,
 * lifecycle, permission, access-rights and client-id call goes to the child alone, so this wrapper
 * never changes the parent. Both stores are fixed by the constructor, and getParent exposes the
 * parent as given.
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

public class SimpleCascadedNamedDataSupport implements CascadedNamedDataSupport {

    /**
     * Neither argument is checked. A null child fails with NullPointerException on the first call
     * to almost any method, while a null parent fails only when a read falls through to it.
     */
    public SimpleCascadedNamedDataSupport( NamedDataSupport parent, NamedDataSupport child ) {
        this.parent = parent;
        this.child = child;
    }

    private NamedDataSupport parent;

    private NamedDataSupport child;

    @Override
    public NamedDataSupport getParent() {
        return parent;
    }

    @Override
    public String stringValue( String name ) {
        // The child wins whenever it has the name, even if its value is empty. With a
        // SimpleNamedDataSupport child, setNull removes the key, so after setNull("title") on this
        // wrapper, stringValue("title") returns the parent's value again instead of null.
        if ( child.has( name ) == true ) {
            return child.stringValue( name );
        } else {
            return parent.stringValue( name );
        }
    }

    @Override
    public boolean booleanValue( String name ) {
        if ( child.has( name ) == true ) {
            return child.booleanValue( name );
        } else {
            return parent.booleanValue( name );
        }
    }

    @Override
    public double doubleValue( String name ) {
        if ( child.has( name ) == true ) {
            return child.doubleValue( name );
        } else {
            return parent.doubleValue( name );
        }
    }

    @Override
    public int intValue( String name ) {
        if ( child.has( name ) == true ) {
            return child.intValue( name );
        } else {
            return parent.intValue( name );
        }
    }

    @Override
    public Date dateValue( String name ) {
        if ( child.has( name ) == true ) {
            return child.dateValue( name );
        } else {
            return parent.dateValue( name );
        }
    }

    @Override
    public Date dateTimeValue( String name ) {
        if ( child.has( name ) == true ) {
            return child.dateTimeValue( name );
        } else {
            return parent.dateTimeValue( name );
        }
    }

    @Override
    public Entity entityValue( String name ) throws DataNotFoundException {
        // Either layer may throw DataNotFoundException, depending on which one answers.
        if ( child.has( name ) == true ) {
            return child.entityValue( name );
        } else {
            return parent.entityValue( name );
        }
    }

    @Override
    public Collection collectionValue( String name ) {
        if ( child.has( name ) == true ) {
            return child.collectionValue( name );
        } else {
            return parent.collectionValue( name );
        }
    }

    @Override
    public void setValue( String name, String value ) {

        // Writes are never forwarded to the parent. When the child's hasForSet is false, the value
        // is dropped without any error, and reads keep returning whatever the parent holds. A
        // SimpleNamedDataSupport child always answers true, so with it every write lands.
        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public void setValue( String name, boolean value ) {

        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public void setValue( String name, double value ) {

        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public void setValue( String name, int value ) {

        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public void setValue( String name, Date value ) {

        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public void setValue( String name, Entity value ) {

        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public void setValue( String name, Collection value ) {

        if ( child.hasForSet( name ) == true ) {
            child.setValue( name, value );
        }

    }

    @Override
    public boolean getNull( String name ) {
        // Follows the same child-first rule as the getters, so a name missing from both layers is
        // answered by the parent.
        if ( child.has( name ) == true ) {
            return child.getNull( name );
        } else {
            return parent.getNull( name );
        }
    }

    @Override
    public void setNull( String name ) {
        // This test uses has, whereas the setters use hasForSet. A name held only by the parent is
        // left untouched, so getNull can still report the parent's value afterwards.
        if ( child.has( name ) == true ) {
            child.setNull( name );
        }
    }

    @Override
    public void save() throws ApplicationException, DatastoreException {
        // Only the child is saved. Values that reads show from the parent are not persisted by
        // this call.
        child.save();
    }

    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
        child.save( updateHints );
    }

    @Override
    public DocumentValidity checkValid() {
        return child.checkValid();
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
        child.remove();
    }

    @Override
    public void remove( String archiveName ) throws ApplicationException, DatastoreException {
        child.remove( archiveName );
    }

    @Override
    public void reload() throws DatastoreException {
        child.reload();
    }

    @Override
    public String getCaption( boolean includeType ) {
        return child.getCaption( includeType );
    }

    @Override
    public boolean isPersistent() {
        return child.isPersistent();
    }

    @Override
    public boolean getRemoveAllowed() {
        // All three permission answers reflect the child alone and ignore the parent.
        return child.getRemoveAllowed();
    }
    
    @Override
    public boolean getUpdateAllowed() {
        return child.getUpdateAllowed();
    }
    
    @Override
    public boolean getReadAllowed() {
        return child.getReadAllowed();
    }

    @Override
    public boolean has( String name ) {

        // True if either layer has the name, which matches the read fallback. For example, with
        // child {a} and parent {b}, has("b") is true and stringValue("b") comes from the parent.
        if ( child.has( name ) == true ) {
            return true;
        } else {
            return parent.has( name );
        }

    }

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return child.getIndividualAccessRights();
    }

    @Override
    public void setIndividualAccessRights( IndividualAccessRights ar ) {
        child.setIndividualAccessRights( ar );
    }

    @Override
    public boolean rightsHaveChanged() {
        return child.rightsHaveChanged();
    }

    @Override
    public boolean hasForSet( String name ) {
        // Delegates to the child only, which agrees with the setters writing only to the child.
        return child.hasForSet( name );
    }

    @Override
    public void setPersistencyState( byte state ) {
        child.setPersistencyState( state );
    }

    @Override
    public String getClientId() {
        return child.getClientId();
    }

    @Override
    public void setClientId( String id ) {
        child.setClientId( id );
    }

}
