/*
 * Exposes a WeeklyAcc record as an entity whose eight fields are read and written through the
 * inherited data object, a NamedDataSupport keyed by the names in WeeklyAccFields. Each accessor
 * is one call on data, so null handling and any defaults come from that store, not from this
 * class. The constructors differ only in where data comes from: supplied directly, wrapped around
 * a Document, freshly empty, or taken from another entity. getId combines the key fields with the
 * date.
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
import com.cyteto.v20.figures.WeeklyAcc;

import java.util.Date;

public class WeeklyAccImpl extends AbstractEntityImpl implements WeeklyAcc, WeeklyAccFields {

    public WeeklyAccImpl( EntityRealm realm, NamedDataSupport data ) {
        // Every constructor tags the entity with the WEEKLY_ACC realm type and passes an empty
        // string as the last superclass argument.
        super( realm, FiguresCacheRealmType.WEEKLY_ACC, data, "" );
    }

    public WeeklyAccImpl( EntityRealm realm, Document document ) {
        // The realm is cast to AbstractEntityRealm for DocumentNamedDataSupport, so a realm of any
        // other EntityRealm class fails here with ClassCastException.
        super( realm, FiguresCacheRealmType.WEEKLY_ACC,
                new DocumentNamedDataSupport( (AbstractEntityRealm)realm, document ), "" );
    }

    public WeeklyAccImpl( EntityRealm realm ) {
        super( realm, FiguresCacheRealmType.WEEKLY_ACC, new SimpleNamedDataSupport(), "" );
    }

    public WeeklyAccImpl(EntityRealm realm, AbstractEntityImpl entity ) {
        // Hands entity.getData() straight to the superclass with no field copying here, and labels
        // it WEEKLY_ACC whatever type the source entity had.
        super(realm, FiguresCacheRealmType.WEEKLY_ACC, entity.getData(), "" );
    }


    @Override
    public String getFigureType() {
        // No DEFAULT_ substitution happens here, unlike in WeeklyAccSnapshot; an empty field
        // yields whatever data.stringValue returns for it.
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
        // Timestamp is read with dateTimeValue, whereas Date below uses dateValue, although both
        // are written through setValue with a Date.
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
            // timestamp are left out, so rewriting them keeps the id. Any exception from the
            // helper gives a null id.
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
     * Ignored, since getId always recomputes the id from the current key fields.
     */
    @Override
    public void setId( String value ) {

    }


}
