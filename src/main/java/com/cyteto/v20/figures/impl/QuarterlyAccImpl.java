/*
 * Exposes a quarterly accumulated figure record whose eight fields live in a named data store,
 * each getter and setter mapping to one QuarterlyAccFields key. Every constructor passes the
 * realm, the QUARTERLY_ACC realm type, a data store and an empty string up to the base class, and
 * they vary only in how the store is obtained. Null state is tracked per key by the store through
 * the getNull_ and setNull_ pairs. getId recomputes the ID on every call from FigureType,
 * FigureSource, DocumentType, DocumentId, Flat and Date, so Value and Timestamp can change without
 * affecting it.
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
import com.cyteto.v20.figures.QuarterlyAcc;

import java.util.Date;

public class QuarterlyAccImpl
  extends
    AbstractEntityImpl
  implements
    QuarterlyAcc
{

  /**
   * Uses a data store the caller has already built.
   */
  public QuarterlyAccImpl( EntityRealm realm, NamedDataSupport data )
  {
    super( realm, FiguresCacheRealmType.QUARTERLY_ACC, data, "" );
  }

  /**
   * The realm is cast to AbstractEntityRealm for the document wrapper, so passing any other
   * EntityRealm throws ClassCastException.
   */
  public QuarterlyAccImpl( EntityRealm realm, Document document )
  {
    super(
        realm,
        FiguresCacheRealmType.QUARTERLY_ACC,
        new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
        "" );
  }

  /**
   * Builds a new SimpleNamedDataSupport rather than wrapping a document.
   */
  public QuarterlyAccImpl( EntityRealm realm )
  {
    super(
        realm,
        FiguresCacheRealmType.QUARTERLY_ACC,
        new SimpleNamedDataSupport(),
        "" );
  }

  /**
   * Takes whatever data store the other entity's getData returns, so data loaded under another
   * realm type can be read through the QUARTERLY_ACC accessors.
   */
  public QuarterlyAccImpl( EntityRealm realm, AbstractEntityImpl entity )
  {
    super( realm, FiguresCacheRealmType.QUARTERLY_ACC, entity.getData(), "" );
  }

  @Override
  public String getFigureType()
  {
    return data.stringValue( QuarterlyAccFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public void setFigureType( String figureType )
  {
    data.setValue( QuarterlyAccFields.FIELD_FIGURE_TYPE, figureType );
  }

  @Override
  public boolean getNull_FigureType()
  {
    // The store answers the null check per key; setValue and setNull below act on the same key, so
    // a later setValue replaces a null set here.
    return data.getNull( QuarterlyAccFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public void setNull_FigureType()
  {
    data.setNull( QuarterlyAccFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public String getFigureSource()
  {
    return data.stringValue( QuarterlyAccFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public void setFigureSource( String figureSource )
  {
    data.setValue( QuarterlyAccFields.FIELD_FIGURE_SOURCE, figureSource );
  }

  @Override
  public boolean getNull_FigureSource()
  {
    return data.getNull( QuarterlyAccFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public void setNull_FigureSource()
  {
    data.setNull( QuarterlyAccFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public String getDocumentType()
  {
    return data.stringValue( QuarterlyAccFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public void setDocumentType( String documentType )
  {
    data.setValue( QuarterlyAccFields.FIELD_DOCUMENT_TYPE, documentType );
  }

  @Override
  public boolean getNull_DocumentType()
  {
    return data.getNull( QuarterlyAccFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public void setNull_DocumentType()
  {
    data.setNull( QuarterlyAccFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public String getDocumentId()
  {
    return data.stringValue( QuarterlyAccFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public void setDocumentId( String documentId )
  {
    data.setValue( QuarterlyAccFields.FIELD_DOCUMENT_ID, documentId );
  }

  @Override
  public boolean getNull_DocumentId()
  {
    return data.getNull( QuarterlyAccFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public void setNull_DocumentId()
  {
    data.setNull( QuarterlyAccFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public String getFlat()
  {
    return data.stringValue( QuarterlyAccFields.FIELD_FLAT );
  }

  @Override
  public void setFlat( String flat )
  {
    data.setValue( QuarterlyAccFields.FIELD_FLAT, flat );
  }

  @Override
  public boolean getNull_Flat()
  {
    return data.getNull( QuarterlyAccFields.FIELD_FLAT );
  }

  @Override
  public void setNull_Flat()
  {
    data.setNull( QuarterlyAccFields.FIELD_FLAT );
  }

  @Override
  public String getValue()
  {
    return data.stringValue( QuarterlyAccFields.FIELD_VALUE );
  }

  @Override
  public void setValue( String value )
  {
    data.setValue( QuarterlyAccFields.FIELD_VALUE, value );
  }

  @Override
  public boolean getNull_Value()
  {
    return data.getNull( QuarterlyAccFields.FIELD_VALUE );
  }

  @Override
  public void setNull_Value()
  {
    data.setNull( QuarterlyAccFields.FIELD_VALUE );
  }

  @Override
  public Date getTimestamp()
  {
    // Timestamp is read with dateTimeValue while getDate uses dateValue; keep these accessors in
    // step with the Monthly classes, which read the same keys the same way.
    return data.dateTimeValue( QuarterlyAccFields.FIELD_TIMESTAMP );
  }

  @Override
  public void setTimestamp( Date timestamp )
  {
    data.setValue( QuarterlyAccFields.FIELD_TIMESTAMP, timestamp );
  }

  @Override
  public boolean getNull_Timestamp()
  {
    return data.getNull( QuarterlyAccFields.FIELD_TIMESTAMP );
  }

  @Override
  public void setNull_Timestamp()
  {
    data.setNull( QuarterlyAccFields.FIELD_TIMESTAMP );
  }

  @Override
  public Date getDate()
  {
    // Only this Date, not Timestamp, is part of the ID.
    return data.dateValue( QuarterlyAccFields.FIELD_DATE );
  }

  @Override
  public void setDate( Date date )
  {
    data.setValue( QuarterlyAccFields.FIELD_DATE, date );
  }

  @Override
  public boolean getNull_Date()
  {
    return data.getNull( QuarterlyAccFields.FIELD_DATE );
  }

  @Override
  public void setNull_Date()
  {
    data.setNull( QuarterlyAccFields.FIELD_DATE );
  }

  @Override
  public String getId()
  {
    try
    {
      // The six parts and their order match MonthlyImpl and MonthlySnapshot; a monthly and a
      // quarterly record with equal values in these six fields therefore pass identical arguments
      // to EntityUtils.getId.
      return EntityUtils.getId(
          getFigureType(),
          getFigureSource(),
          getDocumentType(),
          getDocumentId(),
          getFlat(),
          getDate() );
    }
    catch ( Exception ex )
    {
      // A failure while reading fields or building the ID is swallowed and reported as a null ID.
      return null;
    }
  }

  /**
   * Discards the argument; the ID can only change through the six fields that getId reads.
   */
  @Override
  public void setId( String id )
  {
    // ID is calculated
  }

}
