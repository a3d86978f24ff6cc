/*
 * Keeps a Total's seven fields in memory, each in its own SnapshotValue wrapper, with no data
 * store behind it. A field counts as empty when its wrapper is null or reports isNull. Its getter
 * then returns a DEFAULT_ constant, or "0" for flat, while has() only tells whether a wrapper
 * exists. getId derives the key from figure type, figure source, document type, document id and
 * flat, and none of the lifecycle methods save, load or remove anything.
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
import com.cyteto.v20.figures.Total;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class TotalSnapshot extends AbstractSnapshotEntity implements Total {

    /**
     * Each wrapper is null until its setter first runs, and null again after its setNull_ method.
     * A present wrapper may still be empty, and the getNull_ methods count that as null too.
     */
    private SnapshotValue figureType;
    private SnapshotValue figureSource;
    private SnapshotValue documentType;
    private SnapshotValue documentId;
    private SnapshotValue flat;
    private SnapshotValue value;
    private SnapshotValue timestamp;

    /**
     * All wrappers start null, so every getter returns its default and has() returns false for
     * each of the seven names.
     */
    public TotalSnapshot() {
        super();
    }

    /**
     * Copies through the original's getters, so has() is true for all seven fields afterwards.
     * Wherever the original's getter substituted a default, this copy holds that default as a set
     * value.
     */
    public TotalSnapshot( Total original ) {

        setFigureType( original.getFigureType() );
        setFigureSource( original.getFigureSource() );
        setDocumentType( original.getDocumentType() );
        setDocumentId( original.getDocumentId() );
        setFlat( original.getFlat() );
        setValue( original.getValue() );
        setTimestamp( original.getTimestamp() );

    }

    @Override
    public String getFigureType() {
        // Both empty cases, no wrapper or an empty one, return the default without touching the
        // wrapper, which also avoids calling stringValue on a null reference.
        if ( getNull_FigureType() )
            return DEFAULT_FigureType;
        return figureType.stringValue();
    }

    @Override
    public void setFigureType( String value ) {
        // Replaces any earlier wrapper every time, even for a null argument, so
        // setFigureType(null) makes has("figureType") true although getNull_FigureType may then
        // report empty.
        figureType = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FigureType() {
        return ( figureType==null || figureType.isNull() );
    }

    @Override
    public void setNull_FigureType() {
        // Clearing drops the wrapper entirely, which is the only state has() reports as false.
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
        // Unlike the other string fields, an empty flat falls back to the literal "0" instead of a
        // DEFAULT_ constant. A snapshot with no flat and one with flat set to "0" therefore pass
        // identical arguments to EntityUtils.getId.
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
        // this. is required because the parameter named value shadows the field of the same name;
        // without it the assignment would only change the parameter.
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

    /**
     * The key fields are read through their getters, so empty ones contribute their defaults, and
     * "0" for flat, rather than null. Any exception from EntityUtils.getId is caught and turned
     * into a null id, and value and timestamp never affect the id.
     */
    @Override
    public String getId() {
        try {
            return EntityUtils.getId(
                    getFigureType(),
                    getFigureSource(),
                    getDocumentType(),
                    getDocumentId(),
                    getFlat() );
        }
        catch ( Exception ex ) {
            return null;
        }
    }

    /**
     * Left empty because the id is never stored, only derived by getId.
     */
    @Override
    public void setId( String value ) {

    }

    /**
     * Returns true only when the field's wrapper is not null, i.e. not after setNull_ and not before
     * any setter. Field names are matched case-sensitively in lower camel case. Unknown names give
     * false, and a null name throws NullPointerException.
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
        // Reached for every other name; has("FigureType") with a capital F, for example, returns
        // false even after setFigureType.
        return false;
    }

    /**
     * From here on the snapshot acts as a detached entity: type, realm, validity, caption and view
     * come back as null, save, remove and reload do nothing, and isPersistent is false.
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
     * Takes an Entity, so it overloads rather than overrides Object.equals, and returns false for
     * any argument.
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

    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {

    }

    @Override
    public boolean rightsHaveChanged() {
        return false;
    }


}
