/*
 * Represents one record of the YEARLY realm type, with eight fields (FigureType, FigureSource,
 * DocumentType, DocumentId, Flat, Value, Timestamp, Date) read and written by string key through
 * the inherited data object. The four constructors differ only in where that data object comes
 * from: one passed in, one wrapping a Document, a new SimpleNamedDataSupport, or the one another
 * entity returns from getData. The id is not stored; getId derives it from six of the fields on
 * each call, and setId does nothing.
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
import com.cyteto.v20.figures.Yearly;

import java.util.Date;

public class YearlyImpl extends AbstractEntityImpl implements Yearly {

	

    
    
    public YearlyImpl( EntityRealm realm, NamedDataSupport data ) {
        super( realm, FiguresCacheRealmType.YEARLY, data, "" );
    }
    
    
    
    public YearlyImpl( EntityRealm realm, Document document ) {
        // The realm must be an AbstractEntityRealm; any other realm makes this cast throw
        // ClassCastException before the object is built.
        super( realm, FiguresCacheRealmType.YEARLY, 
                new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "" );
    }
    
    

    public YearlyImpl( EntityRealm realm ) {
        // Starts from a new SimpleNamedDataSupport, so this record is not tied to any document
        // until its data is filled in and saved elsewhere.
        super( realm, FiguresCacheRealmType.YEARLY, new SimpleNamedDataSupport(), "" );
    }
    
    
    
    public YearlyImpl( EntityRealm realm, AbstractEntityImpl entity ) {
        // Takes its data object from the given entity's getData; a null entity throws
        // NullPointerException here.
        super( realm, FiguresCacheRealmType.YEARLY, 
                entity.getData(), "" );
    }

    
    
    @Override
    public String getFigureType() {
        // Every field is kept under its capitalized key name, and the same key is used by the
        // getter, setter, getNull_ and setNull_ methods of that field.
        return data.stringValue( "FigureType" );                
    }

    
    
    @Override
    public void setFigureType( String value ) {
        data.setValue( "FigureType", value );
    }
    
    
    
    @Override
    public boolean getNull_FigureType() {
        return data.getNull( "FigureType" );
    }

    
    
    @Override
    public void setNull_FigureType() {
        data.setNull( "FigureType" );
    }
    
    

    @Override
    public String getFigureSource() {
        return data.stringValue( "FigureSource" );                
    }

    
    
    @Override
    public void setFigureSource( String value ) {
        data.setValue( "FigureSource", value );
    }
    
    
    
    @Override
    public boolean getNull_FigureSource() {
        return data.getNull( "FigureSource" );
    }

    
    
    @Override
    public void setNull_FigureSource() {
        data.setNull( "FigureSource" );
    }
    
    

    @Override
    public String getDocumentType() {
        return data.stringValue( "DocumentType" );                
    }

    
    
    @Override
    public void setDocumentType( String value ) {
        data.setValue( "DocumentType", value );
    }
    
    
    
    @Override
    public boolean getNull_DocumentType() {
        return data.getNull( "DocumentType" );
    }

    
    
    @Override
    public void setNull_DocumentType() {
        data.setNull( "DocumentType" );
    }
    
    

    @Override
    public String getDocumentId() {
        return data.stringValue( "DocumentId" );                
    }

    
    
    @Override
    public void setDocumentId( String value ) {
        data.setValue( "DocumentId", value );
    }
    
    
    
    @Override
    public boolean getNull_DocumentId() {
        return data.getNull( "DocumentId" );
    }

    
    
    @Override
    public void setNull_DocumentId() {
        data.setNull( "DocumentId" );
    }
    
    

    @Override
    public String getFlat() {
        return data.stringValue( "Flat" );                
    }

    
    
    @Override
    public void setFlat( String value ) {
        data.setValue( "Flat", value );
    }
    
    
    
    @Override
    public boolean getNull_Flat() {
        return data.getNull( "Flat" );
    }

    
    
    @Override
    public void setNull_Flat() {
        data.setNull( "Flat" );
    }
    
    

    @Override
    public String getValue() {
        return data.stringValue( "Value" );                
    }

    
    
    @Override
    public void setValue( String value ) {
        data.setValue( "Value", value );
    }
    
    
    
    @Override
    public boolean getNull_Value() {
        return data.getNull( "Value" );
    }

    
    
    @Override
    public void setNull_Value() {
        data.setNull( "Value" );
    }
    
    

    @Override
    public Date getTimestamp() {
        // Timestamp is read with dateTimeValue, while Date below is read with dateValue, although
        // both are written with the same setValue call.
        return data.dateTimeValue( "Timestamp" );                
    }

    
    
    @Override
    public void setTimestamp( Date value ) {
        data.setValue( "Timestamp", value );
    }
    
    
    
    @Override
    public boolean getNull_Timestamp() {
        return data.getNull( "Timestamp" );
    }

    
    
    @Override
    public void setNull_Timestamp() {
        data.setNull( "Timestamp" );
    }
    
    

    @Override
    public Date getDate() {
        return data.dateValue( "Date" );                
    }

    
    
    @Override
    public void setDate( Date value ) {
        data.setValue( "Date", value );
    }
    
    
    
    @Override
    public boolean getNull_Date() {
        return data.getNull( "Date" );
    }

    
    
    @Override
    public void setNull_Date() {
        data.setNull( "Date" );
    }
    
    

    @Override
    public String getId() {
        try {
            // The id covers FigureType, FigureSource, DocumentType, DocumentId, Flat and Date, but
            // not Value or Timestamp, so two records differing only in Value or Timestamp give the
            // same id.
            return EntityUtils.getId( getFigureType(), getFigureSource(), getDocumentType(), getDocumentId(), getFlat(), getDate() );
        }
        catch ( Exception ex ) {
            // Any exception raised while reading the fields or building the id is swallowed, so
            // callers must handle a null id.
            return null;
        }
    }
    
    
    
    /**
     * The argument is ignored because the id is always derived from the fields; to change the id,
     * change those fields.
     */
    @Override
    public void setId( String value ) {
    }
    
}
