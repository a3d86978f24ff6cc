/*
 * Holds a detached, in-memory copy of a monthly figure record behind the same MonthlyAcc interface
 * as the stored entity. Each field lives in its own SnapshotValue holder. The copy constructor
 * reads the eight values through the original's getters and wraps each one. Getters fall back to
 * the DEFAULT_ constants, or to "0" for Flat, when a holder is missing or reports null. The id is
 * rebuilt from six fields on every call. The entity lifecycle methods return null, false or
 * nothing: there is no realm, type, caption, view or rights, save and remove do nothing, and it
 * reports itself as not persistent.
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
import com.cyteto.v20.figures.MonthlyAcc;
import com.cyteto.v20.gui.View;

import java.util.Date;

public class MonthlyAccSnapshot extends AbstractSnapshotEntity implements MonthlyAcc {

	/**
	 * Each holder is null until its setter runs, and null again after its setNull_ method. has()
	 * tests only for that null holder, while getNull_ also counts a holder whose isNull() is true.
	 */
	private SnapshotValue figureType;
	private SnapshotValue figureSource;
	private SnapshotValue documentType;
	private SnapshotValue documentId;
	private SnapshotValue flat;
	private SnapshotValue value;
	private SnapshotValue timestamp;
	private SnapshotValue date;

    public MonthlyAccSnapshot() {
    }

	/**
	 * Every setter creates a new holder, so afterwards has() is true for all eight names, even for
	 * fields that were null in the original. A snapshot original hands over its defaults for null
	 * fields, and these are stored as ordinary values.
	 */
	public MonthlyAccSnapshot( MonthlyAcc original ) {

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
		// Both a missing holder and a holder whose isNull() is true return the default. Only
		// getNull_FigureType tells an unset field apart from a stored default.
		if( getNull_FigureType() ) {
			return DEFAULT_FigureType;
		}
        return figureType.stringValue();
	}

    @Override
	public void setFigureType( String value ) {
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
		if( getNull_FigureSource() ) {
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
		if( getNull_DocumentType() ) {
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
		if( getNull_DocumentId() ) {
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
		// Flat alone falls back to the literal "0" rather than a DEFAULT_ constant. Because getId
		// reads getFlat, an unset flat contributes "0" to the id.
		if( getNull_Flat() ) {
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
		if( getNull_Value() ) {
			return DEFAULT_Value;
		}
        return value.stringValue();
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
		// Reads through dateTimeValue, while getDate uses dateValue, matching the accessors in
		// MonthlyAccImpl.
		if( getNull_Timestamp() ) {
			return DEFAULT_Timestamp;
		}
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
		if( getNull_Date() ) {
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
		// Goes through the getters, so unset fields enter the id as their defaults, for example
		// "0" for an unset flat. Any exception yields null.
		try {
            return EntityUtils.getId(
                    getFigureType(),
                    getFigureSource(),
                    getDocumentType(),
                    getDocumentId(),
                    getFlat(),
                    getDate()
            );
		} catch (Exception ex) {
			return null;
		}
	}

    /**
     * Ignored, because the id is always derived from the fields.
     */
    @Override
	public void setId( String value ) {
	}

    /**
     * Expects lower-camel-case names, unlike the capitalised keys in MonthlyAccFields. Returns
     * true exactly when the named holder is non-null, and false for unknown names. A null argument
     * throws NullPointerException.
     */
    @Override
	public boolean has( String field ) {
		if( field.equals( "figureType" ) ) {
			return figureType != null;
		}
		if( field.equals( "figureSource" ) ) {
			return figureSource != null;
		}
		if( field.equals( "documentType" ) ) {
			return documentType != null;
		}
		if( field.equals( "documentId" ) ) {
			return documentId != null;
		}
		if( field.equals( "flat" ) ) {
			return flat != null;
		}
		if( field.equals( "value" ) ) {
			return value != null;
		}
		if( field.equals( "timestamp" ) ) {
			return timestamp != null;
		}
		if( field.equals( "date" ) ) {
			return date != null;
		}
        return false;
	}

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
     * Removal is refused while update and read are allowed, so only the in-memory field values can
     * be changed.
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

    @Override
	public boolean equals( Entity entity ) {
        return false;
	}

    /**
     * Never reports itself as stored. Because save, remove and reload do nothing, edits made
     * through the setters stay inside this object.
     */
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
