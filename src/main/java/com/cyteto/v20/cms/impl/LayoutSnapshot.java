/*
 * Keeps a detached copy of a layout's six fields, each held in its own SnapshotValue, and serves
 * them back through the Layout interface. The copying constructor reads every getter of the source
 * and stores the result through the matching setter. Each getter returns the field's DEFAULT_
 * constant when the field is unset or its SnapshotValue reports isNull. has() tells an unset or
 * cleared field apart from one that was set. The Entity methods required by the base type carry no
 * behaviour: persistence calls do nothing and metadata calls return null or fixed flags.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.Layout;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;

public class LayoutSnapshot
  extends AbstractSnapshotEntity
  implements Layout
{

  /**
   * A field is null until its setter runs and returns to null when its setNull_ method runs; has()
   * reports exactly this, while getNull_ also counts a set wrapper whose isNull is true as null.
   */
  private SnapshotValue id;
  private SnapshotValue name;
  private SnapshotValue templatesDir;
  private SnapshotValue staticContentDir;
  private SnapshotValue defaultTemplateName;
  private SnapshotValue templateMappings;


  /**
   * Leaves all six fields unset, so every getter returns its default until a setter is called.
   */
  public LayoutSnapshot()
  {
  }


  /**
   * Each setter wraps a new SnapshotValue, so after this constructor has() is true for all six
   * fields, even where the source itself only returned its default.
   */
  public LayoutSnapshot( Layout original )
  {
    setId( original.getId() );
    setName( original.getName() );
    setTemplatesDir( original.getTemplatesDir() );
    setStaticContentDir( original.getStaticContentDir() );
    setDefaultTemplateName( original.getDefaultTemplateName() );
    setTemplateMappings( original.getTemplateMappings() );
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

  /**
   * Clearing drops the SnapshotValue itself, so has("id") then returns false.
   */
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

  public String getTemplatesDir()
  {
    if ( getNull_TemplatesDir() )
    {
      return DEFAULT_TemplatesDir;
    }
    return templatesDir.stringValue();
  }

  public void setTemplatesDir( String value )
  {
    this.templatesDir = new SnapshotValue( value );
  }

  public boolean getNull_TemplatesDir()
  {
    return ( this.templatesDir == null ) ? true : this.templatesDir.isNull();
  }

  public void setNull_TemplatesDir()
  {
    this.templatesDir = null;
  }

  public String getStaticContentDir()
  {
    if ( getNull_StaticContentDir() )
    {
      return DEFAULT_StaticContentDir;
    }
    return staticContentDir.stringValue();
  }

  public void setStaticContentDir( String value )
  {
    this.staticContentDir = new SnapshotValue( value );
  }

  public boolean getNull_StaticContentDir()
  {
    return ( this.staticContentDir == null ) ? true : this.staticContentDir.isNull();
  }

  public void setNull_StaticContentDir()
  {
    this.staticContentDir = null;
  }

  public String getDefaultTemplateName()
  {
    if ( getNull_DefaultTemplateName() )
    {
      return DEFAULT_DefaultTemplateName;
    }
    return defaultTemplateName.stringValue();
  }

  public void setDefaultTemplateName( String value )
  {
    this.defaultTemplateName = new SnapshotValue( value );
  }

  public boolean getNull_DefaultTemplateName()
  {
    return ( this.defaultTemplateName == null ) ? true : this.defaultTemplateName.isNull();
  }

  public void setNull_DefaultTemplateName()
  {
    this.defaultTemplateName = null;
  }

  public java.util.Collection getTemplateMappings()
  {
    if ( getNull_TemplateMappings() )
    {
      return DEFAULT_TemplateMappings;
    }
    // Returns the collection held by the stored SnapshotValue; an unset or null field yields
    // DEFAULT_TemplateMappings instead.
    return templateMappings.collectionValue();
  }

  public void setTemplateMappings( java.util.Collection value )
  {
    this.templateMappings = new SnapshotValue( value );
  }

  public boolean getNull_TemplateMappings()
  {
    return ( this.templateMappings == null ) ? true : this.templateMappings.isNull();
  }

  public void setNull_TemplateMappings()
  {
    this.templateMappings = null;
  }

  /**
   * Returns true when the named field's SnapshotValue is present, meaning the field was set and
   * not cleared, and returns false for unknown names. Names are matched case-sensitively in
   * lower camel case.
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
    if ( field.equals( "templatesDir" ) )
    {
      return templatesDir != null;
    }
    if ( field.equals( "staticContentDir" ) )
    {
      return staticContentDir != null;
    }
    if ( field.equals( "defaultTemplateName" ) )
    {
      return defaultTemplateName != null;
    }
    if ( field.equals( "templateMappings" ) )
    {
      return templateMappings != null;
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
