/*
 * Keeps a detached in-memory copy of a Quarterly record, with each of its eight values held in its
 * own SnapshotValue field. The copying constructor reads every getter of the source and stores
 * each result through the matching setter. The getters return the stored value, or a DEFAULT_
 * constant, or "0" for flat, when a field is unset or cleared. getId rebuilds the key from six
 * fields each time it is called. isPersistent reports false, and save, remove and reload do
 * nothing here.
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
import com.cyteto.v20.figures.Quarterly;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class QuarterlySnapshot extends AbstractSnapshotEntity implements Quarterly {

   /**
    * A null holder marks an unset or cleared field. getNull_ additionally treats a holder whose
    * value reports null as unset, while has() counts any holder as present.
    */
   private SnapshotValue figureType;
   private SnapshotValue figureSource;
   private SnapshotValue documentType;
   private SnapshotValue documentId;
   private SnapshotValue flat;
   private SnapshotValue value;
   private SnapshotValue timestamp;
   private SnapshotValue date;

   public QuarterlySnapshot() {
    
   }

   /**
    * Each setter call wraps the original's getter result, defaults included, so every field of the
    * new snapshot has a holder and has() is true for all of them.
    */
   public QuarterlySnapshot( Quarterly original ) {
       setFigureType( original.getFigureType() );
       setFigureSource( original.getFigureSource() );
       setDocumentType( original.getDocumentType() );
       setDocumentId( original.getDocumentId() );
       setFlat( original.getFlat() );
       setValue( original.getValue() );
       setTimestamp( original.getTimestamp() );
       setDate( original.getDate() );
   }
  
   public String getFigureType() {
      // Reaches the default either through a missing holder or through a holder whose stored value
      // is null.
      if( getNull_FigureType() ) return DEFAULT_FigureType;
      return figureType.stringValue();
   }


   public void setFigureType( String value ) {
      // A fresh holder is made even for a null argument; has() then turns true, while
      // getNull_FigureType follows isNull.
      this.figureType = new SnapshotValue( value );
   }

   public boolean getNull_FigureType() {
      return figureType == null || figureType.isNull();
   }

   public void setNull_FigureType() {
      // Clearing removes the holder itself, so has("figureType") goes back to false.
      this.figureType = null;
   }

   public String getFigureSource() {
      if( getNull_FigureSource() ) return DEFAULT_FigureSource;
      return figureSource.stringValue();
   }


   public void setFigureSource( String value ) {
      this.figureSource = new SnapshotValue( value );
   }

   public boolean getNull_FigureSource() {
      return figureSource == null || figureSource.isNull();
   }

   public void setNull_FigureSource() {
      this.figureSource = null;
   }

   public String getDocumentType() {
      if( getNull_DocumentType() ) return DEFAULT_DocumentType;
      return documentType.stringValue();
   }


   public void setDocumentType( String value ) {
      this.documentType = new SnapshotValue( value );
   }

   public boolean getNull_DocumentType() {
      return documentType == null || documentType.isNull();
   }

   public void setNull_DocumentType() {
      this.documentType = null;
   }

   public String getDocumentId() {
      if( getNull_DocumentId() ) return DEFAULT_DocumentId;
      return documentId.stringValue();
   }


   public void setDocumentId( String value ) {
      this.documentId = new SnapshotValue( value );
   }

   public boolean getNull_DocumentId() {
      return documentId == null || documentId.isNull();
   }

   public void setNull_DocumentId() {
      this.documentId = null;
   }

   public String getFlat() {
      // An unset flat reads as the literal "0" rather than a DEFAULT_ constant, which keeps a
      // concrete flat part in the id.
      if( getNull_Flat() ) return "0";
      return flat.stringValue();
   }


   public void setFlat( String value ) {
      this.flat = new SnapshotValue( value );
   }

   public boolean getNull_Flat() {
      return flat == null || flat.isNull();
   }

   public void setNull_Flat() {
      this.flat = null;
   }

   public String getValue() {
      if( getNull_Value() ) return DEFAULT_Value;
      return value.stringValue();
   }


   public void setValue( String value ) {
      this.value = new SnapshotValue( value );
   }

   public boolean getNull_Value() {
      return value == null || value.isNull();
   }

   public void setNull_Value() {
      this.value = null;
   }

   public Date getTimestamp() {
      if( getNull_Timestamp() ) return DEFAULT_Timestamp;
      // Timestamp uses dateTimeValue and date uses dateValue when read back, although both setters
      // store a Date the same way.
      return timestamp.dateTimeValue();
   }


   public void setTimestamp( Date value ) {
      this.timestamp = new SnapshotValue( value );
   }

   public boolean getNull_Timestamp() {
      return timestamp == null || timestamp.isNull();
   }

   public void setNull_Timestamp() {
      this.timestamp = null;
   }

   public Date getDate() {
      if( getNull_Date() ) return DEFAULT_Date;
      return date.dateValue();
   }


   public void setDate( Date value ) {
      this.date = new SnapshotValue( value );
   }

   public boolean getNull_Date() {
      return date == null || date.isNull();
   }

   public void setNull_Date() {
      this.date = null;
   }

   public String getId() {
      try {
         // Only the six key parts go into the id; value and timestamp do not, so changing them
         // leaves the id unchanged. Defaults fill unset parts, and any exception raised while
         // building the id turns into null.
         return EntityUtils.getId( getFigureType(), getFigureSource(), getDocumentType(), getDocumentId(), getFlat(), getDate() );
      } catch( Exception ex ) {
         return null;
      }
   }


   /**
    * The id comes from the key fields on every call, so this setter has nothing to store.
    */
   public void setId( String value ) {
   }


   /**
    * True means the field is present, i.e. set and not cleared; names not listed return false.
    */
   public boolean has( String field ) {
      // Keys are lowercase names such as "date"; capitalized names like "Date" fall through to
      // false. A null argument throws NullPointerException at the first comparison.
      if( field.equals( "figureType" ) ) return figureType != null;
      if( field.equals( "figureSource" ) ) return figureSource != null;
      if( field.equals( "documentType" ) ) return documentType != null;
      if( field.equals( "documentId" ) ) return documentId != null;
      if( field.equals( "flat" ) ) return flat != null;
      if( field.equals( "value" ) ) return this.value != null;
      if( field.equals( "timestamp" ) ) return timestamp != null;
      if( field.equals( "date" ) ) return date != null;
      return false;
   }

   public EntityType getEntityType() {
      return null;
   }

   public EntityRealm getRealm() {
      return null;
   }

   public DocumentValidity checkValid() {
      return null;
   }


   public void save() throws ApplicationException, DatastoreException {
   }


   public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
   }


   public void remove() throws ApplicationException, DatastoreException {
   }


   /**
    * Removal is refused, while reads and updates are permitted.
    */
   public boolean getRemoveAllowed() {
      return false;
   }


   public boolean getUpdateAllowed() {
      return true;
   }


   public String getCaption( boolean includeType ) {
      return null;
   }


   public void reload() throws DatastoreException {
   }


   public boolean equals( Entity entity ) {
      return false;
   }


   public boolean isPersistent() {
      return false;
   }


   public boolean getReadAllowed() {
      return true;
   }


   public View createView( Application application ) {
      return null;
   }


   public IndividualAccessRights getIndividualAccessRights() {
      return null;
   }


   public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
   }


   public boolean rightsHaveChanged() {
      return false;
   }
  
}
