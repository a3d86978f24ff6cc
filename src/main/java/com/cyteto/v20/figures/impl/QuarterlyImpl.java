/*
 * Exposes a quarterly figure record as an entity whose eight fields live in the NamedDataSupport
 * store inherited from AbstractEntityImpl. The fields are addressed by the same names listed in
 * QuarterlyFields. The four constructors differ only in where that store comes from. Every getter
 * and setter then passes straight through to it, so default and null handling come from the store
 * and not from this class. The id is recomputed from six of the values on each getId call.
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
import com.cyteto.v20.figures.Quarterly;

import java.util.Date;

public class QuarterlyImpl extends AbstractEntityImpl implements Quarterly {

   public QuarterlyImpl( EntityRealm realm, NamedDataSupport data ) {
      // Uses the given store as it is; each of the four constructors passes the entity type
      // QUARTERLY to the superclass.
      super( realm, FiguresCacheRealmType.QUARTERLY, data, "" );
   }

   public QuarterlyImpl( EntityRealm realm, Document document ) {
      // Wraps the document in a DocumentNamedDataSupport; the realm must be an
      // AbstractEntityRealm, or the cast throws ClassCastException.
      super( realm, FiguresCacheRealmType.QUARTERLY, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "" );
   }

   public QuarterlyImpl( EntityRealm realm ) {
      // Starts from a new, empty SimpleNamedDataSupport, for building a record from scratch.
      super( realm, FiguresCacheRealmType.QUARTERLY, new SimpleNamedDataSupport(), "" );
   }


   public QuarterlyImpl( EntityRealm realm, AbstractEntityImpl entity ) {
      // Takes its store from the other entity's getData(), so it starts from whatever values that
      // entity holds.
      super( realm, FiguresCacheRealmType.QUARTERLY, entity.getData(), "" );
   }

   
   public String getFigureType() {
      // Each key literal must equal the matching QuarterlyFields value; a different spelling reads
      // or writes a separate entry.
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
      // Timestamp is read with dateTimeValue and Date with dateValue, so the store decides how
      // each Date is interpreted.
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

   public Date getDate() {
      return data.dateValue( "Date" );
   }


   public void setDate( Date value ) {
      data.setValue( "Date", value );
   }

   public boolean getNull_Date() {
      return data.getNull( "Date" );
   }

   public void setNull_Date() {
      data.setNull( "Date" );
   }

   public String getId() {
      try {
         // Builds the key from figure type, source, document type, document id, flat and date,
         // leaving out value and timestamp. Any exception raised while building the key, such as
         // from a missing part, yields null.
         return EntityUtils.getId( getFigureType(), getFigureSource(), getDocumentType(), getDocumentId(), getFlat(), getDate() );
      } catch( Exception ex ) {
         return null;
      }
   }


   /**
    * The id is always derived from the key fields, so the passed value is ignored.
    */
   public void setId( String value ) {
   }

   
}
