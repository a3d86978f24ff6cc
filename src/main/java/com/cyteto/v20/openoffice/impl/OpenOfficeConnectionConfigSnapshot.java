/*
 * Holds an OpenOffice connection config in memory, outside any realm or datastore. Each field is a
 * SnapshotValue. A field counts as null when it is unset or when its value reports null, and the
 * getters then return the fallbacks "Default", "localhost" and 0. The copy constructor reads the
 * three values from another config through its getters. The entity methods return fixed constants
 * or nulls, and save, remove and reload do nothing, so nothing here is ever stored.
 */
package com.cyteto.v20.openoffice.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.openoffice.OpenOfficeConnectionConfig;

public class OpenOfficeConnectionConfigSnapshot extends AbstractSnapshotEntity
	implements OpenOfficeConnectionConfig {


	/**
	 * A null reference means the field was never set or was cleared by its setNull_ method. A
	 * SnapshotValue that is present may still report isNull.
	 */
	private SnapshotValue name;
	private SnapshotValue server;
	private SnapshotValue port;


	public OpenOfficeConnectionConfigSnapshot() {

	}


	/**
	 * Each setter always stores a new SnapshotValue, so after this constructor has reports true
	 * for name, server and port even when the original's values were null.
	 */
	public OpenOfficeConnectionConfigSnapshot( OpenOfficeConnectionConfig original ) {
		setName( original.getName() );
		setServer( original.getServer() );
		setPort( original.getPort() );
	}


	@Override
	public String getName() {
		// A name that is unset or null reads as "Default", and getId returns the same text.
		if ( getNull_Name() )
			return "Default";
		else
			return name.stringValue();
	}


	@Override
	public void setName( String value ) {
		name = new SnapshotValue( value );
	}


	@Override
	public boolean getNull_Name() {
		return ( name == null ) || name.isNull();
	}


	@Override
	public void setNull_Name() {
		// Clearing drops the SnapshotValue itself rather than storing a null value, so has("name")
		// also turns false.
		name = null;
	}


	@Override
	public String getServer() {
		// A server that is unset or null reads as "localhost".
		if ( getNull_Server() )
			return "localhost";
		else
			return server.stringValue();
	}


	@Override
	public void setServer( String value ) {
		server = new SnapshotValue( value );
	}


	@Override
	public boolean getNull_Server() {
		return ( server == null ) || server.isNull();
	}


	@Override
	public void setNull_Server() {
		server = null;
	}


	@Override
	public int getPort() {
		// A port that is unset or null reads as 0, which the caller cannot tell apart from a
		// stored 0 without getNull_Port.
		if ( getNull_Port() )
			return 0;
		else
			return port.intValue();
	}


	@Override
	public void setPort( int value ) {
		port = new SnapshotValue( value );
	}


	@Override
	public boolean getNull_Port() {
		return ( port == null ) || port.isNull();
	}


	@Override
	public void setNull_Port() {
		port = null;
	}


	@Override
	public String getId() {
		return getName();
	}


	@Override
	public void setId( String value ) {
		setName( value );
	}


	/**
	 * The snapshot has no type, no realm and no validity result, so callers receive null for all
	 * three.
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
		// No-op
	}


	@Override
	public void save(
		UpdateHints updateHints
	) throws ApplicationException, DatastoreException {
		// No-op
	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {
		// No-op
	}


	/**
	 * Removal is refused while updates are allowed. Neither affects storage, because save and
	 * remove do nothing.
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
	public String getCaption( boolean includeType ) {
		return null;
	}


	@Override
	public void reload() throws DatastoreException {
		// No-op
	}


	/**
	 * This overload takes an Entity and returns false for every argument, including this snapshot
	 * itself. It does not override Object.equals.
	 */
	@Override
	public boolean equals( Entity entity ) {
		return false;
	}


	/**
	 * Keys are lower case, unlike the "Name"/"Server"/"Port" field constants. The method returns
	 * true when the field is set, and false for any unknown key.
	 */
	@Override
	public boolean has( String field ) {
		// The field argument must not be null, because calling equals on it throws a
		// NullPointerException.
		if ( field.equals( "name" ) )
			return name != null;
		else if ( field.equals( "server" ) )
			return server != null;
		else if ( field.equals( "port" ) )
			return port != null;

		return false;
	}


	/**
	 * Reports the snapshot as never stored, which matches the no-op save.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}


	@Override
	public boolean getReadAllowed() {
		return true;
	}


	@Override
	public View createView( Application application ) {
		return null;
	}


	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		return null;
	}


	@Override
	public void setIndividualAccessRights(
		IndividualAccessRights individualAccessRights
	) {
		// No-op
	}


	@Override
	public boolean rightsHaveChanged() {
		return false;
	}


}
