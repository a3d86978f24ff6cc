/*
 * Holds a detached in-memory copy of a Yearly, with each field in its own SnapshotValue or null
 * when unset. A getter falls back to a DEFAULT_ constant when its field is unset or its
 * SnapshotValue reports isNull; the Flat getter falls back to "0" instead. The copy constructor
 * fills all eight fields from any Yearly through its getters. The Entity methods are inert: save,
 * remove and reload do nothing, realm, type, view and caption are null, and reads and updates are
 * allowed while removal is not.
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
import com.cyteto.v20.figures.Yearly;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class YearlySnapshot extends AbstractSnapshotEntity implements Yearly {

	

    /**
     * Each field is null until its setter runs and becomes null again after its setNull_ method;
     * has looks only at this reference, while getNull_ also asks the SnapshotValue.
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
     * With every field null, each getter returns its default and has returns false for all eight
     * names.
     */
    public YearlySnapshot() {
    }
    
    

    /**
     * Copies through the original's getters, so a field the original left unset arrives here as
     * the original's default value. Every setter runs, so afterwards has returns true for all
     * eight names.
     */
    public YearlySnapshot( Yearly original ) {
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
        // The null check runs first, so stringValue is never called on a null field reference.
        if ( getNull_FigureType() ) {
            return DEFAULT_FigureType;
        }
        return figureType.stringValue();
    }

    
    
    @Override
    public void setFigureType( String value ) {
        // Always creates a new wrapper, even for a null argument, so has reports the field as
        // present afterwards.
        figureType = new SnapshotValue( value );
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
        if ( getNull_FigureSource() ) {
            return DEFAULT_FigureSource;
        }
        return figureSource.stringValue();
    }

    
    
    @Override
    public void setFigureSource( String value ) {
        figureSource = new SnapshotValue( value );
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
        if ( getNull_DocumentType() ) {
            return DEFAULT_DocumentType;
        }
        return documentType.stringValue();
    }

    
    
    @Override
    public void setDocumentType( String value ) {
        documentType = new SnapshotValue( value );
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
        if ( getNull_DocumentId() ) {
            return DEFAULT_DocumentId;
        }
        return documentId.stringValue();
    }

    
    
    @Override
    public void setDocumentId( String value ) {
        documentId = new SnapshotValue( value );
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
        if ( getNull_Flat() ) {
            // Flat falls back to the literal "0" rather than a DEFAULT_ constant. Because getId
            // reads getFlat, an unset flat adds "0" to the id.
            return "0";
        }
        return flat.stringValue();
    }

    
    
    @Override
    public void setFlat( String value ) {
        flat = new SnapshotValue( value );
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
        if ( getNull_Value() ) {
            return DEFAULT_Value;
        }
        return value.stringValue();
    }

    
    
    @Override
    public void setValue( String value ) {
        // The parameter shadows the field named value, so this assignment needs this.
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
        if ( getNull_Timestamp() ) {
            return DEFAULT_Timestamp;
        }
        // Timestamp is read with dateTimeValue and Date below with dateValue; both are stored from
        // a Date through the same SnapshotValue constructor.
        return timestamp.dateTimeValue();
    }

    
    
    @Override
    public void setTimestamp( Date value ) {
        timestamp = new SnapshotValue( value );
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
        if ( getNull_Date() ) {
            return DEFAULT_Date;
        }
        return date.dateValue();
    }

    
    
    @Override
    public void setDate( Date value ) {
        date = new SnapshotValue( value );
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
        try {
            // Built from the getters, so an unset field adds its default, and an unset flat adds
            // "0", rather than null.
            return EntityUtils.getId( getFigureType(), getFigureSource(), getDocumentType(), getDocumentId(), getFlat(), getDate() );
        }
        catch ( Exception ex ) {
            // Any failure while building the id gives null instead of an exception.
            return null;
        }
    }
    
    
    
    /**
     * Ignored, because the id always follows from the fields.
     */
    @Override
    public void setId( String value ) {
    }
    
    
    
    /**
     * Returns true only when the field was set and not cleared with setNull; a field set to a
     * null value counts as present. Names are lower camel case and any other name gives false.
     */
    @Override
    public boolean has( String field ) {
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
        // A snapshot belongs to no entity type or realm, so callers that need either get null
        // here.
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
     * The save, remove and reload methods do nothing, so changes to a snapshot are never written
     * anywhere by these calls.
     */
    @Override
    public void save() throws ApplicationException, DatastoreException {
    }


    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {
    }


    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }


    @Override
    public boolean getRemoveAllowed() {
        // Removal is refused while reading and updating are allowed, which lets callers change the
        // fields but not delete the snapshot.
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


    @Override
    public boolean equals( Entity entity ) {
        // Returns false for every argument, including this snapshot itself. It takes an Entity, so
        // Object.equals(Object) is left as inherited.
        return false;
    }


    @Override
    public boolean isPersistent() {
        // Reports false even when the snapshot was copied from a persistent entity.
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


    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }


    /**
     * The rights are dropped, so getIndividualAccessRights stays null and rightsHaveChanged stays
     * false.
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    }


    @Override
    public boolean rightsHaveChanged() {
        return false;
    }
    
}
