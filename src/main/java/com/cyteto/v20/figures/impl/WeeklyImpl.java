/*
 * Exposes a Weekly record as an entity over the inherited data object, a NamedDataSupport keyed by
 * the names in WeeklyFields. Each accessor is a single call on data, so stored values and null
 * handling come from that store. It mirrors WeeklyAccImpl field for field and differs only in the
 * WEEKLY realm type it passes to the superclass. Constructors choose the store, and getId derives
 * the key from five fields plus the date.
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
import com.cyteto.v20.figures.Weekly;

import java.util.Date;

public class WeeklyImpl extends AbstractEntityImpl implements Weekly, WeeklyFields {

    public WeeklyImpl( EntityRealm realm, NamedDataSupport data ) {
        // All four constructors pass the WEEKLY realm type and an empty string to the superclass;
        // the realm type is the only constructor argument that differs from WeeklyAccImpl.
        super( realm, FiguresCacheRealmType.WEEKLY, data, "" );
    }

    public WeeklyImpl( EntityRealm realm, Document document ) {
        // Casting the realm to AbstractEntityRealm means any other EntityRealm class throws
        // ClassCastException before the document is wrapped.
        super( realm, FiguresCacheRealmType.WEEKLY,
                new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "" );
    }

    public WeeklyImpl( EntityRealm realm ) {
        // A new SimpleNamedDataSupport means no values are carried in.
        super( realm, FiguresCacheRealmType.WEEKLY, new SimpleNamedDataSupport(), "" );
    }

    public WeeklyImpl(EntityRealm realm, AbstractEntityImpl entity ) {
        // Reuses entity.getData() as this entity's data with no copying here, relabelled as WEEKLY
        // regardless of the source entity's type.
        super(realm, FiguresCacheRealmType.WEEKLY, entity.getData(), "" );
    }


    @Override
    public String getFigureType() {
        // Values pass through untouched; unlike the snapshots, this class has no DEFAULT_ fallback
        // of its own.
        return data.stringValue( FIELD_FIGURE_TYPE );
    }

    @Override
    public void setFigureType( String value ) {
        data.setValue( FIELD_FIGURE_TYPE, value );
    }

    @Override
    public boolean getNull_FigureType() {
        return data.getNull( FIELD_FIGURE_TYPE );
    }

    @Override
    public void setNull_FigureType() {
        data.setNull( FIELD_FIGURE_TYPE );
    }

    @Override
    public String getFigureSource() {
        return data.stringValue( FIELD_FIGURE_SOURCE );
    }

    @Override
    public void setFigureSource( String value ) {
        data.setValue( FIELD_FIGURE_SOURCE, value );
    }

    @Override
    public boolean getNull_FigureSource() {
        return data.getNull( FIELD_FIGURE_SOURCE );
    }

    @Override
    public void setNull_FigureSource() {
        data.setNull( FIELD_FIGURE_SOURCE );
    }

    @Override
    public String getDocumentType() {
        return data.stringValue( FIELD_DOCUMENT_TYPE );
    }

    @Override
    public void setDocumentType( String value ) {
        data.setValue( FIELD_DOCUMENT_TYPE, value );
    }

    @Override
    public boolean getNull_DocumentType() {
        return data.getNull( FIELD_DOCUMENT_TYPE );
    }

    @Override
    public void setNull_DocumentType() {
        data.setNull( FIELD_DOCUMENT_TYPE );
    }

    @Override
    public String getDocumentId() {
        return data.stringValue( FIELD_DOCUMENT_ID );
    }

    @Override
    public void setDocumentId( String value ) {
        data.setValue( FIELD_DOCUMENT_ID, value );
    }

    @Override
    public boolean getNull_DocumentId() {
        return data.getNull( FIELD_DOCUMENT_ID );
    }

    @Override
    public void setNull_DocumentId() {
        data.setNull( FIELD_DOCUMENT_ID );
    }

    @Override
    public String getFlat() {
        return data.stringValue( FIELD_FLAT );
    }

    @Override
    public void setFlat( String value ) {
        data.setValue( FIELD_FLAT, value );
    }

    @Override
    public boolean getNull_Flat() {
        return data.getNull( FIELD_FLAT );
    }

    @Override
    public void setNull_Flat() {
        data.setNull( FIELD_FLAT );
    }

    @Override
    public String getValue() {
        return data.stringValue( FIELD_VALUE );
    }

    @Override
    public void setValue( String value ) {
        data.setValue( FIELD_VALUE, value );
    }

    @Override
    public boolean getNull_Value() {
        return data.getNull( FIELD_VALUE );
    }

    @Override
    public void setNull_Value() {
        data.setNull( FIELD_VALUE );
    }

    @Override
    public Date getTimestamp() {
        // Timestamp uses dateTimeValue and Date below uses dateValue; both are stored with
        // setValue and a Date.
        return data.dateTimeValue( FIELD_TIMESTAMP );
    }

    @Override
    public void setTimestamp( Date value ) {
        data.setValue( FIELD_TIMESTAMP, value );
    }

    @Override
    public boolean getNull_Timestamp() {
        return data.getNull( FIELD_TIMESTAMP );
    }

    @Override
    public void setNull_Timestamp() {
        data.setNull( FIELD_TIMESTAMP );
    }

    @Override
    public Date getDate() {
        // Date joins the key in getId, while timestamp does not.
        return data.dateValue( FIELD_DATE );
    }

    @Override
    public void setDate( Date value ) {
        data.setValue( FIELD_DATE, value );
    }

    @Override
    public boolean getNull_Date() {
        return data.getNull( FIELD_DATE );
    }

    @Override
    public void setNull_Date() {
        data.setNull( FIELD_DATE );
    }

    @Override
    public String getId() {
        try {
            // Key order is figure type, source, document type, document id, flat, date. Value and
            // timestamp are outside it, so updating them keeps the id, and any exception thrown
            // while building it gives null.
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
     * No-op, since the id is never stored but recomputed in getId.
     */
    @Override
    public void setId( String value ) {

    }


}
