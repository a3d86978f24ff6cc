package com.cyteto.v20.figures.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.DailyAcc;
import com.cyteto.v20.figures.FiguresCacheRealmType;

import java.util.Date;

/**
 * Persistent daily accumulation entity. All values live in the shared data support object and are
 * read and written through the field names.
 */
public class DailyAccImpl extends AbstractEntityImpl
    implements DailyAcc, DailyAccFields {


    public DailyAccImpl( EntityRealm realm, NamedDataSupport data ) {
        // The empty string is passed as the id argument; the real id is derived from the key
        // fields in getId.
        super( 
            realm,
            FiguresCacheRealmType.DAILY_ACC,
            data,
            "" );
    }

    public DailyAccImpl( EntityRealm realm, Document document ) {
        super(
            realm,
            FiguresCacheRealmType.DAILY_ACC,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
            "" );
    }

    public DailyAccImpl( EntityRealm realm ) {
        super(
            realm,
            FiguresCacheRealmType.DAILY_ACC,
            new SimpleNamedDataSupport(),
            "" );
    }

    /**
     * Uses the other entity's data object directly, so changes through either entity affect both.
     */
    public DailyAccImpl( EntityRealm realm, AbstractEntityImpl entity ) {

        super(
            realm,
            FiguresCacheRealmType.DAILY_ACC,
            entity.getData(),
            "" );
    }


    /** 
     * Returns the value of "FigureType".
     */
    public String getFigureType() {

        return data.stringValue( FIELD_FIGURE_TYPE );
    }



    /** 
     * Set the value of "FigureType".
     * @param value  the new value
     */
    public void setFigureType( String value ) {

        data.setValue( FIELD_FIGURE_TYPE, value );
    }



    /** 
     * True, if "FigureType" is NULL value
     */
    public boolean getNull_FigureType() {

        return data.getNull( FIELD_FIGURE_TYPE );
    }



    /** 
     * Indicates "FigureType" shall be NULL value
     */
    public void setNull_FigureType() {

        data.setNull( FIELD_FIGURE_TYPE );
    }



    /** 
     * Returns the value of "FigureSource".
     */
    public String getFigureSource() {

        return data.stringValue( FIELD_FIGURE_SOURCE );
    }



    /** 
     * Set the value of "FigureSource".
     * @param value  the new value
     */
    public void setFigureSource( String value ) {

        data.setValue( FIELD_FIGURE_SOURCE, value );
    }



    /** 
     * True, if "FigureSource" is NULL value
     */
    public boolean getNull_FigureSource() {

        return data.getNull( FIELD_FIGURE_SOURCE );
    }



    /** 
     * Indicates "FigureSource" shall be NULL value
     */
    public void setNull_FigureSource() {

        data.setNull( FIELD_FIGURE_SOURCE );
    }



    /** 
     * Returns the value of "DocumentType".
     */
    public String getDocumentType() {

        return data.stringValue( FIELD_DOCUMENT_TYPE );
    }



    /** 
     * Set the value of "DocumentType".
     * @param value  the new value
     */
    public void setDocumentType( String value ) {

        data.setValue( FIELD_DOCUMENT_TYPE, value );
    }



    /** 
     * True, if "DocumentType" is NULL value
     */
    public boolean getNull_DocumentType() {

        return data.getNull( FIELD_DOCUMENT_TYPE );
    }



    /** 
     * Indicates "DocumentType" shall be NULL value
     */
    public void setNull_DocumentType() {

        data.setNull( FIELD_DOCUMENT_TYPE );
    }



    /** 
     * Returns the value of "DocumentId".
     */
    public String getDocumentId() {

        return data.stringValue( FIELD_DOCUMENT_ID );
    }



    /** 
     * Set the value of "DocumentId".
     * @param value  the new value
     */
    public void setDocumentId( String value ) {

        data.setValue( FIELD_DOCUMENT_ID, value );
    }



    /** 
     * True, if "DocumentId" is NULL value
     */
    public boolean getNull_DocumentId() {

        return data.getNull( FIELD_DOCUMENT_ID );
    }



    /** 
     * Indicates "DocumentId" shall be NULL value
     */
    public void setNull_DocumentId() {

        data.setNull( FIELD_DOCUMENT_ID );
    }



    /** 
     * Returns the value of "Flat".
     */
    public String getFlat() {

        return data.stringValue( FIELD_FLAT );
    }



    /** 
     * Set the value of "Flat".
     * @param value  the new value
     */
    public void setFlat( String value ) {

        data.setValue( FIELD_FLAT, value );
    }



    /** 
     * True, if "Flat" is NULL value
     */
    public boolean getNull_Flat() {

        return data.getNull( FIELD_FLAT );
    }



    /** 
     * Indicates "Flat" shall be NULL value
     */
    public void setNull_Flat() {

        data.setNull( FIELD_FLAT );
    }



    /** 
     * Returns the value of "Value".
     */
    public String getValue() {

        return data.stringValue( FIELD_VALUE );
    }



    /** 
     * Set the value of "Value".
     * @param value  the new value
     */
    public void setValue( String value ) {

        data.setValue( FIELD_VALUE, value );
    }



    /** 
     * True, if "Value" is NULL value
     */
    public boolean getNull_Value() {

        return data.getNull( FIELD_VALUE );
    }



    /** 
     * Indicates "Value" shall be NULL value
     */
    public void setNull_Value() {

        data.setNull( FIELD_VALUE );
    }



    /** 
     * Returns the value of "Timestamp".
     */
    public java.util.Date getTimestamp() {

        return data.dateTimeValue( FIELD_TIMESTAMP );
    }



    /** 
     * Set the value of "Timestamp".
     * @param value  the new value
     */
    public void setTimestamp( java.util.Date value ) {

        data.setValue( FIELD_TIMESTAMP, value );
    }



    /** 
     * True, if "Timestamp" is NULL value
     */
    public boolean getNull_Timestamp() {

        return data.getNull( FIELD_TIMESTAMP );
    }



    /** 
     * Indicates "Timestamp" shall be NULL value
     */
    public void setNull_Timestamp() {

        data.setNull( FIELD_TIMESTAMP );
    }



    /** 
     * Returns the value of "Date".
     */
    public java.util.Date getDate() {

        return data.dateValue( FIELD_DATE );
    }



    /** 
     * Set the value of "Date".
     * @param value  the new value
     */
    public void setDate( java.util.Date value ) {

        data.setValue( FIELD_DATE, value );
    }



    /** 
     * True, if "Date" is NULL value
     */
    public boolean getNull_Date() {

        return data.getNull( FIELD_DATE );
    }



    /** 
     * Indicates "Date" shall be NULL value
     */
    public void setNull_Date() {

        data.setNull( FIELD_DATE );
    }



    /**
     * The id is composed from the key fields; Value and Timestamp are not part of it, so changing
     * them keeps the identity.
     */
    public String getId() {

        try {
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
            // Any failure in building the id, such as a missing key field, yields null instead of
            // an exception.
            return null;
        }
    }



    /**
     * Ignored, because the id is always derived from the key fields.
     */
    public void setId( String id ) {
        // not needed
    }


}
