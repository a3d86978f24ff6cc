/*
 * Holds a detached, in-memory copy of a Web's Id, Name, StartPage and ErrorPage, each in its own
 * SnapshotValue holder. Getters fall back to the DEFAULT_ constants when a holder is absent or
 * reports isNull(). setNull_ removes the holder, and holder presence is what has() checks. Page
 * references are read back with entityValue and cast to Page. The Entity methods at the end do no
 * storage or access work and return null, a fixed boolean or nothing.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.cms.Web;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

public class WebSnapshot extends AbstractSnapshotEntity implements Web {
    
    /**
     * Null means unset or cleared by setNull_; has() depends only on this, not on the wrapped
     * value.
     */
    private SnapshotValue id;
    private SnapshotValue name;
    private SnapshotValue startPage;
    private SnapshotValue errorPage;
    
    
    public WebSnapshot() {
    }

    /**
     * A page that cannot be found is skipped, so that field stays unset (has() returns false)
     * instead of aborting the copy.
     */
    public WebSnapshot( Web original ) {
        setId( original.getId() );
        setName( original.getName() );
        // Id and name are copied before the page lookups, so they are kept even if both pages are
        // missing. Each page has its own try, so a missing start page does not stop the error page
        // from being copied.
        try {
            setStartPage( original.getStartPage() );
        } catch ( DataNotFoundException ex ) {
        }
        try {
            setErrorPage( original.getErrorPage() );
        } catch ( DataNotFoundException ex ) {
        }
    }
    
    public String getId() {
        if ( getNull_Id() ) {
        	return DEFAULT_Id;
        }
        return id.stringValue();
    }

    public void setId( String value ) {
        this.id = new SnapshotValue( value );
    }
    
    public boolean getNull_Id() {
        return null == id || id.isNull();
    }

    public void setNull_Id() {
        id = null;
    }
    

    public String getName() {
        if ( getNull_Name() ) {
        	return DEFAULT_Name;
        }
        return name.stringValue();
    }

    public void setName( String value ) {
        this.name = new SnapshotValue( value );
    }
    
    public boolean getNull_Name() {
        return null == name || name.isNull();
    }

    public void setNull_Name() {
        name = null;
    }
    

    /**
     * Example: on a snapshot built from a Web whose start page lookup failed, startPage is null,
     * so DEFAULT_StartPage is returned and entityValue is never called.
     */
    public Page getStartPage() throws DataNotFoundException {
        if ( getNull_StartPage() ) {
        	return DEFAULT_StartPage;
        }
        return (Page)startPage.entityValue();
    }

    /**
     * Setting null still creates a holder, so has("startPage") turns true while
     * getNull_StartPage() is true.
     */
    public void setStartPage( Page value ) {
        this.startPage = new SnapshotValue( value );
    }
    
    public boolean getNull_StartPage() {
        return null == startPage || startPage.isNull();
    }

    public void setNull_StartPage() {
        startPage = null;
    }
    

    public Page getErrorPage() throws DataNotFoundException {
        if ( getNull_ErrorPage() ) {
        	return DEFAULT_ErrorPage;
        }
        return (Page)errorPage.entityValue();
    }

    /**
     * Like setStartPage, this always creates a holder, so has("errorPage") turns true even for a
     * null page.
     */
    public void setErrorPage( Page value ) {
        this.errorPage = new SnapshotValue( value );
    }
    
    public boolean getNull_ErrorPage() {
        return null == errorPage || errorPage.isNull();
    }

    public void setNull_ErrorPage() {
        errorPage = null;
    }
    

    /**
     * Returns true for a known field whose snapshot value has been set.
     */
    public boolean has( String member ) {
        // Keys are the lowercase field names, not the capitalised keys of WebFields, and a null
        // member throws NullPointerException.
        if ( member.equals( "id" ) ) {
            return null != id;
        } 
        if ( member.equals( "name" ) ) {
            return null != name;
        } 
        if ( member.equals( "startPage" ) ) {
            return null != startPage;
        } 
        if ( member.equals( "errorPage" ) ) {
            return null != errorPage;
        } 
        return false;
    }

    
	/**
	 * From here on no call reaches a realm or datastore: there is no entity type or realm, save,
	 * remove and reload do nothing, and isPersistent() is false.
	 */
	@Override
	public EntityType getEntityType() {
		return null;
	}

	@Override
	public EntityRealm getRealm() {
		return null;
	}

	@Override
	public DocumentValidity checkValid() {
		return null;
	}

	@Override
	public void save() throws ApplicationException, DatastoreException {
	}

	@Override
	public void save(UpdateHints hint) throws ApplicationException, DatastoreException {
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}

	/**
	 * Permissions are fixed: removal is false, while update and read are true. No rights object
	 * stands behind them, since getIndividualAccessRights() returns null.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}
	
	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption( boolean includeObjectType ) {
		return null;
	}

	@Override
	public void reload() throws DatastoreException {
	}

	/**
	 * Answers false for any entity, so a snapshot never compares equal through this overload.
	 */
	@Override
	public boolean equals( Entity o ) {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean getReadAllowed() {
		return true;
	}

	@Override
	public View createView( Application app ) {
		return null;
	}

	
	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}

	@Override
	public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
	}
	
	@Override
	public boolean rightsHaveChanged() {
		return false;
	}

}
