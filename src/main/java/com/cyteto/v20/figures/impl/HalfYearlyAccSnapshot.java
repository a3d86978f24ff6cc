/*
 * Keeps an in-memory copy of the eight values of a HalfYearlyAcc figure in SnapshotValue fields
 * and returns them through the HalfYearlyAcc getters. Those getters substitute a default whenever
 * a field is cleared or holds a null value. getId builds the identity from six values (figure
 * type, source, document type, document id, flat and date) and excludes value and timestamp. Its
 * Entity methods change no state and give fixed answers.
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
import com.cyteto.v20.figures.HalfYearlyAcc;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class HalfYearlyAccSnapshot extends AbstractSnapshotEntity implements HalfYearlyAcc {

  /**
   * A field is null until its setter runs or after its setNull method. Otherwise it holds a
   * SnapshotValue that may itself report isNull, and the getNull methods return true in both
   * cases.
   */
  private SnapshotValue figureType;

  private SnapshotValue figureSource;

  private SnapshotValue documentType;

  private SnapshotValue documentId;

  private SnapshotValue flat;

  private SnapshotValue value;

  private SnapshotValue timestamp;

  private SnapshotValue date;

  /**
   * Starts with every field null, so all getters return defaults and has is false for every name.
   */
  public HalfYearlyAccSnapshot() {
  }

  /**
   * Reads each of the eight values once through the original's getters. Every setter wraps its
   * argument in a new SnapshotValue, so all eight fields end up non-null and has reports true for
   * each, even where the original returned null.
   */
  public HalfYearlyAccSnapshot( final HalfYearlyAcc original ) {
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
    if ( getNull_FigureType() )
      return DEFAULT_FigureType;
    return figureType.stringValue();
  }

  @Override
  public void setFigureType( String value ) {
    this.figureType = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_FigureType() {
    return figureType == null
        || figureType.isNull();
  }

  @Override
  public void setNull_FigureType() {
    this.figureType = null;
  }

  @Override
  public String getFigureSource() {
    if ( getNull_FigureSource() )
      return DEFAULT_FigureSource;
    return figureSource.stringValue();
  }

  @Override
  public void setFigureSource( String value ) {
    this.figureSource = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_FigureSource() {
    return figureSource == null
        || figureSource.isNull();
  }

  @Override
  public void setNull_FigureSource() {
    this.figureSource = null;
  }

  @Override
  public String getDocumentType() {
    if ( getNull_DocumentType() )
      return DEFAULT_DocumentType;
    return documentType.stringValue();
  }

  @Override
  public void setDocumentType( String value ) {
    this.documentType = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_DocumentType() {
    return documentType == null
        || documentType.isNull();
  }

  @Override
  public void setNull_DocumentType() {
    this.documentType = null;
  }

  @Override
  public String getDocumentId() {
    if ( getNull_DocumentId() )
      return DEFAULT_DocumentId;
    return documentId.stringValue();
  }

  @Override
  public void setDocumentId( String value ) {
    this.documentId = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_DocumentId() {
    return documentId == null
        || documentId.isNull();
  }

  @Override
  public void setNull_DocumentId() {
    this.documentId = null;
  }

  @Override
  public String getFlat() {
    // Uses the literal "0" rather than a DEFAULT_ constant. For example, a snapshot whose flat was
    // cleared with setNull_Flat returns "0", and getId is built with that "0".
    if ( getNull_Flat() )
      return "0";
    return flat.stringValue();
  }

  @Override
  public void setFlat( String value ) {
    this.flat = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Flat() {
    return flat == null
        || flat.isNull();
  }

  @Override
  public void setNull_Flat() {
    this.flat = null;
  }

  @Override
  public String getValue() {
    if ( getNull_Value() )
      return DEFAULT_Value;
    return value.stringValue();
  }

  @Override
  public void setValue( String value ) {
    this.value = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Value() {
    return value == null
        || value.isNull();
  }

  @Override
  public void setNull_Value() {
    this.value = null;
  }

  @Override
  public Date getTimestamp() {
    if ( getNull_Timestamp() )
      return DEFAULT_Timestamp;
    // The timestamp converts through dateTimeValue, while date below uses dateValue.
    return timestamp.dateTimeValue();
  }

  @Override
  public void setTimestamp( Date value ) {
    this.timestamp = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Timestamp() {
    return timestamp == null
        || timestamp.isNull();
  }

  @Override
  public void setNull_Timestamp() {
    this.timestamp = null;
  }

  @Override
  public Date getDate() {
    if ( getNull_Date() )
      return DEFAULT_Date;
    return date.dateValue();
  }

  @Override
  public void setDate( Date value ) {
    this.date = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Date() {
    return date == null
        || date.isNull();
  }

  @Override
  public void setNull_Date() {
    this.date = null;
  }

  @Override
  public String getId() {

    // Note: substituting defaults can cause null to be returned.

    try {

      // Six getter results feed the id in this fixed order, so cleared fields contribute their
      // defaults and flat contributes "0". A snapshot whose value or timestamp changes keeps the
      // same id. Whatever EntityUtils.getId throws is caught and turned into a null id.
      return EntityUtils.getId(
          getFigureType(),
          getFigureSource(),
          getDocumentType(),
          getDocumentId(),
          getFlat(),
          getDate()
      );

    }

    catch ( Exception ex ) {

      // NPE, expected if a value is null

      return null;

    }

  }

  /**
   * Ignored, because the id is always recomputed from the six key values.
   */
  @Override
  public void setId( String value ) {
  }

  /**
   * True when the field was set, even to a null value; false when never set or cleared.
   * Unknown names give false and a null name throws.
   */
  @Override
  public boolean has( String field ) {

    // Matching is exact and case-sensitive on lower-camel names, so "Date" from
    // HalfYearlyAccFields returns false while "date" does not. "date2" is not a field of this
    // class and also returns false.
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

  /**
   * A snapshot carries no entity type, realm or validity result, so each of these three returns
   * null.
   */
  @Override
  public EntityType getEntityType() {
    return null;
  }

  @Override
  public EntityRealm getRealm() {
    return null;
  }

  @Override
  public DocumentValidity checkValid() {
    return null;
  }

  /**
   * Both save overloads and remove do nothing and never throw.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }

  @Override
  public void save(
      UpdateHints updateHints
  ) throws ApplicationException, DatastoreException {
  }

  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }

  /**
   * Fixed permissions: removal refused, updates and reads allowed, whatever the field contents.
   */
  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  @Override
  public boolean getUpdateAllowed() {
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
   * Returns false for every argument, this object included, since no values are compared. Being an
   * Entity overload, it leaves Object.equals as inherited.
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

  /**
   * No view is created, and access rights are not kept: the getter gives null, the setter drops
   * its argument, and rightsHaveChanged is always false.
   */
  @Override
  public View createView( Application application ) {
    return null;
  }

  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  @Override
  public void setIndividualAccessRights(
      IndividualAccessRights individualAccessRights
  ) {
  }

  @Override
  public boolean rightsHaveChanged() {
    return false;
  }

}
