/*
 * Backs a Web entity with a named-data store, reading and writing its Id and Name strings and its
 * StartPage and ErrorPage references under fixed keys in the inherited data object. The
 * constructors differ only in the source of that data object. All of them tag the entity as
 * CMSDataRealmType.WEB and pass "Id" to the superclass. The two page getters go through
 * entityValue and may raise DataNotFoundException, which WebSnapshot's copy constructor catches.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.cms.Web;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

public class WebImpl extends AbstractEntityImpl implements Web {
	public WebImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, CMSDataRealmType.WEB, data, "Id" );
	}

	/**
	 * The realm must be an AbstractEntityRealm; otherwise the cast throws ClassCastException.
	 */
	public WebImpl( EntityRealm realm, Document document ) {
		super( realm, CMSDataRealmType.WEB, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Id" );
	}

	public WebImpl( EntityRealm realm ) {
		super( realm, CMSDataRealmType.WEB, new SimpleNamedDataSupport(), "Id" );
	}

	public WebImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, CMSDataRealmType.WEB, entity.getData(), "Id" );
	}
	
	
	public String getId() {
		// These keys equal the WebFields constants but are written out, so a key change must be
		// made in both places.
		return data.stringValue( "Id" );
	}

	public void setId( String value ) {
		data.setValue( "Id", value );
	}
	
	public boolean getNull_Id() {
		return data.getNull( "Id" );
	}

	public void setNull_Id() {
		data.setNull( "Id" );
	}
	

	public String getName() {
		return data.stringValue( "Name" );
	}

	public void setName( String value ) {
		data.setValue( "Name", value );
	}
	
	public boolean getNull_Name() {
		return data.getNull( "Name" );
	}

	public void setNull_Name() {
		data.setNull( "Name" );
	}
	

	/**
	 * Casts whatever entity is stored under StartPage to Page, so a stored entity of another type
	 * fails here with ClassCastException rather than at setStartPage.
	 */
	public Page getStartPage() throws DataNotFoundException {
		return (Page)data.entityValue( "StartPage" );
	}

	public void setStartPage( Page value ) {
		data.setValue( "StartPage", value );
	}
	
	public boolean getNull_StartPage() {
		return data.getNull( "StartPage" );
	}

	public void setNull_StartPage() {
		data.setNull( "StartPage" );
	}
	

	public Page getErrorPage() throws DataNotFoundException {
		return (Page)data.entityValue( "ErrorPage" );
	}

	public void setErrorPage( Page value ) {
		data.setValue( "ErrorPage", value );
	}
	
	public boolean getNull_ErrorPage() {
		return data.getNull( "ErrorPage" );
	}

	public void setNull_ErrorPage() {
		data.setNull( "ErrorPage" );
	}
	
}
