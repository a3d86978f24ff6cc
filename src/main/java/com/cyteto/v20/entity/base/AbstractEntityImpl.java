/*
 * Base entity that keeps its own type and realm and forwards every data, persistence, caption,
 * permission and access-rights call to a NamedDataSupport. Subclasses read and write fields
 * through the protected data object and supply getId themselves. Equality and hashing both go
 * through getId, so the ID decides identity within a type. The copy constructor joins two
 * entities' data into one cascaded view.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;
import java.util.Objects;

abstract public class AbstractEntityImpl implements Entity, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Backing store for all field values. Every delegating method below dereferences it, so it
	 * must be set before any of them runs.
	 */
	protected NamedDataSupport data;
	protected String idField;
	private EntityType entityType;
	private EntityRealm realm;

	
	/**
	 * Leaves every field null, so a subclass using this constructor must assign data before any
	 * delegating method runs.
	 */
	protected AbstractEntityImpl() {
		
	}
	
	public AbstractEntityImpl( EntityRealm realm, 
			EntityType entityType, 
			NamedDataSupport data, 
			String idField ) {
		this.realm = realm;
		this.entityType = entityType;
		this.data = data;
		this.idField = idField;
	}
	
	/**
	 * Builds a combined entity: realm, type and ID field are taken from master, while data becomes
	 * a cascaded view over master's data and child's data.
	 */
	public AbstractEntityImpl( AbstractEntityImpl master, AbstractEntityImpl child ) {
		this.realm = master.realm;
		this.entityType = master.entityType;
		this.data = new SimpleCascadedNamedDataSupport( master.data, child.data );
		this.idField = master.idField;
	}
	
	@Override
	public EntityType getEntityType() {
		return entityType;
	}

	@Override
	public DocumentValidity checkValid() {
		return data.checkValid();
	}

	@Override
	public void save() throws ApplicationException, DatastoreException {
		data.save();
	}

	@Override
	public void save( UpdateHints updateHints ) 
			throws ApplicationException, DatastoreException {
		data.save( updateHints );
	}
	
	@Override
	public void remove() throws ApplicationException, DatastoreException {
		data.remove();
	}

	@Override
	public String getCaption(boolean includeType) {
		return data.getCaption( includeType );
	}

	@Override
	public void reload() throws DatastoreException {
		data.reload();
	}
	
	public NamedDataSupport getData() {
		return data;
	}

	@Override
	public EntityRealm getRealm() {
		return realm;
	}

	@Override
	public boolean equals( Object entity ) {
		// Null and non-Entity arguments are never equal.
		return entity instanceof Entity && this.equals( (Entity)entity );
	}

	/**
	 * Hashes the ID only. Entities of different types that share an ID collide here but stay
	 * unequal under equals(Entity); a null ID hashes to 0.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode( this.getId() );
	}
	
	/**
	 * Matches when the IDs are equal and the types are the same object (reference comparison), so
	 * type instances must be shared rather than recreated. This entity's ID must not be null.
	 */
	@Override
	public boolean equals( Entity entity  ) {
		return this.getId().equals( entity.getId() ) && 
				this.entityType == entity.getEntityType();
	}

	@Override
	public boolean isPersistent() {
		return this.data.isPersistent();
	}

	@Override
	public boolean getRemoveAllowed() {
		return data.getRemoveAllowed();
	}

	@Override
	public boolean getUpdateAllowed() {
		return data.getUpdateAllowed();
	}

	@Override
	public boolean getReadAllowed() {
		return data.getReadAllowed();
	}
	
	@Override
	public boolean has( String field ) {
		return data.has( field );
	}
	
	/**
	 * Uses the caption with the type included, so printing an entity shows its display text.
	 */
	@Override
	public String toString() {
		return getCaption( true );
	}
	
	@Override
	public View createView( Application application ) {
		// Only document-backed data can build a view; any other NamedDataSupport falls back to a
		// localized message view saying the entity cannot be viewed.
		if ( data instanceof DocumentNamedDataSupport ) {
			return ((DocumentNamedDataSupport)data).createView();
		}
		else {
			return application.createMessageView(
				new LocalizedString( "System", "Entity '$0' cannot be viewed" ) );
		}
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return data.getIndividualAccessRights();
	}
	
	@Override
	public void setIndividualAccessRights( IndividualAccessRights rights ) {
		data.setIndividualAccessRights( rights );
	}
	
	@Override
	public boolean rightsHaveChanged() {
		return data.rightsHaveChanged();
	}
	
	@Override
	public void setPersistencyState( byte state ) {
		data.setPersistencyState( state );
	}
	
	@Override
	public void setClientId( String clientId ) {
		data.setClientId( clientId );
	}
	
	@Override
	public String getClientId() {
		return data.getClientId();
	}
}
