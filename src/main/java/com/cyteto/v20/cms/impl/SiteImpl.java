/*
 * Implements Site as an entity whose five fields (Id, Name, Description, Web, Layout) live in the
 * inherited data holder under string keys. Each field gets four accessors: a typed read, a write,
 * a null test and a clear, and each forwards straight to that holder with the matching key. The
 * constructors differ only in where the holder comes from: one passed in, one wrapping a Document,
 * a new empty SimpleNamedDataSupport, or the holder returned by another entity's getData().
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.Layout;
import com.cyteto.v20.cms.Site;
import com.cyteto.v20.cms.Web;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

public class SiteImpl extends AbstractEntityImpl implements Site {

    public SiteImpl(EntityRealm realm, NamedDataSupport data) {
        super( realm, CMSDataRealmType.SITE, data, "Id" );
    }

    public SiteImpl(EntityRealm realm, Document document) {
        // The realm is cast to AbstractEntityRealm for DocumentNamedDataSupport, so any other
        // EntityRealm implementation fails here with a ClassCastException.
        super( realm, CMSDataRealmType.SITE, new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "Id" );
    }

    public SiteImpl(EntityRealm realm) {
        super( realm, CMSDataRealmType.SITE, new SimpleNamedDataSupport(), "Id" );
    }
    public SiteImpl(EntityRealm realm, AbstractEntityImpl entity) {
        // Takes the holder from the given entity's getData() rather than building one, so entity
        // must not be null.
        super( realm, CMSDataRealmType.SITE, entity.getData(), "Id" );
    }



	@Override
	public String getId() {
		// Every key must match the field name the data holder knows; a misspelled key is not
		// caught at compile time.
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
	public String getDescription() {
		return data.stringValue( "Description" );
	}
	@Override
	public void setDescription(String value) {
		data.setValue( "Description", value );
	}
	@Override
	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}
	@Override
	public void setNull_Description() {
	    data.setNull( "Description" );
	}

	@Override
	public Web getWeb() throws DataNotFoundException {
		// entityValue may throw DataNotFoundException, which passes to the caller; a value of
		// another entity type stored under "Web" fails at this cast.
		return (Web)data.entityValue( "Web" );
	}
	@Override
	public void setWeb(Web value) {
		data.setValue( "Web", value );
	}
	@Override
	public boolean getNull_Web() {
		return data.getNull( "Web" );
	}
	@Override
	public void setNull_Web() {
	    data.setNull( "Web" );
	}

	@Override
	public Layout getLayout() throws DataNotFoundException {
		// Same lookup as getWeb; the stored value must be a Layout or the cast throws
		// ClassCastException.
		return (Layout)data.entityValue( "Layout" );
	}
	@Override
	public void setLayout(Layout value) {
		data.setValue( "Layout", value );
	}
	@Override
	public boolean getNull_Layout() {
		return data.getNull( "Layout" );
	}
	@Override
	public void setNull_Layout() {
	    data.setNull( "Layout" );
	}

}
