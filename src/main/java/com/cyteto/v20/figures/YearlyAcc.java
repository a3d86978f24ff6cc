/*
 * Declares the same properties as Yearly, but as its own type, so neither interface can be used
 * where the other is expected. It is an Entity and a cached periodic result carrying figure type,
 * source, document type and id, a flat flag, a string value, a timestamp and a date. Each property
 * has a getter, a setter and a getNull_/setNull_ pair.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.figures.cache.CachedPeriodicResult;
import com.cyteto.v20.figures.cache.CachedResult;

import java.util.Date;

public interface YearlyAcc extends Entity, CachedResult, CachedPeriodicResult {
    
    static final String DEFAULT_FigureType = null;
    static final String DEFAULT_FigureSource = null;
    static final String DEFAULT_DocumentType = null;
    static final String DEFAULT_DocumentId = null;
    /**
     * Flat defaults to the string "0"; every other default in this interface is null.
     */
    static final String DEFAULT_Flat = "0";
    static final String DEFAULT_Value = null;
    static final Date DEFAULT_Timestamp = null;
    static final Date DEFAULT_Date = null;
    

    String getFigureType();
    
    void setFigureType( String FigureType );
    
    boolean getNull_FigureType();
    
    void setNull_FigureType();
    
    String getFigureSource();
    
    void setFigureSource( String FigureSource );
    
    boolean getNull_FigureSource();
    
    void setNull_FigureSource();
    
    String getDocumentType();
    
    void setDocumentType( String DocumentType );
    
    boolean getNull_DocumentType();
    
    void setNull_DocumentType();
    
    String getDocumentId();
    
    void setDocumentId( String DocumentId );
    
    boolean getNull_DocumentId();
    
    void setNull_DocumentId();
    
    String getFlat();
    
    void setFlat( String Flat );
    
    boolean getNull_Flat();
    
    void setNull_Flat();
    
    /**
     * Value, timestamp and date are overrides, so their types must stay aligned with the inherited
     * interfaces.
     */
    @Override
    String getValue();
    
    @Override
    void setValue( String Value );
    
    boolean getNull_Value();
    
    void setNull_Value();
    
    @Override
    Date getTimestamp();
    
    @Override
    void setTimestamp( Date Timestamp );
    
    boolean getNull_Timestamp();
    
    void setNull_Timestamp();
    
    @Override
    Date getDate();
    
    @Override
    void setDate( Date Date );
    
    boolean getNull_Date();
    
    void setNull_Date();
    
}
