/*
 * Holds a detached copy of a YearlyAcc record in eight private SnapshotValue fields, in the same
 * way WeeklySnapshot does for Weekly. Getters return a DEFAULT_ constant, or "0" for flat, when a
 * field is unset or holds a null value. The copy constructor reads the original only through its
 * getters. The id is derived from six fields. Persistence, view and access-rights methods are
 * inert, so edits live only in this object.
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
import com.cyteto.v20.figures.YearlyAcc;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class YearlyAccSnapshot extends AbstractSnapshotEntity implements YearlyAcc {
    
    
    
    /**
     * A field stays null until its setter runs. getNull_ treats that the same as a SnapshotValue
     * reporting isNull(), while has() checks only the reference.
     */
    private SnapshotValue figureType;
    private SnapshotValue figureSource;
    private SnapshotValue documentType;
    private SnapshotValue documentId;
    private SnapshotValue flat;
    private SnapshotValue value;
    private SnapshotValue timestamp;
    private SnapshotValue date;
    
    

    
    public YearlyAccSnapshot() {
    }
    
    
    
    /**
     * Each of the eight setters runs, so afterwards has() is true for every field. That holds even
     * where the original returned a default because its value was unset.
     */
    public YearlyAccSnapshot( YearlyAcc original ) {
        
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
        // Example: on a new snapshot this returns DEFAULT_FigureType, and every other getter
        // behaves the same way for its own field.
        if ( getNull_FigureType() ) return DEFAULT_FigureType; else {
            return figureType.stringValue();
        }
    }

    @Override
    public void setFigureType( String value ) {
        // A null argument still produces a non-null SnapshotValue; only setNull_FigureType puts
        // the reference back to null.
        this.figureType = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FigureType() {
        return figureType == null || figureType.isNull();
    }

    @Override
    public void setNull_FigureType() {
        figureType = null;
    }

    @Override
    public String getFigureSource() {
        if ( getNull_FigureSource() ) return DEFAULT_FigureSource; else {
            return figureSource.stringValue();
        }
    }

    @Override
    public void setFigureSource( String value ) {
        this.figureSource = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FigureSource() {
        return figureSource == null || figureSource.isNull();
    }

    @Override
    public void setNull_FigureSource() {
        figureSource = null;
    }

    @Override
    public String getDocumentType() {
        if ( getNull_DocumentType() ) return DEFAULT_DocumentType; else {
            return documentType.stringValue();
        }
    }

    @Override
    public void setDocumentType( String value ) {
        this.documentType = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DocumentType() {
        return documentType == null || documentType.isNull();
    }

    @Override
    public void setNull_DocumentType() {
        documentType = null;
    }

    @Override
    public String getDocumentId() {
        if ( getNull_DocumentId() ) return DEFAULT_DocumentId; else {
            return documentId.stringValue();
        }
    }

    @Override
    public void setDocumentId( String value ) {
        this.documentId = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DocumentId() {
        return documentId == null || documentId.isNull();
    }

    @Override
    public void setNull_DocumentId() {
        documentId = null;
    }

    @Override
    public String getFlat() {
        // An unset flat reads as the literal "0", not a DEFAULT_ constant, and getId receives that
        // "0".
        if ( getNull_Flat() ) return "0"; else {
            return flat.stringValue();
        }
    }

    @Override
    public void setFlat( String value ) {
        this.flat = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Flat() {
        return flat == null || flat.isNull();
    }

    @Override
    public void setNull_Flat() {
        flat = null;
    }

    @Override
    public String getValue() {
        if ( getNull_Value() ) return DEFAULT_Value; else {
            return value.stringValue();
        }
    }

    @Override
    public void setValue( String value ) {
        this.value = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Value() {
        return value == null || value.isNull();
    }

    @Override
    public void setNull_Value() {
        value = null;
    }

    @Override
    public Date getTimestamp() {
        if ( getNull_Timestamp() ) return DEFAULT_Timestamp; else {
            // Uses dateTimeValue, whereas getDate below uses dateValue on its own field.
            return timestamp.dateTimeValue();
        }
    }

    @Override
    public void setTimestamp( Date value ) {
        this.timestamp = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Timestamp() {
        return timestamp == null || timestamp.isNull();
    }

    @Override
    public void setNull_Timestamp() {
        timestamp = null;
    }

    @Override
    public Date getDate() {
        if ( getNull_Date() ) return DEFAULT_Date; else {
            return date.dateValue();
        }
    }

    @Override
    public void setDate( Date value ) {
        this.date = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Date() {
        return date == null || date.isNull();
    }

    @Override
    public void setNull_Date() {
        date = null;
    }

    
    
    @Override
    public String getId() {
        // The id is built from figure type, source, document type, document id, flat and date,
        // each defaulted if unset. Value and timestamp do not affect it, and any exception yields
        // null.
        try {
            return EntityUtils.getId( getFigureType(), getFigureSource(),
                    getDocumentType(), getDocumentId(), 
                    getFlat(), getDate() );
        } catch ( Exception ex ) {
            return null;
        }
    }
    
    
    
    /**
     * Discarded, since getId always derives the id from the fields.
     */
    @Override
    public void setId( String value ) {
        // ignore
    }

    /**
     * True only when the named field reference is non-null. Unknown names give false, and names are
     * matched case-sensitively in lower camel case.
     */
    @Override
    public boolean has( String field ) {
        
        // Example: has("date") is false before setDate, true after setDate(null), and false after
        // setNull_Date().
        if ( field.equals( "figureType" ) ) return figureType != null;
        if ( field.equals( "figureSource" ) ) return figureSource != null;
        if ( field.equals( "documentType" ) ) return documentType != null;
        if ( field.equals( "documentId" ) ) return documentId != null;
        if ( field.equals( "flat" ) ) return flat != null;
        if ( field.equals( "value" ) ) return value != null;
        if ( field.equals( "timestamp" ) ) return timestamp != null;
        if ( field.equals( "date" ) ) return date != null;
        
        return false;
    }

    /**
     * getEntityType, getRealm and checkValid all return null for a snapshot.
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
     * save, remove and reload do nothing, in line with isPersistent() returning false.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
        // do nothing
    }

    @Override
    public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {
        // do nothing
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
        // do nothing
    }

    /**
     * Removal is refused, while updates and reads are permitted because setters touch only local
     * fields.
     */
    @Override
    public boolean getRemoveAllowed() {
        return false;
    }

    @Override
    public boolean getUpdateAllowed() {
       return true;
    }

    /**
     * No caption is produced, whatever the value of includeType.
     */
    @Override
    public String getCaption( boolean includeType ) {
        return null;
    }

    @Override
    public void reload() throws DatastoreException {
        // do nothing
    }

    /**
     * Overloads Object.equals with an Entity parameter and returns false for every argument,
     * itself included.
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
     * No view or individual access rights are offered: these return null, the setter ignores its
     * argument, and rightsHaveChanged() always returns false.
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
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
        // do nothing
    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
    
}
