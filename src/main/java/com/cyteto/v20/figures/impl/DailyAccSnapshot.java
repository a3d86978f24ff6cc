/*
 * In-memory copy of a DailyAcc. Each of the eight fields sits in its own SnapshotValue holder, and
 * a null holder means never set or cleared. Getters fall back to the DEFAULT_ constants (Flat
 * falls back to "0") when a holder is absent or reports null. has() checks only whether the holder
 * exists. The id is derived from six fields through EntityUtils.getId, the same way DailyAccImpl
 * builds it. The entity methods do nothing or return fixed values: save, remove and reload do
 * nothing, and realm, type, view and validity are null.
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
import com.cyteto.v20.figures.DailyAcc;
import com.cyteto.v20.gui.View;

import java.util.Date;

/**
 * Snapshot of a DailyAcc.
 * Any property with a null value indicates that the value has not been set
 * by the entity from which this snapshot has been taken. No restrictions are
 * made on which properties need to be set and which not. This limitations
 * are made by using the snapshot.
 */
public class DailyAccSnapshot extends AbstractSnapshotEntity
    implements DailyAcc {

    /**
     * Each holder is null until its setter runs and becomes null again after setNull_. A non-null
     * holder may still report isNull(), which is why getNull_ tests both conditions.
     */
    private SnapshotValue figureType;
    private SnapshotValue figureSource;
    private SnapshotValue documentType;
    private SnapshotValue documentId;
    private SnapshotValue flat;
    private SnapshotValue value;
    private SnapshotValue timestamp;
    private SnapshotValue date;


    public DailyAccSnapshot() {
        // empty snapshot
    }

    /**
     * Copies through the original's getters, so a field left unset in a snapshot original arrives
     * as its default value. Every setter creates a holder, so afterwards has() is true for all
     * eight fields, even where the original returned null.
     */
    public DailyAccSnapshot( DailyAcc original ) {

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

        // This check must come first, because figureType can be null here and would fail on
        // dereference. It yields DEFAULT_FigureType instead.
        if ( getNull_FigureType() )
            return DEFAULT_FigureType;

        return figureType.stringValue();
    }



    /**
     * Replaces the holder on every call. A null argument is wrapped rather than stored, so
     * has("figureType") becomes true.
     */
    public void setFigureType( String value ) {

        this.figureType = new SnapshotValue( value );
    }



    public boolean getNull_FigureType() {

        return this.figureType == null || this.figureType.isNull();
    }



    /**
     * Drops the holder entirely, so both getNull_FigureType() and has("figureType") reflect an
     * unset field.
     */
    public void setNull_FigureType() {

        this.figureType = null;
    }



    public String getFigureSource() {

        if ( getNull_FigureSource() )
            return DEFAULT_FigureSource;

        return figureSource.stringValue();
    }



    public void setFigureSource( String value ) {

        this.figureSource = new SnapshotValue( value );
    }



    public boolean getNull_FigureSource() {

        return this.figureSource == null || this.figureSource.isNull();
    }



    public void setNull_FigureSource() {

        this.figureSource = null;
    }



    public String getDocumentType() {

        if ( getNull_DocumentType() )
            return DEFAULT_DocumentType;

        return documentType.stringValue();
    }



    public void setDocumentType( String value ) {

        this.documentType = new SnapshotValue( value );
    }



    public boolean getNull_DocumentType() {

        return this.documentType == null || this.documentType.isNull();
    }



    public void setNull_DocumentType() {

        this.documentType = null;
    }



    public String getDocumentId() {

        if ( getNull_DocumentId() )
            return DEFAULT_DocumentId;

        return documentId.stringValue();
    }



    public void setDocumentId( String value ) {

        this.documentId = new SnapshotValue( value );
    }



    public boolean getNull_DocumentId() {

        return this.documentId == null || this.documentId.isNull();
    }



    public void setNull_DocumentId() {

        this.documentId = null;
    }



    public String getFlat() {

        // Uses the literal "0" rather than a DEFAULT_ constant, so an unset flat contributes "0"
        // to getId().
        if ( getNull_Flat() )
            return "0";

        return flat.stringValue();
    }



    public void setFlat( String value ) {

        this.flat = new SnapshotValue( value );
    }



    public boolean getNull_Flat() {

        return this.flat == null || this.flat.isNull();
    }



    public void setNull_Flat() {

        this.flat = null;
    }



    public String getValue() {

        if ( getNull_Value() )
            return DEFAULT_Value;

        return value.stringValue();
    }



    public void setValue( String value ) {

        this.value = new SnapshotValue( value );
    }



    public boolean getNull_Value() {

        return this.value == null || this.value.isNull();
    }



    public void setNull_Value() {

        this.value = null;
    }



    public Date getTimestamp() {

        if ( getNull_Timestamp() )
            return DEFAULT_Timestamp;

        // Timestamp is read with dateTimeValue and Date with dateValue, matching the accessors
        // DailyAccImpl uses on its data.
        return timestamp.dateTimeValue();
    }



    public void setTimestamp( Date value ) {

        this.timestamp = new SnapshotValue( value );
    }



    public boolean getNull_Timestamp() {

        return this.timestamp == null || this.timestamp.isNull();
    }



    public void setNull_Timestamp() {

        this.timestamp = null;
    }



    public Date getDate() {

        if ( getNull_Date() )
            return DEFAULT_Date;

        return date.dateValue();
    }



    public void setDate( Date value ) {

        this.date = new SnapshotValue( value );
    }



    public boolean getNull_Date() {

        return this.date == null || this.date.isNull();
    }



    public void setNull_Date() {

        this.date = null;
    }



    public String getId() {

        try {
            // Value and Timestamp are left out of the id, so two snapshots that differ only in
            // those fields share an id. Unset fields contribute their defaults.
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
            // Any exception thrown while building the id becomes a null id instead of propagating.
            return null;
        }
    }


    /**
     * The argument is ignored; the id is always derived from the fields.
     */
    public void setId( String id ) {
        // not needed
    }

    /**
     * Returns true when the field was set and not cleared. Field names are lower camel case; an
     * unknown name gives false, a null name throws.
     */
    public boolean has( String field ) {

        // Tests the holder, not its content. After setFigureType(null) this returns true even
        // though getNull_FigureType() is also true.
        if ( field.equals( "figureType" ) )
            return this.figureType != null;
        
        if ( field.equals( "figureSource" ) )
            return this.figureSource != null;
        
        if ( field.equals( "documentType" ) )
            return this.documentType != null;
        
        if ( field.equals( "documentId" ) )
            return this.documentId != null;
        
        if ( field.equals( "flat" ) )
            return this.flat != null;
        
        if ( field.equals( "value" ) )
            return this.value != null;
        
        if ( field.equals( "timestamp" ) )
            return this.timestamp != null;
        
        if ( field.equals( "date" ) )
            return this.date != null;
            
        // Names in other case, such as "FigureType", reach this line and give false.
        return false;
    }

    @Override
    public EntityType getEntityType() {
        // A snapshot belongs to no type or realm, so callers get null from both getters.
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

    @Override
    public void save() throws ApplicationException, DatastoreException {
    }

    @Override
    public void save( UpdateHints hints ) throws ApplicationException, DatastoreException {
    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {
    }

    @Override
    public boolean getRemoveAllowed() {
        // Removal is refused while update and read are allowed, though save and remove do nothing
        // either way.
        return false;
    }

    @Override
    public boolean getUpdateAllowed() {
        return true;
    }

    @Override
    public String getCaption( boolean withType ) {
        return null;
    }

    @Override
    public void reload() throws DatastoreException {
    }

    @Override
    public boolean equals( Entity other ) {
        // False for any argument.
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
    public View createView( Application app ) {
        return null;
    }

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    @Override
    public void setIndividualAccessRights( IndividualAccessRights ar ) {
    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }



}
