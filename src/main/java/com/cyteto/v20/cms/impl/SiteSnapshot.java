/*
 * Holds a detached, in-memory copy of a Site. Each field is a SnapshotValue reference, where null
 * means never set or cleared; getters return the DEFAULT_ constants whenever a field is unset or
 * holds null. has() tells the two apart, because a set value holding null still counts as present.
 * The entity lifecycle methods do nothing or return fixed values, so a snapshot is never saved,
 * removed or reloaded.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.Layout;
import com.cyteto.v20.cms.Site;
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

public class SiteSnapshot extends AbstractSnapshotEntity implements Site {

	/**
	 * Each of these five references may be null (field absent) or a SnapshotValue whose isNull()
	 * is true (field present but null).
	 */
	private SnapshotValue id;
	private SnapshotValue name;
	private SnapshotValue description;
	private SnapshotValue web;
	private SnapshotValue layout;

	public SiteSnapshot() {
	}
	/**
	 * Reads every field of the original once; later changes to the original do not reach this
	 * snapshot.
	 */
	public SiteSnapshot(Site original) {
		this.setId( original.getId() );
		this.setName( original.getName() );
		this.setDescription( original.getDescription() );
		// If the web cannot be found the exception is swallowed and web stays null, so getNull_Web
		// is true, getWeb returns DEFAULT_Web and has("web") is false.
		try {
			this.setWeb( original.getWeb() );
		} catch (DataNotFoundException e) {
		}
		// Same as for web: a missing layout leaves the field unset, not set to null.
		try {
			this.setLayout( original.getLayout() );
		} catch (DataNotFoundException e) {
		}
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getId()
	 */
	@Override
	public String getId() {
		// Covers both null states: no SnapshotValue, or one wrapping null.
		if( getNull_Id() ) return DEFAULT_Id;
		return id.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setId(String)
	 */
	@Override
	public void setId(String value) {
		// setId(null) still stores a SnapshotValue, so getNull_Id is true but has("id") is true;
		// only setNull_Id removes the field.
		this.id = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getNull_Id()
	 */
	@Override
	public boolean getNull_Id() {
		// The left test comes first so isNull() is never called on a null reference.
		return id == null || id.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setNull_Id()
	 */
	@Override
	public void setNull_Id() {
		// Drops the value entirely, unlike setId(null), so has("id") turns false.
		this.id = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getName()
	 */
	@Override
	public String getName() {
		// Returns DEFAULT_Name both for a name never copied and for one copied as null.
		if( getNull_Name() ) return DEFAULT_Name;
		return name.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setName(String)
	 */
	@Override
	public void setName(String value) {
		this.name = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getNull_Name()
	 */
	@Override
	public boolean getNull_Name() {
		return name == null || name.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setNull_Name()
	 */
	@Override
	public void setNull_Name() {
		this.name = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getDescription()
	 */
	@Override
	public String getDescription() {
		// Same default rule as the other string fields.
		if( getNull_Description() ) return DEFAULT_Description;
		return description.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setDescription(String)
	 */
	@Override
	public void setDescription(String value) {
		this.description = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getNull_Description()
	 */
	@Override
	public boolean getNull_Description() {
		return description == null || description.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setNull_Description()
	 */
	@Override
	public void setNull_Description() {
		this.description = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getWeb()
	 */
	@Override
	public Web getWeb() throws DataNotFoundException {
		if( getNull_Web() ) return DEFAULT_Web;
		// entityValue is declared to throw DataNotFoundException, and the result must be a Web for
		// the cast to work.
		return (Web)web.entityValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setWeb(Web)
	 */
	@Override
	public void setWeb(Web value) {
		// Wraps the entity reference itself; whether SnapshotValue copies it is decided there.
		this.web = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getNull_Web()
	 */
	@Override
	public boolean getNull_Web() {
		return web == null || web.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setNull_Web()
	 */
	@Override
	public void setNull_Web() {
		this.web = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getLayout()
	 */
	@Override
	public Layout getLayout() throws DataNotFoundException {
		if( getNull_Layout() ) return DEFAULT_Layout;
		// Null layout handling matches getWeb: DEFAULT_Layout for unset or null.
		return (Layout)layout.entityValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setLayout(Layout)
	 */
	@Override
	public void setLayout(Layout value) {
		this.layout = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#getNull_Layout()
	 */
	@Override
	public boolean getNull_Layout() {
		return layout == null || layout.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.Site#setNull_Layout()
	 */
	@Override
	public void setNull_Layout() {
		this.layout = null;
	}



	// true when the named field has a snapshot value
	@Override
	public boolean has( String field ) {
		// Names are matched exactly and in lower case: has("id") checks the field but has("Id")
		// falls through and returns false; a null name throws NullPointerException.
		if( field.equals( "id" ) ) {
			return id != null;
		}
		if( field.equals( "name" ) ) {
			return name != null;
		}
		if( field.equals( "description" ) ) {
			return description != null;
		}
		if( field.equals( "web" ) ) {
			return web != null;
		}
		if( field.equals( "layout" ) ) {
			return layout != null;
		}
		// Any name not among the five fields gives false.
		return false;
	}



	@Override
	public EntityType getEntityType() {
		// A snapshot belongs to no entity type or realm, so both getters return null.
		return null;
	}



	@Override
	public EntityRealm getRealm() {
		return null;
	}



	@Override
	public DocumentValidity checkValid() {
		// No validation is done; callers get null rather than a DocumentValidity.
		return null;
	}



	/**
	 * Both save overloads and remove do nothing, so changes made to a snapshot never reach the
	 * datastore.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {

	}



	@Override
	public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {

	}



	@Override
	public void remove() throws ApplicationException, DatastoreException {

	}



	@Override
	public boolean getRemoveAllowed() {
		// Removal is refused while updates are allowed, which matches setters that only change
		// memory.
		return false;
	}



	@Override
	public boolean getUpdateAllowed() {
		return true;
	}



	@Override
	public String getCaption(boolean includeType) {
		return null;
	}



	@Override
	public void reload() throws DatastoreException {
	}



	@Override
	public boolean equals(Entity entity) {
		// Returns false for every argument, including this snapshot itself.
		return false;
	}



	@Override
	public boolean isPersistent() {
		// Never persistent, which fits the no-op save.
		return false;
	}



	@Override
	public boolean getReadAllowed() {
		return true;
	}



	@Override
	public View createView(Application application) {
		return null;
	}



	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		// Access rights are not kept: the getter returns null and the setter discards its
		// argument.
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
