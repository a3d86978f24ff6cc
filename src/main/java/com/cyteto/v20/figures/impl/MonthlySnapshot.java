/*
 * Keeps a copy of a monthly figure's eight values in SnapshotValue holders, detached from any data
 * store. Each getter returns the held value, or the matching Monthly default when the holder is
 * missing or holds null; Flat alone falls back to the literal "0". The copy constructor fills
 * every holder through the original's getters. The entity methods for saving, removing, realm,
 * type, views and rights do nothing or return fixed values. getId derives the ID from the same six
 * fields as MonthlyImpl.
 */
package com.cyteto.v20.figures.impl;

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
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.Monthly;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class MonthlySnapshot
  extends
    AbstractSnapshotEntity
  implements
    Monthly
{

  /**
   * A holder is null until its setter runs; setters always wrap, even a null argument, so a null
   * field means never set or cleared, while a holder whose isNull is true means set to null.
   */
  private SnapshotValue figureType;
  private SnapshotValue figureSource;
  private SnapshotValue documentType;
  private SnapshotValue documentId;
  private SnapshotValue flat;
  private SnapshotValue value;
  private SnapshotValue timestamp;
  private SnapshotValue date;

  public MonthlySnapshot()
  {
    super();
  }

  /**
   * Calls every setter, so afterwards all eight holders exist and has reports true for each path,
   * even where the original returned null.
   */
  public MonthlySnapshot( Monthly original )
  {
    super();
    setFigureType( original.getFigureType() );
    setFigureSource( original.getFigureSource() );
    setDocumentType( original.getDocumentType() );
    setDocumentId( original.getDocumentId() );
    setFlat( original.getFlat() );
    setValue( original.getValue() );
    setTimestamp( original.getTimestamp() );
    setDate( original.getDate() );
  }

  @Override
  public String getFigureType()
  {
    // Both cases, an absent holder and one wrapping null, lead to the default, so this getter
    // returns null only if the default itself is null.
    if ( getNull_FigureType() )
    {
      return Monthly.DEFAULT_FigureType;
    }
    else
    {
      return figureType.stringValue();
    }
  }

  @Override
  public void setFigureType( String figureType )
  {
    this.figureType = new SnapshotValue( figureType );
  }

  @Override
  public boolean getNull_FigureType()
  {
    // True when the holder was never set, was cleared by setNull_FigureType, or was created from a
    // null string.
    return figureType == null || figureType.isNull();
  }

  @Override
  public void setNull_FigureType()
  {
    // Drops the holder rather than storing a null value, so has("figureType") turns false
    // afterwards, unlike after setFigureType(null).
    this.figureType = null;
  }

  @Override
  public String getFigureSource()
  {
    if ( getNull_FigureSource() )
    {
      return Monthly.DEFAULT_FigureSource;
    }
    else
    {
      return figureSource.stringValue();
    }
  }

  @Override
  public void setFigureSource( String figureSource )
  {
    this.figureSource = new SnapshotValue( figureSource );
  }

  @Override
  public boolean getNull_FigureSource()
  {
    return figureSource == null || figureSource.isNull();
  }

  @Override
  public void setNull_FigureSource()
  {
    this.figureSource = null;
  }

  @Override
  public String getDocumentType()
  {
    if ( getNull_DocumentType() )
    {
      return Monthly.DEFAULT_DocumentType;
    }
    else
    {
      return documentType.stringValue();
    }
  }

  @Override
  public void setDocumentType( String documentType )
  {
    this.documentType = new SnapshotValue( documentType );
  }

  @Override
  public boolean getNull_DocumentType()
  {
    return documentType == null || documentType.isNull();
  }

  @Override
  public void setNull_DocumentType()
  {
    this.documentType = null;
  }

  @Override
  public String getDocumentId()
  {
    if ( getNull_DocumentId() )
    {
      return Monthly.DEFAULT_DocumentId;
    }
    else
    {
      return documentId.stringValue();
    }
  }

  @Override
  public void setDocumentId( String documentId )
  {
    this.documentId = new SnapshotValue( documentId );
  }

  @Override
  public boolean getNull_DocumentId()
  {
    return documentId == null || documentId.isNull();
  }

  @Override
  public void setNull_DocumentId()
  {
    this.documentId = null;
  }

  @Override
  public String getFlat()
  {
    if ( getNull_Flat() )
    {
      // Unlike the other getters this falls back to "0", not a Monthly default; as Flat feeds the
      // ID, an unset Flat and an explicit "0" give the same ID.
      return "0";
    }
    else
    {
      return flat.stringValue();
    }
  }

  @Override
  public void setFlat( String flat )
  {
    this.flat = new SnapshotValue( flat );
  }

  @Override
  public boolean getNull_Flat()
  {
    return flat == null || flat.isNull();
  }

  @Override
  public void setNull_Flat()
  {
    this.flat = null;
  }

  @Override
  public String getValue()
  {
    if ( getNull_Value() )
    {
      return Monthly.DEFAULT_Value;
    }
    else
    {
      return value.stringValue();
    }
  }

  @Override
  public void setValue( String value )
  {
    this.value = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Value()
  {
    return value == null || value.isNull();
  }

  @Override
  public void setNull_Value()
  {
    this.value = null;
  }

  @Override
  public Date getTimestamp()
  {
    if ( getNull_Timestamp() )
    {
      return Monthly.DEFAULT_Timestamp;
    }
    else
    {
      // Timestamp is read with dateTimeValue and Date with dateValue, matching the accessors
      // MonthlyImpl uses on its store.
      return timestamp.dateTimeValue();
    }
  }

  @Override
  public void setTimestamp( Date timestamp )
  {
    this.timestamp = new SnapshotValue( timestamp );
  }

  @Override
  public boolean getNull_Timestamp()
  {
    return timestamp == null || timestamp.isNull();
  }

  @Override
  public void setNull_Timestamp()
  {
    this.timestamp = null;
  }

  @Override
  public Date getDate()
  {
    if ( getNull_Date() )
    {
      return Monthly.DEFAULT_Date;
    }
    else
    {
      return date.dateValue();
    }
  }

  @Override
  public void setDate( Date date )
  {
    this.date = new SnapshotValue( date );
  }

  @Override
  public boolean getNull_Date()
  {
    return date == null || date.isNull();
  }

  @Override
  public void setNull_Date()
  {
    this.date = null;
  }

  @Override
  public String getId()
  {
    try
    {
      // Getters are used rather than the holders, so unset fields enter the ID as their defaults;
      // a snapshot with Flat cleared passes "0" just as one set to "0" does.
      return EntityUtils.getId(
          getFigureType(),
          getFigureSource(),
          getDocumentType(),
          getDocumentId(),
          getFlat(),
          getDate() );
    }
    catch ( Exception ex )
    {
      // Any exception yields null instead of propagating.
      return null;
    }
  }

  @Override
  public void setId( String id )
  {
    // ID is calculated
  }

  /**
   * Path names are the lower-camel field names, not the capitalised MonthlyFields keys, so "Flat"
   * gives false; it reports whether a holder exists, not whether its value is non-null, and a null
   * path throws NullPointerException.
   */
  @Override
  public boolean has( String path )
  {
    if ( path.equals( "figureType" ) )
    {
      return figureType != null;
    }
    if ( path.equals( "figureSource" ) )
    {
      return figureSource != null;
    }
    if ( path.equals( "documentType" ) )
    {
      return documentType != null;
    }
    if ( path.equals( "documentId" ) )
    {
      return documentId != null;
    }
    if ( path.equals( "flat" ) )
    {
      return flat != null;
    }
    if ( path.equals( "value" ) )
    {
      return value != null;
    }
    if ( path.equals( "timestamp" ) )
    {
      return timestamp != null;
    }
    if ( path.equals( "date" ) )
    {
      return date != null;
    }
    return false;
  }

  /**
   * A snapshot has no type, realm or validity result; all three return null.
   */
  @Override
  public EntityType getEntityType()
  {
    return null;
  }

  @Override
  public EntityRealm getRealm()
  {
    return null;
  }

  @Override
  public DocumentValidity checkValid()
  {
    return null;
  }

  /**
   * Saving, removing and reloading do nothing, so changes to a snapshot stay only in this object.
   */
  @Override
  public void save()
    throws
      ApplicationException,
      DatastoreException
  {}

  @Override
  public void save( UpdateHints updateHints )
    throws
      ApplicationException,
      DatastoreException
  {}

  @Override
  public void remove()
    throws
      ApplicationException,
      DatastoreException
  {}

  /**
   * Removal is reported as refused, while updates and reads are reported as allowed.
   */
  @Override
  public boolean getRemoveAllowed()
  {
    return false;
  }

  @Override
  public boolean getUpdateAllowed()
  {
    return true;
  }

  @Override
  public String getCaption( boolean detailed )
  {
    return null;
  }

  @Override
  public void reload()
    throws
      DatastoreException
  {}

  /**
   * Returns false for every argument, including this same snapshot.
   */
  @Override
  public boolean equals( Entity other )
  {
    return false;
  }

  @Override
  public boolean isPersistent()
  {
    return false;
  }

  @Override
  public boolean getReadAllowed()
  {
    return true;
  }

  @Override
  public View createView( Application application )
  {
    return null;
  }

  /**
   * Access rights are neither kept nor reported: the setter discards its argument and the getter
   * returns null.
   */
  @Override
  public IndividualAccessRights getIndividualAccessRights()
  {
    return null;
  }

  @Override
  public void setIndividualAccessRights(
    IndividualAccessRights iar )
  {}

  @Override
  public boolean rightsHaveChanged()
  {
    return false;
  }

}
