/*
 * Exposes a monthly figure record as an entity tagged with the MONTHLY_ACC realm type, keeping no
 * fields of its own. Each field is read and written through the inherited data store under a key
 * taken from MonthlyAccFields. Each constructor decides where that store comes from: one passed
 * in, a document wrapped in DocumentNamedDataSupport, a new SimpleNamedDataSupport, or the store
 * another entity returns. String fields are read with stringValue, Timestamp with dateTimeValue
 * and Date with dateValue. Each field also has a null test and a null setter. The id is never
 * stored; getId recomputes it from six fields on every call, and setId ignores its argument.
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
import com.cyteto.v20.figures.MonthlyAcc;

import java.util.Date;

public class MonthlyAccImpl extends AbstractEntityImpl implements MonthlyAcc {

    /**
     * Uses the supplied store as it is, tagged with the MONTHLY_ACC realm type.
     */
    public MonthlyAccImpl( EntityRealm realm, NamedDataSupport data ) {

        super( realm, FiguresCacheRealmType.MONTHLY_ACC, data, "" );

    }

    public MonthlyAccImpl( EntityRealm realm, Document document ) {

        // The realm is cast to AbstractEntityRealm for the document wrapper, so a realm of any
        // other class throws ClassCastException here.
        super( realm,
               FiguresCacheRealmType.MONTHLY_ACC,
               new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
               "" );

    }

    public MonthlyAccImpl( EntityRealm realm ) {

        // Starts from a new SimpleNamedDataSupport rather than a document-backed store.
        super( realm, FiguresCacheRealmType.MONTHLY_ACC, new SimpleNamedDataSupport(), "" );

    }

    public MonthlyAccImpl( EntityRealm realm, AbstractEntityImpl entity ) {

        // Builds over whatever store entity.getData() returns; no field values are copied one by
        // one here.
        super( realm, FiguresCacheRealmType.MONTHLY_ACC, entity.getData(), "" );

    }

    @Override
    public String getFigureType() {
        // Every accessor takes its key from MonthlyAccFields, so changing a constant there changes
        // the stored key that each of that field's four methods uses.
        return data.stringValue( MonthlyAccFields.FIELD_FIGURE_TYPE );
    }

    @Override
    public void setFigureType( String value ) {
        data.setValue( MonthlyAccFields.FIELD_FIGURE_TYPE, value );
    }

    @Override
    public boolean getNull_FigureType() {
        return data.getNull( MonthlyAccFields.FIELD_FIGURE_TYPE );
    }

    @Override
    public void setNull_FigureType() {
        data.setNull( MonthlyAccFields.FIELD_FIGURE_TYPE );
    }

    @Override
    public String getFigureSource() {
        return data.stringValue( MonthlyAccFields.FIELD_FIGURE_SOURCE );
    }

    @Override
    public void setFigureSource( String value ) {
        data.setValue( MonthlyAccFields.FIELD_FIGURE_SOURCE, value );
    }

    @Override
    public boolean getNull_FigureSource() {
        return data.getNull( MonthlyAccFields.FIELD_FIGURE_SOURCE );
    }

    @Override
    public void setNull_FigureSource() {
        data.setNull( MonthlyAccFields.FIELD_FIGURE_SOURCE );
    }

    @Override
    public String getDocumentType() {
        return data.stringValue( MonthlyAccFields.FIELD_DOCUMENT_TYPE );
    }

    @Override
    public void setDocumentType( String value ) {
        data.setValue( MonthlyAccFields.FIELD_DOCUMENT_TYPE, value );
    }

    @Override
    public boolean getNull_DocumentType() {
        return data.getNull( MonthlyAccFields.FIELD_DOCUMENT_TYPE );
    }

    @Override
    public void setNull_DocumentType() {
        data.setNull( MonthlyAccFields.FIELD_DOCUMENT_TYPE );
    }

    @Override
    public String getDocumentId() {
        return data.stringValue( MonthlyAccFields.FIELD_DOCUMENT_ID );
    }

    @Override
    public void setDocumentId( String value ) {
        data.setValue( MonthlyAccFields.FIELD_DOCUMENT_ID, value );
    }

    @Override
    public boolean getNull_DocumentId() {
        return data.getNull( MonthlyAccFields.FIELD_DOCUMENT_ID );
    }

    @Override
    public void setNull_DocumentId() {
        data.setNull( MonthlyAccFields.FIELD_DOCUMENT_ID );
    }

    @Override
    public String getFlat() {
        return data.stringValue( MonthlyAccFields.FIELD_FLAT );
    }

    @Override
    public void setFlat( String value ) {
        data.setValue( MonthlyAccFields.FIELD_FLAT, value );
    }

    @Override
    public boolean getNull_Flat() {
        return data.getNull( MonthlyAccFields.FIELD_FLAT );
    }

    @Override
    public void setNull_Flat() {
        data.setNull( MonthlyAccFields.FIELD_FLAT );
    }

    @Override
    public String getValue() {
        return data.stringValue( MonthlyAccFields.FIELD_VALUE );
    }

    @Override
    public void setValue( String value ) {
        data.setValue( MonthlyAccFields.FIELD_VALUE, value );
    }

    @Override
    public boolean getNull_Value() {
        return data.getNull( MonthlyAccFields.FIELD_VALUE );
    }

    @Override
    public void setNull_Value() {
        data.setNull( MonthlyAccFields.FIELD_VALUE );
    }

    @Override
    public Date getTimestamp() {
        // Timestamp is read with dateTimeValue, while Date below uses dateValue, so the two Date
        // fields go through different store accessors.
        return data.dateTimeValue( MonthlyAccFields.FIELD_TIMESTAMP );
    }

    @Override
    public void setTimestamp( Date value ) {
        data.setValue( MonthlyAccFields.FIELD_TIMESTAMP, value );
    }

    @Override
    public boolean getNull_Timestamp() {
        return data.getNull( MonthlyAccFields.FIELD_TIMESTAMP );
    }

    @Override
    public void setNull_Timestamp() {
        data.setNull( MonthlyAccFields.FIELD_TIMESTAMP );
    }

    @Override
    public Date getDate() {
        return data.dateValue( MonthlyAccFields.FIELD_DATE );
    }

    @Override
    public void setDate( Date value ) {
        data.setValue( MonthlyAccFields.FIELD_DATE, value );
    }

    @Override
    public boolean getNull_Date() {
        return data.getNull( MonthlyAccFields.FIELD_DATE );
    }

    @Override
    public void setNull_Date() {
        data.setNull( MonthlyAccFields.FIELD_DATE );
    }

    @Override
    public String getId() {
        try {
            // Builds the id from figure type, figure source, document type, document id, flat and
            // date, in that order. Value and Timestamp play no part, so two records that differ
            // only in those fields share an id. Any exception from the getters or from
            // EntityUtils.getId yields null instead of propagating.
            return EntityUtils.getId( getFigureType(),
                                      getFigureSource(),
                                      getDocumentType(),
                                      getDocumentId(),
                                      getFlat(),
                                      getDate() );
        } catch( Exception ex ) {
            return null;
        }
    }

    /**
     * Does nothing. The id is derived in getId, so any value passed here is discarded.
     */
    @Override
    public void setId( String value ) {
    }

}
