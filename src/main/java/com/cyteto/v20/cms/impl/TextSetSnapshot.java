/*
 * Holds a detached, in-memory copy of a TextSet's four properties, each kept in its own
 * SnapshotValue holder instead of a data store. A missing holder and a holder reporting isNull()
 * both count as null, and the getters then return the matching DEFAULT_ constant. setNull_ drops
 * the holder, while a setter always creates one, and that holder's presence is what has() tests.
 * The Entity methods at the end do no storage work: saving, removing and reloading do nothing, and
 * the type, realm, validity, caption, view and access rights come back null.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.TextSet;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import java.util.Collection;

public class TextSetSnapshot extends AbstractSnapshotEntity implements TextSet {
    
    /**
     * A null field means never set or explicitly cleared; a non-null holder may still wrap a null
     * value.
     */
    private SnapshotValue id;
    private SnapshotValue name;
    private SnapshotValue textSets;
    private SnapshotValue texts;
    
    
    public TextSetSnapshot() {
    }

    /**
     * Copies through the original's getters, so all four holders exist afterwards and has() is
     * true for each; whatever value each getter returns is what gets wrapped.
     */
    public TextSetSnapshot( TextSet original ) {
        setId( original.getId() );
        setName( original.getName() );
        setTextSets( original.getTextSets() );
        setTexts( original.getTexts() );
    }
    
    /**
     * Example: a fresh snapshot has id == null, so getNull_Id() is true and DEFAULT_Id is returned
     * without touching a holder.
     */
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

    /**
     * Unlike setId(null), this removes the holder, so has("id") becomes false as well.
     */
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
     * When null, returns the DEFAULT_TextSets constant itself, so every unset snapshot hands out
     * that same object.
     */
    public Collection getTextSets() {
        if ( getNull_TextSets() ) {
        	return DEFAULT_TextSets;
        }
        return textSets.collectionValue();
    }

    public void setTextSets( Collection value ) {
        this.textSets = new SnapshotValue( value );
    }
    
    public boolean getNull_TextSets() {
        return null == textSets || textSets.isNull();
    }

    public void setNull_TextSets() {
        textSets = null;
    }
    

    public Collection getTexts() {
        if ( getNull_Texts() ) {
        	return DEFAULT_Texts;
        }
        return texts.collectionValue();
    }

    public void setTexts( Collection value ) {
        this.texts = new SnapshotValue( value );
    }
    
    public boolean getNull_Texts() {
        return null == texts || texts.isNull();
    }

    public void setNull_Texts() {
        texts = null;
    }
    

    /**
     * Returns true for a known field whose snapshot value has been set.
     */
    public boolean has( String member ) {
        // Member names are lowercase ("id", not "Id"), and unknown names give false. A null name
        // throws NullPointerException at equals.
        if ( member.equals( "id" ) ) {
            return null != id;
        } 
        if ( member.equals( "name" ) ) {
            return null != name;
        } 
        if ( member.equals( "textSets" ) ) {
            return null != textSets;
        } 
        if ( member.equals( "texts" ) ) {
            return null != texts;
        } 
        return false;
    }

    
	/**
	 * Snapshots are never persisted: isPersistent() is false, and save, remove and reload return
	 * without effect.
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
	 * Returns false for every argument, so this overload never matches a snapshot to an entity.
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
