package com.cyteto.v20.figures.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.FiguresCacheRealmType;
import com.cyteto.v20.figures.HalfYearlyAcc;

import java.util.Date;

/**
 * FigureCache HalfYearlyAcc Entity.
 *
 */
public class HalfYearlyAccImpl extends AbstractEntityImpl implements HalfYearlyAcc {

  /**
   * Creates a new HalfYearlyAcc entity, using an existing {@link NamedDataSupport}.
   */
  public HalfYearlyAccImpl(
      EntityRealm realm,
      NamedDataSupport data
  ) {

    // All constructors pass the HALF_YEARLY_ACC realm type and an empty string to the base class.
    super( realm, FiguresCacheRealmType.HALF_YEARLY_ACC, data, "" );

  }

  /**
   * Creates a new HalfYearlyAcc entity, using a document to hold the data.
   */
  public HalfYearlyAccImpl(
      EntityRealm realm,
      Document document
  ) {

    // The realm must be an AbstractEntityRealm; any other realm fails this cast with
    // ClassCastException.
    super(
        realm,
        FiguresCacheRealmType.HALF_YEARLY_ACC,
        new DocumentNamedDataSupport(
            (AbstractEntityRealm) realm,
            document
        ),
        ""
    );

  }

  /**
   * Creates a new {@link HalfYearlyAcc} using a simple named data support.
   */
  public HalfYearlyAccImpl( EntityRealm realm ) {

    // Starts with empty in-memory data not bound to a document.
    super(
        realm,
        FiguresCacheRealmType.HALF_YEARLY_ACC,
        new SimpleNamedDataSupport(),
        ""
    );

  }

  /**
   * Creates a new {@link HalfYearlyAcc} sharing the data of an existing
   * {@link AbstractEntityImpl}.
   */
  public HalfYearlyAccImpl( EntityRealm realm, AbstractEntityImpl entity) {

    // Shares, rather than copies, the other entity's data, so writes through either object are
    // seen by both.
    super(
        realm,
        FiguresCacheRealmType.HALF_YEARLY_ACC,
        entity.getData(),
        ""
    );

  }

  @Override
  public String getFigureType() {
    // Reads straight from the named data with no default substitution, unlike the snapshot
    // classes.
    return data.stringValue( HalfYearlyAccFields.FIELD_FIGURE_TYPE );
  }

  /**
   * Sets the free-text Type of the source figure
   */
  @Override
  public void setFigureType( String value ) {
    data.setValue( HalfYearlyAccFields.FIELD_FIGURE_TYPE, value );
  }

  /**
   * Check for NULL Type of the source figure
   */
  @Override
  public boolean getNull_FigureType() {
    return data.getNull( HalfYearlyAccFields.FIELD_FIGURE_TYPE );
  }

