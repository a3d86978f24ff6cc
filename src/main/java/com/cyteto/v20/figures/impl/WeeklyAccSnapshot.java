/*
 * Holds a WeeklyAcc's eight fields in memory as SnapshotValue wrappers, so a record can be kept
 * and read without a data store behind it. A field is empty when its wrapper is null or its isNull
 * is true. Getters then return a DEFAULT_ constant, except flat, which returns "0". has()
 * separately reports whether a wrapper exists at all. getId joins the key fields with the date,
 * and the entity lifecycle methods neither persist nor load anything.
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
import com.cyteto.v20.figures.WeeklyAcc;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class WeeklyAccSnapshot extends AbstractSnapshotEntity implements WeeklyAcc {

    /**
     * Each wrapper stays null until its setter runs and becomes null again through setNull_; has()
     * reads exactly that presence.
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
     * With every wrapper null, each getter returns its fallback and has() is false for all eight
     * names.
     */
    public WeeklyAccSnapshot() {
        super();
    }

    /**
     * Fields are copied through the original's getters, so defaults the original substitutes
     * become real values here, and has() is true for all eight fields afterwards. A null original
     * throws NullPointerException at the first getter.
     */
    public WeeklyAccSnapshot( WeeklyAcc original ) {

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
        // Checks emptiness first, so stringValue is only called on a wrapper that exists and is
        // not reported null.
        if ( getNull_FigureType() )
            return DEFAULT_FigureType;
        return figureType.stringValue();
    }

    @Override
    public void setFigureType( String value ) {
        // Even a null argument creates a wrapper, so has() then returns true for this field.
        figureType = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FigureType() {
        return ( figureType==null || figureType.isNull() );
    }

    @Override
    public void setNull_FigureType() {
        figureType = null;
    }

    @Override
    public String getFigureSource() {
        if ( getNull_FigureSource() )
            return DEFAULT_FigureSource;
        return figureSource.stringValue();
    }

    @Override
    public void setFigureSource( String value ) {
        figureSource = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FigureSource() {
        return ( figureSource==null || figureSource.isNull() );
    }

    @Override
    public void setNull_FigureSource() {
        figureSource = null;
    }

    @Override
    public String getDocumentType() {
        if ( getNull_DocumentType() )
            return DEFAULT_DocumentType;
        return documentType.stringValue();
    }

    @Override
    public void setDocumentType( String value ) {
        documentType = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DocumentType() {
        return ( documentType==null || documentType.isNull() );
    }

    @Override
    public void setNull_DocumentType() {
        documentType = null;
    }

    @Override
    public String getDocumentId() {
        if ( getNull_DocumentId() )
            return DEFAULT_DocumentId;
        return documentId.stringValue();
    }

    @Override
    public void setDocumentId( String value ) {
        documentId = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DocumentId() {
        return ( documentId==null || documentId.isNull() );
    }

    @Override
    public void setNull_DocumentId() {
        documentId = null;
    }

    @Override
    public String getFlat() {
        // The literal "0", not a DEFAULT_ constant, is the fallback here, so an unset flat and a
        // flat of "0" reach EntityUtils.getId as the same argument.
        if ( getNull_Flat() )
            return "0";
        return flat.stringValue();
    }

    @Override
    public void setFlat( String value ) {
        flat = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Flat() {
        return ( flat==null || flat.isNull() );
    }

    @Override
    public void setNull_Flat() {
        flat = null;
    }

    @Override
    public String getValue() {
        if ( getNull_Value() )
            return DEFAULT_Value;
        return value.stringValue();
    }

    @Override
    public void setValue( String value ) {
        // The parameter named value shadows the field, so this. is needed to assign the field
        // rather than the parameter.
        this.value = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Value() {
        return ( value==null || value.isNull() );
    }

    @Override
    public void setNull_Value() {
        value = null;
    }

    @Override
    public Date getTimestamp() {
        if ( getNull_Timestamp() )
            return DEFAULT_Timestamp;
        // Timestamp and value are both left out of getId, so changing them keeps the id unchanged.
        return timestamp.dateTimeValue();
    }

    @Override
    public void setTimestamp( Date value ) {
        timestamp = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Timestamp() {
        return ( timestamp==null || timestamp.isNull() );
    }

    @Override
    public void setNull_Timestamp() {
        timestamp = null;
    }

    @Override
    public Date getDate() {
        // An empty date falls back to DEFAULT_Date, and that fallback, not null, is what getId
        // receives.
        if ( getNull_Date() )
            return DEFAULT_Date;
        // Read with dateValue, while timestamp above uses dateTimeValue.
        return date.dateValue();
    }

    @Override
    public void setDate( Date value ) {
        date = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Date() {
        return ( date==null || date.isNull() );
    }

    @Override
    public void setNull_Date() {
        date = null;
    }

    @Override
    public String getId() {
        // Uses the getters, so empty fields contribute their fallbacks. For example, a snapshot
        // with only figure type set still passes defaults for source, document type and document
        // id, "0" for flat and DEFAULT_Date. Any exception becomes a null id.
        try {
            return EntityUtils.getId(
                    getFigureType(),
                    getFigureSource(),
                    getDocumentType(),
                    getDocumentId(),
                    getFlat(),
                    getDate() );
        }
        catch ( Exception ex ) {
            return null;
        }
    }

    /**
     * The argument is dropped because the id exists only as getId's result.
     */
    @Override
    public void setId( String value ) {

    }

    /**
     * True only when the wrapper is present, that is, not after setNull_ and not when never set.
     * A setter called with null still counts as present. Unknown names give false, and a null
     * name throws.
     */
    @Override
    public boolean has( String field ) {
        if ( field.equals( "figureType" ) ) {
            return ( figureType!=null );
        }
        else if ( field.equals( "figureSource" ) ) {
            return ( figureSource!=null );
        }
        else if ( field.equals( "documentType" ) ) {
            return ( documentType!=null );
        }
        else if ( field.equals( "documentId" ) ) {
            return ( documentId!=null );
        }
        else if ( field.equals( "flat" ) ) {
            return ( flat!=null );
        }
        else if ( field.equals( "value" ) ) {
            return ( value!=null );
        }
        else if ( field.equals( "timestamp" ) ) {
            return ( timestamp!=null );
        }
        else if ( field.equals( "date" ) ) {
            return ( date!=null );
        }
        // Any other name lands here; has("Date") with a capital D is false even after setDate.
        return false;
    }

    /**
     * The remaining entity methods treat the snapshot as detached: type, realm, validity, caption
     * and view are null, and save, remove and reload have empty bodies.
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

    @Override
    public void save() throws ApplicationException, DatastoreException {

    }

    @Override
    public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {

    }

    @Override
    public void remove() throws ApplicationException, DatastoreException {

    }

    /**
     * Removal is refused while update and read are allowed, regardless of field contents.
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
     * Overloads rather than overrides Object.equals, since it takes an Entity, and returns false
     * for any argument.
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

    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        return null;
    }

    /**
     * Discards the rights, so getIndividualAccessRights stays null and rightsHaveChanged stays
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
