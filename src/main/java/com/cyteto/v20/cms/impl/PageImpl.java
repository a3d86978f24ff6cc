/*
 * Exposes a page as an entity whose field values live entirely in the inherited data store,
 * addressed by the PageFields key names. Every accessor forwards to data with its key, and the
 * class holds no field state of its own. The four constructors differ only in where that store
 * comes from; all of them pass CMSDataRealmType.PAGE with FIELD_ID as the id key. How null,
 * missing or unresolvable values behave is therefore decided by the NamedDataSupport in use.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.util.Collection;

public class PageImpl
  extends AbstractEntityImpl
  implements Page, PageFields
{

  /**
   * Uses the supplied store as it is.
   */
  public PageImpl( EntityRealm realm, NamedDataSupport data )
  {
    super( realm, CMSDataRealmType.PAGE, data, FIELD_ID );
  }


  /**
   * Wraps a document; the realm must be an AbstractEntityRealm, otherwise the cast throws
   * ClassCastException.
   */
  public PageImpl( EntityRealm realm, Document document )
  {
    super( realm, CMSDataRealmType.PAGE,
           new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ),
           FIELD_ID );
  }


  /**
   * Starts a new page with an empty SimpleNamedDataSupport.
   */
  public PageImpl( EntityRealm realm )
  {
    super( realm, CMSDataRealmType.PAGE,
           new SimpleNamedDataSupport(),
           FIELD_ID );
  }


  /**
   * Builds on the store returned by the other entity's getData, so if that is its live store, both
   * entities read and write the same values.
   */
  public PageImpl( EntityRealm realm, AbstractEntityImpl entity )
  {
    super( realm, CMSDataRealmType.PAGE, entity.getData(), FIELD_ID );
  }


  public String getId()
  {
    return data.stringValue( FIELD_ID );
  }


  public void setId( String value )
  {
    data.setValue( FIELD_ID, value );
  }


  public boolean getNull_Id()
  {
    return data.getNull( FIELD_ID );
  }


  public void setNull_Id()
  {
    data.setNull( FIELD_ID );
  }


  public String getName()
  {
    return data.stringValue( FIELD_NAME );
  }


  public void setName( String value )
  {
    data.setValue( FIELD_NAME, value );
  }


  public boolean getNull_Name()
  {
    return data.getNull( FIELD_NAME );
  }


  public void setNull_Name()
  {
    data.setNull( FIELD_NAME );
  }


  public String getTitle()
  {
    return data.stringValue( FIELD_TITLE );
  }


  public void setTitle( String value )
  {
    data.setValue( FIELD_TITLE, value );
  }


  public boolean getNull_Title()
  {
    return data.getNull( FIELD_TITLE );
  }


  public void setNull_Title()
  {
    data.setNull( FIELD_TITLE );
  }


  public Page getParentPage()
    throws DataNotFoundException
  {
    // Resolves the stored reference to an entity, which can raise DataNotFoundException, then
    // casts it to Page, so a non-page entity under this key throws ClassCastException.
    return (Page) data.entityValue( FIELD_PARENT_PAGE );
  }


  public void setParentPage( Page value )
  {
    data.setValue( FIELD_PARENT_PAGE, value );
  }


  public boolean getNull_ParentPage()
  {
    return data.getNull( FIELD_PARENT_PAGE );
  }


  public void setNull_ParentPage()
  {
    data.setNull( FIELD_PARENT_PAGE );
  }


  public String getPageType()
  {
    return data.stringValue( FIELD_PAGE_TYPE );
  }


  public void setPageType( String value )
  {
    data.setValue( FIELD_PAGE_TYPE, value );
  }


  public boolean getNull_PageType()
  {
    return data.getNull( FIELD_PAGE_TYPE );
  }


  public void setNull_PageType()
  {
    data.setNull( FIELD_PAGE_TYPE );
  }


  public Collection getTexts()
  {
    return data.collectionValue( FIELD_TEXTS );
  }


  public void setTexts( Collection value )
  {
    data.setValue( FIELD_TEXTS, value );
  }


  public boolean getNull_Texts()
  {
    return data.getNull( FIELD_TEXTS );
  }


  public void setNull_Texts()
  {
    data.setNull( FIELD_TEXTS );
  }


  public Collection getSubPages()
  {
    return data.collectionValue( FIELD_SUB_PAGES );
  }


  public void setSubPages( Collection value )
  {
    data.setValue( FIELD_SUB_PAGES, value );
  }


  public boolean getNull_SubPages()
  {
    return data.getNull( FIELD_SUB_PAGES );
  }


  public void setNull_SubPages()
  {
    data.setNull( FIELD_SUB_PAGES );
  }

}
