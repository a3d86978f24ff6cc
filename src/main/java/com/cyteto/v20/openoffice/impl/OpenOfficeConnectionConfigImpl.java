/*
 * Implements the OpenOffice connection config entity on a named-data store that it hands to
 * AbstractEntityImpl. Each accessor reads or writes one key from OpenOfficeConnectionConfigFields
 * through the inherited data object. The four constructors differ only in where that store comes
 * from: one is passed in, one wraps a Document, one is a fresh SimpleNamedDataSupport, or one is
 * taken from another entity. The id is the Name value, so getId and setId work on the same key as
 * getName and setName.
 */
package com.cyteto.v20.openoffice.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.openoffice.OpenOfficeConfigRealmType;
import com.cyteto.v20.openoffice.OpenOfficeConnectionConfig;

/**
 * The default implementation
 */
public class OpenOfficeConnectionConfigImpl
	extends AbstractEntityImpl
	implements OpenOfficeConnectionConfig {


	public OpenOfficeConnectionConfigImpl(
		EntityRealm realm,
		NamedDataSupport data
	) {
		// Each constructor passes the same realm type and the Name key to the base constructor, so
		// all four build the same kind of entity.
		super( realm, OpenOfficeConfigRealmType.OPEN_OFFICE_CONNECTION_CONFIG, data, OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	/**
	 * The realm is cast to AbstractEntityRealm to build the DocumentNamedDataSupport, so a realm
	 * of any other class fails here with a ClassCastException.
	 */
	public OpenOfficeConnectionConfigImpl( EntityRealm realm, Document document ) {
		super( realm, OpenOfficeConfigRealmType.OPEN_OFFICE_CONNECTION_CONFIG,
			new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	public OpenOfficeConnectionConfigImpl( EntityRealm realm ) {
		super( realm, OpenOfficeConfigRealmType.OPEN_OFFICE_CONNECTION_CONFIG,
			new SimpleNamedDataSupport(), OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	/**
	 * Builds on whatever entity.getData() returns, so this constructor creates no store of its
	 * own.
	 */
	public OpenOfficeConnectionConfigImpl(
		EntityRealm realm,
		AbstractEntityImpl entity
	) {
		super( realm, OpenOfficeConfigRealmType.OPEN_OFFICE_CONNECTION_CONFIG, entity.getData(),
			OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	@Override
	public String getName() {
		return data.stringValue( OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	@Override
	public void setName( String value ) {
		data.setValue( OpenOfficeConnectionConfigFields.FIELD_NAME, value );
	}


	@Override
	public boolean getNull_Name() {
		return data.getNull( OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	@Override
	public void setNull_Name() {
		data.setNull( OpenOfficeConnectionConfigFields.FIELD_NAME );
	}


	@Override
	public String getServer() {
		return data.stringValue( OpenOfficeConnectionConfigFields.FIELD_SERVER );
	}


	@Override
	public void setServer( String value ) {
		data.setValue( OpenOfficeConnectionConfigFields.FIELD_SERVER, value );
	}


	@Override
	public boolean getNull_Server() {
		return data.getNull( OpenOfficeConnectionConfigFields.FIELD_SERVER );
	}


	@Override
	public void setNull_Server() {
		data.setNull( OpenOfficeConnectionConfigFields.FIELD_SERVER );
	}


	@Override
	public int getPort() {
		// The port is read as an int through intValue, while Name and Server are read as strings.
		return data.intValue( OpenOfficeConnectionConfigFields.FIELD_PORT );
	}


	@Override
	public void setPort( int value ) {
		data.setValue( OpenOfficeConnectionConfigFields.FIELD_PORT, value );
	}


	@Override
	public boolean getNull_Port() {
		return data.getNull( OpenOfficeConnectionConfigFields.FIELD_PORT );
	}


	@Override
	public void setNull_Port() {
		data.setNull( OpenOfficeConnectionConfigFields.FIELD_PORT );
	}


	/**
	 * Because the id is the Name field, renaming the config through setName also changes its id,
	 * and the reverse holds too.
	 */
	@Override
	public String getId() {
		return getName();
	}


	@Override
	public void setId( String value ) {
		setName( value );
	}


}
