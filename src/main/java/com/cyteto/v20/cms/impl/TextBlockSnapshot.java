/*
 * Holds a detached, in-memory copy of a TextBlock with six string fields, each kept as a
 * SnapshotValue reference. A null reference means the field is absent, while a SnapshotValue
 * wrapping null means present but null; getters return the DEFAULT_ constants in both cases. has()
 * reports only presence. Persistence, access and view methods do nothing or return fixed values,
 * so the snapshot stays in memory.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.TextBlock;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

public class TextBlockSnapshot extends AbstractSnapshotEntity implements TextBlock {

	/**
	 * Null means absent; a SnapshotValue whose isNull() is true means set to null.
	 */
	private SnapshotValue id;
	private SnapshotValue name;
	private SnapshotValue type;
	private SnapshotValue text;
	private SnapshotValue query;
	private SnapshotValue mediafile;

	public TextBlockSnapshot() {
	}
	/**
	 * Every field is copied, so a field that is null in the original becomes a set value holding
	 * null; getNull_ still reports true, and has() reports true as well.
	 */
	public TextBlockSnapshot(TextBlock original) {
		// None of these reads throws DataNotFoundException, so, unlike the Site snapshot, no
		// lookup is guarded.
		this.setId( original.getId() );
		this.setName( original.getName() );
		this.setType( original.getType() );
		this.setText( original.getText() );
		this.setQuery( original.getQuery() );
		this.setMediafile( original.getMediafile() );
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getId()
	 */
	@Override
	public String getId() {
		// A field never set and one set to null both read as DEFAULT_Id.
		if( getNull_Id() ) return DEFAULT_Id;
		return id.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setId(String)
	 */
	@Override
	public void setId(String value) {
		// Setting null still creates a SnapshotValue, so has("id") becomes true.
		this.id = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getNull_Id()
	 */
	@Override
	public boolean getNull_Id() {
		// The reference check comes first, so isNull() only runs on an existing value.
		return id == null || id.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setNull_Id()
	 */
	@Override
	public void setNull_Id() {
		// Clears the field entirely, which makes has("id") false again.
		this.id = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getName()
	 */
	@Override
	public String getName() {
		if( getNull_Name() ) return DEFAULT_Name;
		return name.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setName(String)
	 */
	@Override
	public void setName(String value) {
		this.name = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getNull_Name()
	 */
	@Override
	public boolean getNull_Name() {
		return name == null || name.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setNull_Name()
	 */
	@Override
	public void setNull_Name() {
		this.name = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getType()
	 */
	@Override
	public String getType() {
		// Same default rule as the other text fields.
		if( getNull_Type() ) return DEFAULT_Type;
		return type.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setType(String)
	 */
	@Override
	public void setType(String value) {
		this.type = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getNull_Type()
	 */
	@Override
	public boolean getNull_Type() {
		return type == null || type.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setNull_Type()
	 */
	@Override
	public void setNull_Type() {
		this.type = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getText()
	 */
	@Override
	public String getText() {
		if( getNull_Text() ) return DEFAULT_Text;
		return text.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setText(String)
	 */
	@Override
	public void setText(String value) {
		this.text = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getNull_Text()
	 */
	@Override
	public boolean getNull_Text() {
		return text == null || text.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setNull_Text()
	 */
	@Override
	public void setNull_Text() {
		this.text = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getQuery()
	 */
	@Override
	public String getQuery() {
		if( getNull_Query() ) return DEFAULT_Query;
		return query.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setQuery(String)
	 */
	@Override
	public void setQuery(String value) {
		this.query = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getNull_Query()
	 */
	@Override
	public boolean getNull_Query() {
		// Query follows the same two-state null test as every field.
		return query == null || query.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setNull_Query()
	 */
	@Override
	public void setNull_Query() {
		this.query = null;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getMediafile()
	 */
	@Override
	public String getMediafile() {
		if( getNull_Mediafile() ) return DEFAULT_Mediafile;
		return mediafile.stringValue();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setMediafile(String)
	 */
	@Override
	public void setMediafile(String value) {
		this.mediafile = new SnapshotValue(value);
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#getNull_Mediafile()
	 */
	@Override
	public boolean getNull_Mediafile() {
		return mediafile == null || mediafile.isNull();
	}
	/* (non-Javadoc)
	 * @see com.cyteto.v20.cms.TextBlock#setNull_Mediafile()
	 */
	@Override
	public void setNull_Mediafile() {
		// After this, getMediafile returns DEFAULT_Mediafile and has("mediafile") is false.
		this.mediafile = null;
	}



	// true when the named field has a snapshot value
	@Override
	public boolean has( String field ) {
		// Matching is exact and lower case: has("text") checks the field, has("Text") returns
		// false; a null name throws NullPointerException.
		if( field.equals( "id" ) ) {
			return id != null;
		}
		if( field.equals( "name" ) ) {
			return name != null;
		}
		if( field.equals( "type" ) ) {
			return type != null;
		}
		if( field.equals( "text" ) ) {
			return text != null;
		}
		if( field.equals( "query" ) ) {
			return query != null;
		}
		if( field.equals( "mediafile" ) ) {
			return mediafile != null;
		}
		// Names outside the six fields give false.
		return false;
	}



	@Override
	public EntityType getEntityType() {
		// No entity type or realm is attached to a snapshot, so both return null.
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



	/**
	 * Save and remove do nothing; edits to the snapshot are never written anywhere.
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
		// Removal refused, updates allowed: the setters only change this object in memory.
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
		// False for every argument, even this snapshot itself.
		return false;
	}



	@Override
	public boolean isPersistent() {
		// Reports not persistent, which fits the no-op save.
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
		// Access rights are not tracked: null is returned and a set value is dropped.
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