  /**
   * Sets Type of the source figure to NULL
   */
  @Override
  public void setNull_FigureType() {
    data.setNull( HalfYearlyAccFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public String getFigureSource() {
    return data.stringValue( HalfYearlyAccFields.FIELD_FIGURE_SOURCE );
  }

  /**
   * Sets the free-text Source of the source figure
   */
  @Override
  public void setFigureSource( String value ) {
    data.setValue( HalfYearlyAccFields.FIELD_FIGURE_SOURCE, value );
  }

  /**
   * Check for NULL Source of the source figure
   */
  @Override
  public boolean getNull_FigureSource() {
    return data.getNull( HalfYearlyAccFields.FIELD_FIGURE_SOURCE );
  }

  /**
   * Sets Source of the source figure to NULL
   */
  @Override
  public void setNull_FigureSource() {
    data.setNull( HalfYearlyAccFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public String getDocumentType() {
    return data.stringValue( HalfYearlyAccFields.FIELD_DOCUMENT_TYPE );
  }

  /**
   * Sets the Document Entity Type of the source figure
   */
  @Override
  public void setDocumentType( String value ) {
    data.setValue( HalfYearlyAccFields.FIELD_DOCUMENT_TYPE, value );
  }

  /**
   * Check for NULL Document Entity Type of the source figure
   */
  @Override
  public boolean getNull_DocumentType() {
    return data.getNull( HalfYearlyAccFields.FIELD_DOCUMENT_TYPE );
  }

  /**
   * Sets Document Entity Type of the source figure to NULL
   */
  @Override
  public void setNull_DocumentType() {
    data.setNull( HalfYearlyAccFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public String getDocumentId() {
    return data.stringValue( HalfYearlyAccFields.FIELD_DOCUMENT_ID );
  }

  /**
   * Sets the Document Typed Entity ID of the source figure
   */
  @Override
  public void setDocumentId( String value ) {
    data.setValue( HalfYearlyAccFields.FIELD_DOCUMENT_ID, value );
  }

  /**
   * Check for NULL Document Typed Entity ID of the source figure
   */
  @Override
  public boolean getNull_DocumentId() {
    return data.getNull( HalfYearlyAccFields.FIELD_DOCUMENT_ID );
  }

  /**
   * Sets Document Typed Entity ID of the source figure to NULL
   */
  @Override
  public void setNull_DocumentId() {
    data.setNull( HalfYearlyAccFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public String getFlat() {
    return data.stringValue( HalfYearlyAccFields.FIELD_FLAT );
  }

  /**
   * Sets the free-text Sub-Flat to be used if the source figure is flat by this Free. &#10;&#10;'0' is the default flat; any other value represents an additional (numeric or free-text) sub-flat.
   */
  @Override
  public void setFlat( String value ) {
    data.setValue( HalfYearlyAccFields.FIELD_FLAT, value );
  }

  /**
   * Check for NULL Sub-Flat to be used if the source figure is flat by this Free. &#10;&#10;'0' is the default flat; any other value represents an additional (numeric or free-text) sub-flat.
   */
  @Override
  public boolean getNull_Flat() {
    return data.getNull( HalfYearlyAccFields.FIELD_FLAT );
  }

  /**
   * Sets Sub-Flat to be used if the source figure is flat by this Free. &#10;&#10;'0' is the default flat; any other value represents an additional (numeric or free-text) sub-flat. to NULL
   */
  @Override
  public void setNull_Flat() {
    data.setNull( HalfYearlyAccFields.FIELD_FLAT );
  }

  @Override
  public String getValue() {
    return data.stringValue( HalfYearlyAccFields.FIELD_VALUE );
  }

  /**
   * Sets the Value represented by the source figure
   */
  @Override
  public void setValue( String value ) {
    data.setValue( HalfYearlyAccFields.FIELD_VALUE, value );
  }

  /**
   * Check for NULL Value represented by the source figure
   */
  @Override
  public boolean getNull_Value() {
    return data.getNull( HalfYearlyAccFields.FIELD_VALUE );
  }

  /**
   * Sets Value represented by the source figure to NULL
   */
  @Override
  public void setNull_Value() {
    data.setNull( HalfYearlyAccFields.FIELD_VALUE );
  }

  @Override
  public Date getTimestamp() {
    // Timestamp is read with its time of day; Date below is read as a plain date.
    return data.dateTimeValue( HalfYearlyAccFields.FIELD_TIMESTAMP );
  }

  /**
   * Sets the Start Date Time of the source figure
   */
  @Override
  public void setTimestamp( Date value ) {
    data.setValue( HalfYearlyAccFields.FIELD_TIMESTAMP, value );
  }

  /**
   * Check for NULL Start Date Time of the source figure
   */
  @Override
  public boolean getNull_Timestamp() {
    return data.getNull( HalfYearlyAccFields.FIELD_TIMESTAMP );
  }

  /**
   * Sets Start Date Time of the source figure to NULL
   */
  @Override
  public void setNull_Timestamp() {
    data.setNull( HalfYearlyAccFields.FIELD_TIMESTAMP );
  }

  @Override
  public Date getDate() {
    return data.dateValue( HalfYearlyAccFields.FIELD_DATE );
  }

  /**
   * Sets the Start Date of the source figure
   */
  @Override
  public void setDate( Date value ) {
    data.setValue( HalfYearlyAccFields.FIELD_DATE, value );
  }

  /**
   * Check for NULL Start Date of the source figure
   */
  @Override
  public boolean getNull_Date() {
    return data.getNull( HalfYearlyAccFields.FIELD_DATE );
  }

  /**
   * Sets Start Date of the source figure to NULL
   */
  @Override
  public void setNull_Date() {
    data.setNull( HalfYearlyAccFields.FIELD_DATE );
  }

  @Override
  public String getId() {

    try {

      // The key is figure type, source, document type and id, flat and date; value and timestamp
      // are not part of it.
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
   * Ignored because the id is always derived from the key fields.
   */
  @Override
  public void setId( String value ) {
  }

}
