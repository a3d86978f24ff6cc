/*
 * Keeps a detached copy of a page's seven fields, each held in its own SnapshotValue, and serves
 * them back through the Page interface. The copying constructor reads every getter of the source
 * and stores the result through the matching setter. It tolerates a parent page that cannot be
 * resolved by leaving that field unset. Each getter returns the field's DEFAULT_ constant when the
 * field is unset or its SnapshotValue reports isNull, and has() tells unset or cleared fields
 * apart from set ones. Persistence calls do nothing and the metadata calls return null or fixed
 * flags.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.Page;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;

public class PageSnapshot
  extends AbstractSnapshotEntity
  implements Page
{

  /**
   * A field is null until its setter runs and returns to null when its setNull_ method runs;
   * getNull_ also counts a set wrapper whose isNull is true as null.
   */
  private SnapshotValue id;
  private SnapshotValue name;
  private SnapshotValue title;
  private SnapshotValue parentPage;
  private SnapshotValue pageType;
  private SnapshotValue texts;
  private SnapshotValue subPages;


  public PageSnapshot()
  {
  }


  /**
   * The other six fields are always set here, so has() is true for them even when the source only
   * returned defaults.
   */
  public PageSnapshot( Page original )
  {
    setId( original.getId() );
    setName( original.getName() );
    setTitle( original.getTitle() );
    // If the parent cannot be resolved, the exception is dropped and parentPage stays unset, so
    // has("parentPage") is false and getParentPage returns DEFAULT_ParentPage.
    try { setParentPage( original.getParentPage() ); } catch ( DataNotFoundException ex ) {};
    setPageType( original.getPageType() );
    setTexts( original.getTexts() );
    setSubPages( original.getSubPages() );
  }


  public String getId()
  {
    // Falls back to the default when the field is unset or holds a null value; the other getters
    // follow the same pattern.
    if ( getNull_Id() )
    {
      return DEFAULT_Id;
    }
    return id.stringValue();
  }

  public void setId( String value )
  {
    // Replaces any earlier value; passing null still creates a wrapper, so has("id") becomes true.
    this.id = new SnapshotValue( value );
  }

  public boolean getNull_Id()
  {
    // The null check comes first so isNull is never called on a missing wrapper.
    return ( this.id == null ) ? true : this.id.isNull();
  }

  public void setNull_Id()
  {
    this.id = null;
  }

  public String getName()
  {
    if ( getNull_Name() )
    {
      return DEFAULT_Name;
    }
    return name.stringValue();
  }

  public void setName( String value )
  {
    this.name = new SnapshotValue( value );
  }

  public boolean getNull_Name()
  {
    return ( this.name == null ) ? true : this.name.isNull();
  }

  public void setNull_Name()
  {
    this.name = null;
  }

  public String getTitle()
  {
    if ( getNull_Title() )
    {
      return DEFAULT_Title;
    }
    return title.stringValue();
  }

  public void setTitle( String value )
  {
    this.title = new SnapshotValue( value );
  }

  public boolean getNull_Title()
  {
    return ( this.title == null ) ? true : this.title.isNull();
  }

  public void setNull_Title()
  {
    this.title = null;
  }

  public Page getParentPage()
    throws DataNotFoundException
  {
    if ( getNull_ParentPage() )
    {
      return DEFAULT_ParentPage;
    }
    // Casts the stored entity to Page; the throws clause follows the Page interface, so callers
    // must handle DataNotFoundException here as well.
    return (Page) parentPage.entityValue();
  }

  public void setParentPage( Page value )
  {
    this.parentPage = new SnapshotValue( value );
  }

  public boolean getNull_ParentPage()
  {
    return ( this.parentPage == null ) ? true : this.parentPage.isNull();
  }

  public void setNull_ParentPage()
  {
    this.parentPage = null;
  }

  public String getPageType()
  {
    if ( getNull_PageType() )
    {
      return DEFAULT_PageType;
    }
    return pageType.stringValue();
  }

  public void setPageType( String value )
  {
    this.pageType = new SnapshotValue( value );
  }

  public boolean getNull_PageType()
  {
    return ( this.pageType == null ) ? true : this.pageType.isNull();
  }

  public void setNull_PageType()
  {
    this.pageType = null;
  }

  public java.util.Collection getTexts()
  {
    if ( getNull_Texts() )
    {
      return DEFAULT_Texts;
    }
    return texts.collectionValue();
  }

  public void setTexts( java.util.Collection value )
  {
    this.texts = new SnapshotValue( value );
  }

  public boolean getNull_Texts()
  {
    return ( this.texts == null ) ? true : this.texts.isNull();
  }

  public void setNull_Texts()
  {
    this.texts = null;
  }

  public java.util.Collection getSubPages()
  {
    if ( getNull_SubPages() )
    {
      return DEFAULT_SubPages;
    }
    return subPages.collectionValue();
  }

  public void setSubPages( java.util.Collection value )
  {
    this.subPages = new SnapshotValue( value );
  }

  public boolean getNull_SubPages()
  {
    return ( this.subPages == null ) ? true : this.subPages.isNull();
  }

  public void setNull_SubPages()
  {
    this.subPages = null;
  }

  /**
   * Returns true when the named field's SnapshotValue is present, meaning the field was set and
   * not cleared, and returns false otherwise or for unknown names. Names use lower camel case, unlike the
   * "Id"-style keys in PageFields.
   */
  public boolean has( String field )
  {
    // equals is called on the argument, so a null field name throws NullPointerException rather
    // than returning false.
    if ( field.equals( "id" ) )
    {
      return id != null;
    }
    if ( field.equals( "name" ) )
    {
      return name != null;
    }
    if ( field.equals( "title" ) )
    {
      return title != null;
    }
    if ( field.equals( "parentPage" ) )
    {
      return parentPage != null;
    }
    if ( field.equals( "pageType" ) )
    {
      return pageType != null;
    }
    if ( field.equals( "texts" ) )
    {
      return texts != null;
    }
    if ( field.equals( "subPages" ) )
    {
      return subPages != null;
    }
    return false;
  }

  /**
   * The snapshot carries no type, realm or validity information; these return null.
   */
  public EntityType getEntityType()
  {
    return null;
  }

  public EntityRealm getRealm()
  {
    return null;
  }

  public DocumentValidity checkValid()
  {
    return null;
  }

  /**
   * Both save overloads, remove and reload do nothing, so changes made to a snapshot are not
   * written anywhere by this class.
   */
  public void save()
    throws ApplicationException, DatastoreException
  {
    
  }

  public void save( UpdateHints updateHints )
    throws ApplicationException, DatastoreException
  {
    
  }

  public void remove()
    throws ApplicationException, DatastoreException
  {
    
  }

  /**
   * Removal is reported as not allowed, while reads and updates are reported as allowed.
   */
  public boolean getRemoveAllowed()
  {
    return false;
  }

  public boolean getUpdateAllowed()
  {
    return true;
  }

  public String getCaption( boolean includeType )
  {
    return null;
  }

  public void reload()
    throws DatastoreException
  {
    
  }

  /**
   * Overloads rather than overrides Object.equals and returns false for every argument, including
   * this same snapshot.
   */
  public boolean equals( Entity entity )
  {
    return false;
  }

  public boolean isPersistent()
  {
    return false;
  }

  public boolean getReadAllowed()
  {
    return true;
  }

  public com.cyteto.v20.gui.View createView( com.cyteto.v20.application.Application application )
  {
    return null;
  }

  public com.cyteto.v20.access.model.IndividualAccessRights getIndividualAccessRights()
  {
    return null;
  }

  /**
   * The argument is ignored; getIndividualAccessRights keeps returning null and rightsHaveChanged
   * keeps returning false.
   */
  public void setIndividualAccessRights( com.cyteto.v20.access.model.IndividualAccessRights individualAccessRights )
  {
    
  }

  public boolean rightsHaveChanged()
  {
    return false;
  }

}
