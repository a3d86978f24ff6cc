/*
 * Backs a monthly figure record with a named data store, so each getter and setter reads or writes
 * one MonthlyFields key rather than a Java field. All four constructors hand the base class the
 * realm, the MONTHLY realm type, a data store and an empty string. They differ only in where that
 * data store comes from. The ID is never stored: getId derives it on each call from six of the
 * eight fields, leaving out Value and Timestamp, so changing any of those six changes the result.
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
import com.cyteto.v20.figures.Monthly;

import java.util.Date;

public class MonthlyImpl
  extends
    AbstractEntityImpl
  implements
    Monthly
{

  /**
   * Wraps a data store the caller has already built.
   */
  public MonthlyImpl( EntityRealm realm, NamedDataSupport data )
  {
    super( realm, FiguresCacheRealmType.MONTHLY, data, "" );
  }

  /**
   * The cast means the realm passed here must be an AbstractEntityRealm, otherwise a
   * ClassCastException is thrown before the base constructor runs.
   */
  public MonthlyImpl( EntityRealm realm, Document document )
  {
    super(
        realm,
        FiguresCacheRealmType.MONTHLY,
        new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
        "" );
  }

  /**
   * Builds a new SimpleNamedDataSupport instead of wrapping a document.
   */
  public MonthlyImpl( EntityRealm realm )
  {
    super(
        realm,
        FiguresCacheRealmType.MONTHLY,
        new SimpleNamedDataSupport(),
        "" );
  }

  /**
   * Reuses whatever data store the other entity's getData returns, giving that data a MONTHLY view
   * through this class's accessors.
   */
  public MonthlyImpl( EntityRealm realm, AbstractEntityImpl entity )
  {
    super( realm, FiguresCacheRealmType.MONTHLY, entity.getData(), "" );
  }

  @Override
  public String getFigureType()
  {
    return data.stringValue( MonthlyFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public void setFigureType( String figureType )
  {
    data.setValue( MonthlyFields.FIELD_FIGURE_TYPE, figureType );
  }

  @Override
  public boolean getNull_FigureType()
  {
    // Asks the store whether the key holds null; each field below follows the same get, set,
    // null-check and clear pattern against its own key.
    return data.getNull( MonthlyFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public void setNull_FigureType()
  {
    data.setNull( MonthlyFields.FIELD_FIGURE_TYPE );
  }

  @Override
  public String getFigureSource()
  {
    return data.stringValue( MonthlyFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public void setFigureSource( String figureSource )
  {
    data.setValue( MonthlyFields.FIELD_FIGURE_SOURCE, figureSource );
  }

  @Override
  public boolean getNull_FigureSource()
  {
    return data.getNull( MonthlyFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public void setNull_FigureSource()
  {
    data.setNull( MonthlyFields.FIELD_FIGURE_SOURCE );
  }

  @Override
  public String getDocumentType()
  {
    return data.stringValue( MonthlyFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public void setDocumentType( String documentType )
  {
    data.setValue( MonthlyFields.FIELD_DOCUMENT_TYPE, documentType );
  }

  @Override
  public boolean getNull_DocumentType()
  {
    return data.getNull( MonthlyFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public void setNull_DocumentType()
  {
    data.setNull( MonthlyFields.FIELD_DOCUMENT_TYPE );
  }

  @Override
  public String getDocumentId()
  {
    return data.stringValue( MonthlyFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public void setDocumentId( String documentId )
  {
    data.setValue( MonthlyFields.FIELD_DOCUMENT_ID, documentId );
  }

  @Override
  public boolean getNull_DocumentId()
  {
    return data.getNull( MonthlyFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public void setNull_DocumentId()
  {
    data.setNull( MonthlyFields.FIELD_DOCUMENT_ID );
  }

  @Override
  public String getFlat()
  {
    return data.stringValue( MonthlyFields.FIELD_FLAT );
  }

  @Override
  public void setFlat( String flat )
  {
    data.setValue( MonthlyFields.FIELD_FLAT, flat );
  }

  @Override
  public boolean getNull_Flat()
  {
    return data.getNull( MonthlyFields.FIELD_FLAT );
  }

  @Override
  public void setNull_Flat()
  {
    data.setNull( MonthlyFields.FIELD_FLAT );
  }

  @Override
  public String getValue()
  {
    return data.stringValue( MonthlyFields.FIELD_VALUE );
  }

  @Override
  public void setValue( String value )
  {
    data.setValue( MonthlyFields.FIELD_VALUE, value );
  }

  @Override
  public boolean getNull_Value()
  {
    return data.getNull( MonthlyFields.FIELD_VALUE );
  }

  @Override
  public void setNull_Value()
  {
    data.setNull( MonthlyFields.FIELD_VALUE );
  }

  @Override
  public Date getTimestamp()
  {
    // Read with dateTimeValue, whereas getDate uses dateValue, so the two Date fields go through
    // different store accessors.
    return data.dateTimeValue( MonthlyFields.FIELD_TIMESTAMP );
  }

  @Override
  public void setTimestamp( Date timestamp )
  {
    data.setValue( MonthlyFields.FIELD_TIMESTAMP, timestamp );
  }

  @Override
  public boolean getNull_Timestamp()
  {
    return data.getNull( MonthlyFields.FIELD_TIMESTAMP );
  }

  @Override
  public void setNull_Timestamp()
  {
    data.setNull( MonthlyFields.FIELD_TIMESTAMP );
  }

  @Override
  public Date getDate()
  {
    // This date, read with dateValue, is the only Date that takes part in the ID.
    return data.dateValue( MonthlyFields.FIELD_DATE );
  }

  @Override
  public void setDate( Date date )
  {
    data.setValue( MonthlyFields.FIELD_DATE, date );
  }

  @Override
  public boolean getNull_Date()
  {
    return data.getNull( MonthlyFields.FIELD_DATE );
  }

  @Override
  public void setNull_Date()
  {
    data.setNull( MonthlyFields.FIELD_DATE );
  }

  @Override
  public String getId()
  {
    try
    {
      // MonthlySnapshot and QuarterlyAccImpl pass the same six getters in the same order, so a
      // snapshot copied from this record computes its ID from the same parts.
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
      // Any exception from reading the fields or building the ID yields null instead of
      // propagating, so callers must be ready for a null ID.
      return null;
    }
  }

  /**
   * The argument is discarded; to get a different ID a caller must change the fields getId reads.
   */
  @Override
  public void setId( String id )
  {
    // ID is calculated
  }

}
