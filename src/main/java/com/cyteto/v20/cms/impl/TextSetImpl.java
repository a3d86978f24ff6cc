/*
 * Backs a TextSet entity with a named-data store: each property is read and written through the
 * inherited data object under a fixed string key ("Id", "Name", "TextSets", "Texts"). The four
 * constructors differ only in where that data object comes from. Every constructor tags the entity
 * as CMSDataRealmType.TEXT_SET and passes "Id" to the superclass. Each property has a getter, a
 * setter, a null test and a null setter, and all four delegate to the same key.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.TextSet;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.util.Collection;

public class TextSetImpl extends AbstractEntityImpl implements TextSet {
	public TextSetImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, CMSDataRealmType.TEXT_SET, data, "Id" );
	}

	/**
	 * The realm must be an AbstractEntityRealm, or the cast throws ClassCastException before the
	 * document is wrapped.
	 */
	public TextSetImpl( EntityRealm realm, Document document ) {
		super( realm, CMSDataRealmType.TEXT_SET, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Id" );
	}

	public TextSetImpl( EntityRealm realm ) {
		super( realm, CMSDataRealmType.TEXT_SET, new SimpleNamedDataSupport(), "Id" );
	}

	/**
	 * Takes no copy step here: the other entity's getData() result goes straight to the
	 * superclass.
	 */
	public TextSetImpl( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, CMSDataRealmType.TEXT_SET, entity.getData(), "Id" );
	}
	
	
	public String getId() {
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
	 * TextSets and Texts are raw Collections, and their element type is not checked anywhere in
	 * this class.
	 */
	public Collection getTextSets() {
		return data.collectionValue( "TextSets" );
	}

	public void setTextSets( Collection value ) {
		data.setValue( "TextSets", value );
	}

	public boolean getNull_TextSets() {
		return data.getNull( "TextSets" );
	}

	public void setNull_TextSets() {
		data.setNull( "TextSets" );
	}
	

	public Collection getTexts() {
		return data.collectionValue( "Texts" );
	}

	public void setTexts( Collection value ) {
		data.setValue( "Texts", value );
	}

	public boolean getNull_Texts() {
		return data.getNull( "Texts" );
	}

	public void setNull_Texts() {
		data.setNull( "Texts" );
	}
	
}
