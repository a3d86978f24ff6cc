/*
 * Provides an in-memory Daily that is not tied to a store or realm and keeps each attribute in its
 * own SnapshotValue holder. An attribute counts as null when its holder is absent or reports
 * isNull, and its getter then returns a default. Most defaults are Daily.DEFAULT_ constants; Flat
 * uses its own literal. The copy constructor fills every holder from any Daily's getters, and the
 * id is composed from the key attributes the same way DailyImpl does it. The entity lifecycle
 * methods (saving, removing, reloading, views, access rights) do nothing or return fixed values,
 * so a snapshot only carries values.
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
import com.cyteto.v20.figures.Daily;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class DailySnapshot  extends AbstractSnapshotEntity implements
    Daily {


  /**
   * A null holder means the attribute was never set or was cleared. A non-null holder may still
   * wrap a null value, which its isNull reports.
   */
  private SnapshotValue figureType = null;
  private SnapshotValue figureSource = null;
  private SnapshotValue documentType = null;
  private SnapshotValue documentId = null;
  private SnapshotValue flat = null;
  private SnapshotValue value = null;
  private SnapshotValue timestamp = null;
  private SnapshotValue date = null;


  // Constructors
  // ------------------------------------------------------------------ /


  public DailySnapshot() {
    ;
  }


  /**
   * Copies all eight attributes unconditionally, without checking the original's null flags. Each
   * holder therefore receives whatever the original's getter returned, a default included, and has
   * reports true for all eight fields afterwards.
   */
  public DailySnapshot( Daily original ) {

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
  public String getFigureType() {
    // The null test comes first so that an absent holder is never dereferenced.
    if ( getNull_FigureType() ) {
      return Daily.DEFAULT_FigureType;
    } else {
      return figureType.stringValue();
    }
  }


  @Override
  public void setFigureType( String value ) {
    figureType = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_FigureType() {
    // Two cases count as null: no holder at all, or a holder whose wrapped value is null.
    return figureType == null ?  true : figureType.isNull();
  }


  @Override
  public void setNull_FigureType() {
    // Clearing drops the holder, so has("figureType") becomes false. Setting a null value keeps a
    // holder and leaves has true.
    figureType = null;
  }


  @Override
  public String getFigureSource() {
    if ( getNull_FigureSource() ) {
      return Daily.DEFAULT_FigureSource;
    } else {
      return figureSource.stringValue();
    }
  }


  @Override
  public void setFigureSource( String value ) {
    figureSource = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_FigureSource() {
    return figureSource == null ?  true : figureSource.isNull();
  }


  @Override
  public void setNull_FigureSource() {
    figureSource = null;
  }


  @Override
  public String getDocumentType() {
    if ( getNull_DocumentType() ) {
      return Daily.DEFAULT_DocumentType;
    } else {
      return documentType.stringValue();
    }
  }


  @Override
  public void setDocumentType( String value ) {
    documentType = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_DocumentType() {
    return documentType == null ?  true : documentType.isNull();
  }


  @Override
  public void setNull_DocumentType() {
    documentType = null;
  }


  @Override
  public String getDocumentId() {
    if ( getNull_DocumentId() ) {
      return Daily.DEFAULT_DocumentId;
    } else {
      return documentId.stringValue();
    }
  }


  @Override
  public void setDocumentId( String value ) {
    documentId = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_DocumentId() {
    return documentId == null ?  true : documentId.isNull();
  }


  @Override
  public void setNull_DocumentId() {
    documentId = null;
  }


  @Override
  public String getFlat() {
    if ( getNull_Flat() ) {
      // Flat falls back to the literal "0" rather than a Daily constant. A snapshot with no flat
      // therefore still feeds "0" into the id.
      return "0";
    } else {
      return flat.stringValue();
    }
  }


  @Override
  public void setFlat( String value ) {
    flat = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_Flat() {
    return flat == null ?  true : flat.isNull();
  }


  @Override
  public void setNull_Flat() {
    flat = null;
  }


  @Override
  public String getValue() {
    if ( getNull_Value() ) {
      return Daily.DEFAULT_Value;
    } else {
      return value.stringValue();
    }
  }


  @Override
  public void setValue( String value ) {
    this.value = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_Value() {
    return value == null ?  true : value.isNull();
  }


  @Override
  public void setNull_Value() {
    value = null;
  }


  @Override
  public Date getTimestamp() {
    if ( getNull_Timestamp() ) {
      return Daily.DEFAULT_Timestamp;
    } else {
      // Reads the holder as a date-time, whereas getDate reads its holder with dateValue.
      return timestamp.dateTimeValue();
    }
  }


  @Override
  public void setTimestamp( Date value ) {
    timestamp = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_Timestamp() {
    return timestamp == null ?  true : timestamp.isNull();
  }


  @Override
  public void setNull_Timestamp() {
    timestamp = null;
  }


  @Override
  public Date getDate() {
    if ( getNull_Date() ) {
      return Daily.DEFAULT_Date;
    } else {
      return date.dateValue();
    }
  }


  @Override
  public void setDate( Date value ) {
    date = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_Date() {
    return date == null ?  true : date.isNull();
  }


  @Override
  public void setNull_Date() {
    date = null;
  }

  @Override
  public String getId() {
    try {
      // Because the getters substitute defaults, unset key attributes still contribute. A snapshot
      // with only figureType set gets an id built from that type, the default source, document
      // type and document id, "0" for flat, and the default date.
      return EntityUtils.getId(
          getFigureType(),
          getFigureSource(),
          getDocumentType(),
          getDocumentId(),
          getFlat(),
          getDate() );
    } catch ( Exception ex ) {
      // A failure in any getter or in EntityUtils.getId yields null instead of an exception.
      return null;
    }
  }

  @Override
  public void setId( String value ) {
    // the id is derived from the key fields, nothing to set
  }


  /**
   * Field names are matched case-sensitively in lower camel case. The result is true when the
   * holder is not null, i.e. the field was set and not cleared; unknown names give false.
   */
  @Override
  public boolean has( String field ) {
    // `field` must not be null, since equals is called on it directly.
    if ( field.equals( "figureType" ) ) {
      return figureType != null;
    }
    if ( field.equals( "figureSource" ) ) {
      return figureSource != null;
    }
    if ( field.equals( "documentType" ) ) {
      return documentType != null;
    }
    if ( field.equals( "documentId" ) ) {
      return documentId != null;
    }
    if ( field.equals( "flat" ) ) {
      return flat != null;
    }
    if ( field.equals( "value" ) ) {
      return value != null;
    }
    if ( field.equals( "timestamp" ) ) {
      return timestamp != null;
    }
    if ( field.equals( "date" ) ) {
      return date != null;
    }

    return false;
  }


  @Override
  public EntityType getEntityType() {
    // A snapshot belongs to no entity type or realm, so code that needs either gets null.
    return null;
  }


  @Override
  public EntityRealm getRealm() {
    return null;
  }


  @Override
  public DocumentValidity checkValid() {
    // No validation is performed; the result is null rather than a validity object.
    return null;
  }


  /**
   * Saving has no effect, both with and without update hints, and isPersistent stays false.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }


  @Override
  public void save( UpdateHints updateHints )
      throws ApplicationException, DatastoreException {
  }


  /**
   * Removing does nothing, which agrees with getRemoveAllowed returning false.
   */
  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }


  @Override
  public boolean getRemoveAllowed() {
    return false;
  }


  @Override
  public boolean getUpdateAllowed() {
    // Updates and reads are reported as allowed because the values are only held in memory.
    return true;
  }


  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }


  @Override
  public void reload() throws DatastoreException {
  }


  /**
   * This overload takes an Entity and never reports a match, not even for the same snapshot.
   * Object.equals is not overridden in this class.
   */
  @Override
  public boolean equals( Entity entity ) {
    return false;
  }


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


  /**
   * No access rights are held: the getter returns null, the setter discards its argument, and
   * rightsHaveChanged is always false.
   */
  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }


  @Override
  public void setIndividualAccessRights(
      IndividualAccessRights individualAccessRights ) {
  }


  @Override
  public boolean rightsHaveChanged() {
    return false;
  }


}
