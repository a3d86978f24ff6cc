/*
 * Implements TextBlock as an entity whose six string fields (Id, Name, Type, Text, Query,
 * Mediafile) are kept in the inherited data holder under string keys. Each field has a read, a
 * write, a null test and a clear, and each forwards to that holder. The constructors choose the
 * holder in the same four ways as the other entity classes: passed in, wrapping a Document, new
 * and empty, or taken from another entity's getData().
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.TextBlock;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

public class TextBlockImpl extends AbstractEntityImpl implements TextBlock {

    public TextBlockImpl(EntityRealm realm, NamedDataSupport data) {
        super( realm, CMSDataRealmType.TEXT_BLOCK, data, "Id" );
    }

    public TextBlockImpl(EntityRealm realm, Document document) {
        // The realm must be an AbstractEntityRealm; any other implementation fails at this cast.
        super( realm, CMSDataRealmType.TEXT_BLOCK, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Id" );
    }

    public TextBlockImpl(EntityRealm realm) {
        super( realm, CMSDataRealmType.TEXT_BLOCK, new SimpleNamedDataSupport(), "Id" );
    }
    public TextBlockImpl(EntityRealm realm, AbstractEntityImpl entity) {
        // Uses the other entity's holder object instead of building a new one; entity must not be
        // null.
        super( realm, CMSDataRealmType.TEXT_BLOCK, entity.getData(), "Id" );
    }



	@Override
	public String getId() {
		// Keys are written as literals equal to the TextBlockFields constants; changing a constant
		// does not change these keys.
		return data.stringValue( "Id" );
	}
	@Override
	public void setId(String value) {
		data.setValue( "Id", value );
	}
	@Override
	public boolean getNull_Id() {
		return data.getNull( "Id" );
	}
	@Override
	public void setNull_Id() {
	    data.setNull( "Id" );
	}

	@Override
	public String getName() {
		return data.stringValue( "Name" );
	}
	@Override
	public void setName(String value) {
		data.setValue( "Name", value );
	}
	@Override
	public boolean getNull_Name() {
		return data.getNull( "Name" );
	}
	@Override
	public void setNull_Name() {
	    data.setNull( "Name" );
	}

	@Override
	public String getType() {
		return data.stringValue( "Type" );
	}
	@Override
	public void setType(String value) {
		data.setValue( "Type", value );
	}
	@Override
	public boolean getNull_Type() {
		return data.getNull( "Type" );
	}
	@Override
	public void setNull_Type() {
	    data.setNull( "Type" );
	}

	@Override
	public String getText() {
		return data.stringValue( "Text" );
	}
	@Override
	public void setText(String value) {
		data.setValue( "Text", value );
	}
	@Override
	public boolean getNull_Text() {
		return data.getNull( "Text" );
	}
	@Override
	public void setNull_Text() {
	    data.setNull( "Text" );
	}

	@Override
	public String getQuery() {
		return data.stringValue( "Query" );
	}
	@Override
	public void setQuery(String value) {
		data.setValue( "Query", value );
	}
	@Override
	public boolean getNull_Query() {
		return data.getNull( "Query" );
	}
	@Override
	public void setNull_Query() {
	    data.setNull( "Query" );
	}

	@Override
	public String getMediafile() {
		// Mediafile is stored and returned as a plain string, not as an entity reference like Web
		// in SiteImpl.
		return data.stringValue( "Mediafile" );
	}
	@Override
	public void setMediafile(String value) {
		data.setValue( "Mediafile", value );
	}
	@Override
	public boolean getNull_Mediafile() {
		return data.getNull( "Mediafile" );
	}
	@Override
	public void setNull_Mediafile() {
	    data.setNull( "Mediafile" );
	}

}
