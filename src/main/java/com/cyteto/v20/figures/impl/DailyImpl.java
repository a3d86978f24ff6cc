/*
 * Implements Daily as an entity whose attribute values live in the `data` store that
 * AbstractEntityImpl holds. The four constructors differ only in where that store comes from: one
 * passed in, a Document wrapped in DocumentNamedDataSupport, an empty SimpleNamedDataSupport, or
 * the store of another entity. Every attribute has the same four operations (read, write, null
 * test, clear), and each forwards to `data` under a fixed field-name string. The id is never
 * stored: getId composes it from six key attributes through EntityUtils.getId, and setId ignores
 * its argument.
 */
package com.cyteto.v20.figures.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.Daily;
import com.cyteto.v20.figures.FiguresCacheRealmType;

import java.util.Date;

public class DailyImpl extends AbstractEntityImpl implements Daily {

  // Constructors ---------------------------------------------------------- /


  public DailyImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, FiguresCacheRealmType.DAILY, data, "" );
  }


  public DailyImpl( EntityRealm realm, Document document ) {
    // The realm is cast to AbstractEntityRealm, so passing any other EntityRealm implementation
    // fails here with a ClassCastException before the entity exists.
    super( realm, FiguresCacheRealmType.DAILY,
        new DocumentNamedDataSupport(
            (AbstractEntityRealm) realm, document ), "" );
  }


  public DailyImpl( EntityRealm realm ) {
    // A new entity starts with an empty store, so every attribute is unset until a setter writes
    // it.
    super( realm,  FiguresCacheRealmType.DAILY,
        new SimpleNamedDataSupport(), "" );
  }


  public DailyImpl(
      EntityRealm realm,
      AbstractEntityImpl entity ) {
    // Builds on whatever the given entity's getData returns; `entity` must not be null.
    super( realm, FiguresCacheRealmType.DAILY, entity.getData(), "" );
  }


  // Attribute operations -------------------------------------------------- /


  @Override
  public String getFigureType() {
    // The field-name literals used throughout match the FIELD_ constants in FreeAccFields.
    return data.stringValue( "FigureType" );
  }


  @Override
  public void setFigureType( String value ) {
    data.setValue( "FigureType", value );
  }


  @Override
  public boolean getNull_FigureType() {
    // Tests the stored value itself, which stringValue alone cannot distinguish from an empty or
    // converted result.
    return data.getNull( "FigureType" );
  }


  @Override
  public void setNull_FigureType() {
    data.setNull( "FigureType" );
  }


  @Override
  public String getFigureSource() {
    return data.stringValue( "FigureSource" );
  }


  @Override
  public void setFigureSource( String value ) {
    data.setValue( "FigureSource", value );
  }


  @Override
  public boolean getNull_FigureSource() {
    return data.getNull( "FigureSource" );
  }


  @Override
  public void setNull_FigureSource() {
    data.setNull( "FigureSource" );
  }


  @Override
  public String getDocumentType() {
    return data.stringValue( "DocumentType" );
  }


  @Override
  public void setDocumentType( String value ) {
    data.setValue( "DocumentType", value );
  }


  @Override
  public boolean getNull_DocumentType() {
    return data.getNull( "DocumentType" );
  }


  @Override
  public void setNull_DocumentType() {
    data.setNull( "DocumentType" );
  }


  @Override
  public String getDocumentId() {
    return data.stringValue( "DocumentId" );
  }


  @Override
  public void setDocumentId( String value ) {
    data.setValue( "DocumentId", value );
  }


  @Override
  public boolean getNull_DocumentId() {
    return data.getNull( "DocumentId" );
  }


  @Override
  public void setNull_DocumentId() {
    data.setNull( "DocumentId" );
  }


  @Override
  public String getFlat() {
    return data.stringValue( "Flat" );
  }


  @Override
  public void setFlat( String value ) {
    data.setValue( "Flat", value );
  }


  @Override
  public boolean getNull_Flat() {
    return data.getNull( "Flat" );
  }


  @Override
  public void setNull_Flat() {
    data.setNull( "Flat" );
  }


  @Override
  public String getValue() {
    return data.stringValue( "Value" );
  }


  @Override
  public void setValue( String value ) {
    data.setValue( "Value", value );
  }


  @Override
  public boolean getNull_Value() {
    return data.getNull( "Value" );
  }


  @Override
  public void setNull_Value() {
    data.setNull( "Value" );
  }


  @Override
  public Date getTimestamp() {
    // Timestamp is read with dateTimeValue, while Date below uses dateValue, so the two date
    // attributes go through different conversions of the stored value.
    return data.dateTimeValue( "Timestamp" );
  }


  @Override
  public void setTimestamp( Date value ) {
    data.setValue( "Timestamp", value );
  }


  @Override
  public boolean getNull_Timestamp() {
    return data.getNull( "Timestamp" );
  }


  @Override
  public void setNull_Timestamp() {
    data.setNull( "Timestamp" );
  }


  @Override
  public Date getDate() {
    return data.dateValue( "Date" );
  }


  @Override
  public void setDate( Date value ) {
    data.setValue( "Date", value );
  }


  @Override
  public boolean getNull_Date() {
    return data.getNull( "Date" );
  }


  @Override
  public void setNull_Date() {
    data.setNull( "Date" );
  }


  @Override
  public String getId() {
    try {
      // Only these six attributes form the id, in this order; Value and Timestamp do not take
      // part, so two records that differ only in those two produce the same id.
      return EntityUtils.getId(
          getFigureType(),
          getFigureSource(),
          getDocumentType(),
          getDocumentId(),
          getFlat(),
          getDate() );
    } catch ( Exception ex ) {
      // Any exception from the getters or from EntityUtils.getId becomes a null id rather than
      // propagating, so callers must handle null.
      return null;
    }
  }

  @Override
  public void setId( String value ) {
    // the id is derived from the key fields, nothing to set
  }


}
