/*
 * Declares a cache entity for per-day figure values with eight columns: FigureType, FigureSource,
 * DocumentType, DocumentId, Flat, Value, Timestamp and Date. Each column has a getter, a setter, a
 * getNull_ test and a setNull_ setter, plus a DEFAULT_ constant. Flat defaults to "0" and every
 * other column defaults to null. Both Flat and Value are held as strings, while Timestamp and Date
 * are java.util.Date.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.figures.cache.CachedPeriodicResult;
import com.cyteto.v20.figures.cache.CachedResult;

public interface Daily extends Entity, CachedResult, CachedPeriodicResult {

    public final static String DEFAULT_FigureType=
                          null;
    public final static String DEFAULT_FigureSource=
                          null;
    public final static String DEFAULT_DocumentType=
                          null;
    public final static String DEFAULT_DocumentId=
                          null;
    /**
     * The flat flag is stored as text, not a boolean, and its default is the string "0".
     */
    public final static String DEFAULT_Flat=
                          "0";
    public final static String DEFAULT_Value=
                          null;
    public final static java.util.Date DEFAULT_Timestamp=
                          null;
    public final static java.util.Date DEFAULT_Date=
                          null;


    public String getFigureType();

    public void setFigureType( String FigureType );

    /**
     * Each column's null state is read and set through its own getNull_/setNull_ pair, apart from
     * the typed getter and setter.
     */
    public boolean getNull_FigureType();

    public void setNull_FigureType();


    public String getFigureSource();

    public void setFigureSource( String FigureSource );

    public boolean getNull_FigureSource();

    public void setNull_FigureSource();


    public String getDocumentType();

    public void setDocumentType( String DocumentType );

    public boolean getNull_DocumentType();

    public void setNull_DocumentType();


    public String getDocumentId();

    public void setDocumentId( String DocumentId );

    public boolean getNull_DocumentId();

    public void setNull_DocumentId();


    public String getFlat();

    public void setFlat( String Flat );

    public boolean getNull_Flat();

    public void setNull_Flat();


    /**
     * The figure value is a String here; any conversion to a number is left to the caller.
     */
    public String getValue();

    public void setValue( String Value );

    public boolean getNull_Value();

    public void setNull_Value();


    /**
     * Timestamp and Date are both java.util.Date columns with null defaults.
     */
    public java.util.Date getTimestamp();

    public void setTimestamp( java.util.Date Timestamp );

    public boolean getNull_Timestamp();

    public void setNull_Timestamp();


    public java.util.Date getDate();

    public void setDate( java.util.Date Date );

    public boolean getNull_Date();

    public void setNull_Date();

}
