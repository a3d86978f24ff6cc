/*
 * Exposes a total figure record as an entity whose seven fields are read from and written to the
 * NamedDataSupport store inherited from AbstractEntityImpl. The store is keyed by the names in
 * TotalFields. The constructors pick where the store comes from: one given directly, a wrapped
 * document, a new empty store, or another entity's data. The accessors delegate straight to the
 * store without adding defaults. Unlike the quarterly record there is no date field, so the id is
 * recomputed from five values.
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
import com.cyteto.v20.figures.FiguresCacheRealmType;
import com.cyteto.v20.figures.Total;

import java.util.Date;

public class TotalImpl extends AbstractEntityImpl implements Total {

   public TotalImpl( EntityRealm realm, NamedDataSupport data ) {
      // Uses the supplied store directly; each constructor passes the entity type TOTAL to the
      // superclass.
      super( realm, FiguresCacheRealmType.TOTAL, data, "" );
   }

   public TotalImpl( EntityRealm realm, Document document ) {
      // The realm is cast to AbstractEntityRealm so the document can be wrapped; another realm
      // type throws ClassCastException here.
      super( realm, FiguresCacheRealmType.TOTAL, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "" );
   }

   public TotalImpl( EntityRealm realm ) {
      // Begins with a new, empty SimpleNamedDataSupport.
      super( realm, FiguresCacheRealmType.TOTAL, new SimpleNamedDataSupport(), "" );
   }


   public TotalImpl( EntityRealm realm, AbstractEntityImpl entity ) {
      // Reuses the store returned by the other entity's getData(), so this entity reads the values
      // that entity holds.
      super( realm, FiguresCacheRealmType.TOTAL, entity.getData(), "" );
   }

   
   public String getFigureType() {
      // Key literals must equal the TotalFields values; any other spelling addresses a separate
      // entry in the store.
      return data.stringValue( "FigureType" );
   }


   public void setFigureType( String value ) {
      data.setValue( "FigureType", value );
   }

   public boolean getNull_FigureType() {
      return data.getNull( "FigureType" );
   }

   public void setNull_FigureType() {
      data.setNull( "FigureType" );
   }

   public String getFigureSource() {
      return data.stringValue( "FigureSource" );
   }


   public void setFigureSource( String value ) {
      data.setValue( "FigureSource", value );
   }

   public boolean getNull_FigureSource() {
      return data.getNull( "FigureSource" );
   }

   public void setNull_FigureSource() {
      data.setNull( "FigureSource" );
   }

   public String getDocumentType() {
      return data.stringValue( "DocumentType" );
   }


   public void setDocumentType( String value ) {
      data.setValue( "DocumentType", value );
   }

   public boolean getNull_DocumentType() {
      return data.getNull( "DocumentType" );
   }

   public void setNull_DocumentType() {
      data.setNull( "DocumentType" );
   }

   public String getDocumentId() {
      return data.stringValue( "DocumentId" );
   }


   public void setDocumentId( String value ) {
      data.setValue( "DocumentId", value );
   }

   public boolean getNull_DocumentId() {
      return data.getNull( "DocumentId" );
   }

   public void setNull_DocumentId() {
      data.setNull( "DocumentId" );
   }

   public String getFlat() {
      return data.stringValue( "Flat" );
   }


   public void setFlat( String value ) {
      data.setValue( "Flat", value );
   }

   public boolean getNull_Flat() {
      return data.getNull( "Flat" );
   }

   public void setNull_Flat() {
      data.setNull( "Flat" );
   }

   public String getValue() {
      return data.stringValue( "Value" );
   }


   public void setValue( String value ) {
      data.setValue( "Value", value );
   }

   public boolean getNull_Value() {
      return data.getNull( "Value" );
   }

   public void setNull_Value() {
      data.setNull( "Value" );
   }

   public Date getTimestamp() {
      // Read with dateTimeValue, so the store decides how the stored Date is returned.
      return data.dateTimeValue( "Timestamp" );
   }


   public void setTimestamp( Date value ) {
      data.setValue( "Timestamp", value );
   }

   public boolean getNull_Timestamp() {
      return data.getNull( "Timestamp" );
   }

   public void setNull_Timestamp() {
      data.setNull( "Timestamp" );
   }

   public String getId() {
      try {
         // The id comes from figure type, source, document type, document id and flat, with no
         // date part, so value and timestamp do not affect it. Any exception raised while building
         // the id yields null.
         return EntityUtils.getId( getFigureType(), getFigureSource(), getDocumentType(), getDocumentId(), getFlat() );
      } catch( Exception ex ) {
         return null;
      }
   }


   /**
    * The id is derived on every call, so the passed value is ignored.
    */
   public void setId( String value ) {
   }

   
}
