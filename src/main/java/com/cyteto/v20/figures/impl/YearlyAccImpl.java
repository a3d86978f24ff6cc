/*
 * Implements YearlyAcc as an entity whose eight values live in the inherited named data store,
 * keyed by the YearlyAccFields constants. Each constructor passes the YEARLY_ACC realm type and an
 * empty string to AbstractEntityImpl. They differ only in where the data comes from: a given
 * NamedDataSupport, a Document, a fresh empty store, or another entity's data. Getters, setters
 * and null checks pass straight through to that store, and the id is computed from stored values
 * rather than held.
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
import com.cyteto.v20.figures.YearlyAcc;

import java.util.Date;

public class YearlyAccImpl extends AbstractEntityImpl implements YearlyAcc {

    
    /**
     * Uses the supplied data as is, so reads and writes go straight to it.
     */
    public YearlyAccImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, FiguresCacheRealmType.YEARLY_ACC, data, "" );
    }

    
    /**
     * The realm is cast to AbstractEntityRealm to build the document-backed data, so any other
     * EntityRealm implementation fails here with ClassCastException.
     */
    public YearlyAccImpl( EntityRealm realm, Document document ) {
        super( realm, FiguresCacheRealmType.YEARLY_ACC,
                new DocumentNamedDataSupport(
                        (AbstractEntityRealm) realm, document ), "" );
    }
    
    
    /**
     * Builds the record on a new, empty SimpleNamedDataSupport rather than on a document.
     */
    public YearlyAccImpl( EntityRealm realm ) {
        super( realm, FiguresCacheRealmType.YEARLY_ACC,
                new SimpleNamedDataSupport(), "" );
    }
    
    
    /**
     * Reuses whatever entity.getData() returns as its store and builds none of its own.
     */
    public YearlyAccImpl( EntityRealm realm,
            AbstractEntityImpl entity ) {
        super( realm, FiguresCacheRealmType.YEARLY_ACC,
                entity.getData(), "" );
    }



    @Override
    public String getFigureType() {
        // No default is substituted here: an unset field yields whatever the store's stringValue
        // returns, unlike the snapshot classes.
        return data.stringValue( YearlyAccFields.FIELD_FIGURE_TYPE );
    }

    @Override
    public void setFigureType( String value ) {
        data.setValue( YearlyAccFields.FIELD_FIGURE_TYPE, value );
    }

    @Override
    public boolean getNull_FigureType() {
        return data.getNull( YearlyAccFields.FIELD_FIGURE_TYPE );
    }

    @Override
    public void setNull_FigureType() {
        data.setNull( YearlyAccFields.FIELD_FIGURE_TYPE );
    }

    @Override
    public String getFigureSource() {
        return data.stringValue( YearlyAccFields.FIELD_FIGURE_SOURCE );
    }

    @Override
    public void setFigureSource( String value ) {
        data.setValue( YearlyAccFields.FIELD_FIGURE_SOURCE, value );
    }

    @Override
    public boolean getNull_FigureSource() {
        return data.getNull( YearlyAccFields.FIELD_FIGURE_SOURCE );
    }

    @Override
    public void setNull_FigureSource() {
        data.setNull( YearlyAccFields.FIELD_FIGURE_SOURCE );
    }

    @Override
    public String getDocumentType() {
        return data.stringValue( YearlyAccFields.FIELD_DOCUMENT_TYPE );
    }

    @Override
    public void setDocumentType( String value ) {
        data.setValue( YearlyAccFields.FIELD_DOCUMENT_TYPE, value );
    }

    @Override
    public boolean getNull_DocumentType() {
        return data.getNull( YearlyAccFields.FIELD_DOCUMENT_TYPE );
    }

    @Override
    public void setNull_DocumentType() {
        data.setNull( YearlyAccFields.FIELD_DOCUMENT_TYPE );
    }

    @Override
    public String getDocumentId() {
        return data.stringValue( YearlyAccFields.FIELD_DOCUMENT_ID );
    }

    @Override
    public void setDocumentId( String value ) {
        data.setValue( YearlyAccFields.FIELD_DOCUMENT_ID, value );
    }

    @Override
    public boolean getNull_DocumentId() {
        return data.getNull( YearlyAccFields.FIELD_DOCUMENT_ID );
    }

    @Override
    public void setNull_DocumentId() {
        data.setNull( YearlyAccFields.FIELD_DOCUMENT_ID );
    }

    @Override
    public String getFlat() {
        return data.stringValue( YearlyAccFields.FIELD_FLAT );
    }

    @Override
    public void setFlat( String value ) {
        data.setValue( YearlyAccFields.FIELD_FLAT, value );
    }

    @Override
    public boolean getNull_Flat() {
        return data.getNull( YearlyAccFields.FIELD_FLAT );
    }

    @Override
    public void setNull_Flat() {
        data.setNull( YearlyAccFields.FIELD_FLAT );
    }

    @Override
    public String getValue() {
        return data.stringValue( YearlyAccFields.FIELD_VALUE );
    }

    @Override
    public void setValue( String value ) {
        data.setValue( YearlyAccFields.FIELD_VALUE, value );
    }

    @Override
    public boolean getNull_Value() {
        return data.getNull( YearlyAccFields.FIELD_VALUE );
    }

    @Override
    public void setNull_Value() {
        data.setNull( YearlyAccFields.FIELD_VALUE );
    }

    @Override
    public Date getTimestamp() {
        // The timestamp is read with dateTimeValue and the date with dateValue, each under its
        // YearlyAccFields key.
        return data.dateTimeValue( YearlyAccFields.FIELD_TIMESTAMP );
    }

    @Override
    public void setTimestamp( Date value ) {
        data.setValue( YearlyAccFields.FIELD_TIMESTAMP, value );
    }

    @Override
    public boolean getNull_Timestamp() {
        return data.getNull( YearlyAccFields.FIELD_TIMESTAMP );
    }

    @Override
    public void setNull_Timestamp() {
        data.setNull( YearlyAccFields.FIELD_TIMESTAMP );
    }

    @Override
    public Date getDate() {
        return data.dateValue( YearlyAccFields.FIELD_DATE );
    }

    @Override
    public void setDate( Date value ) {
        data.setValue( YearlyAccFields.FIELD_DATE, value );
    }

    @Override
    public boolean getNull_Date() {
        return data.getNull( YearlyAccFields.FIELD_DATE );
    }

    @Override
    public void setNull_Date() {
        data.setNull( YearlyAccFields.FIELD_DATE );
    }

    
    @Override
    public String getId() {
        // This is the same six-part id as in the snapshots, with value and timestamp excluded,
        // built from the stored values. Any exception raised while reading the fields or building
        // the id yields null.
        try {
            return EntityUtils.getId( getFigureType(), getFigureSource(),
                    getDocumentType(), getDocumentId(), 
                    getFlat(), getDate() );
        } catch ( Exception ex ) {
            return null;
        }
    }
    
    
    
    /**
     * Ignored, because the id is always recomputed from the fields.
     */
    @Override
    public void setId( String value ) {
        // ignore
    }
}
