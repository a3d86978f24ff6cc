/*
 * Backs the Free Acc entity with a named-data store: each property maps to one key in the
 * inherited data object, and every getter, setter and null accessor delegates to that object under
 * that key. The four constructors differ only in where that data object comes from, and all of
 * them pass the FREE_ACC realm type to the base class. The identifier is not stored but rebuilt on
 * each call from seven of the nine properties, so changing any of those seven changes what getId
 * returns.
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
import com.cyteto.v20.figures.FreeAcc;

import java.util.Date;

/**
 * API for dealing with entity type Free Acc.
 */
public class FreeAccImpl extends AbstractEntityImpl implements FreeAcc, FreeAccFields {



  /**
   * Uses the caller's data object as given, so any values already in it become this entity's
   * values at once.
   */
  public FreeAccImpl(
                     EntityRealm realm,
                     NamedDataSupport data
                     ) {
    super(
          realm,
          FiguresCacheRealmType.FREE_ACC,
          data,
          ""
    );
  }



  /**
   * Wraps the document in a DocumentNamedDataSupport; the realm is cast to AbstractEntityRealm, so
   * any other realm implementation fails here with a ClassCastException.
   */
  public FreeAccImpl(
		  EntityRealm realm,
		  Document document
		  ) {
    super(
        realm,
        FiguresCacheRealmType.FREE_ACC,
        new DocumentNamedDataSupport(
            (AbstractEntityRealm) realm,
            document
            ),
        ""
    );
  }



  /**
   * Starts from an empty SimpleNamedDataSupport, giving a new entity with no property set.
   */
  public FreeAccImpl( EntityRealm realm ) {
    super(
        realm,
        FiguresCacheRealmType.FREE_ACC,
        new SimpleNamedDataSupport(),
        ""
    );
  }



  /**
   * Takes whatever entity.getData() returns, so a Free Acc can be built over the named values of
   * another AbstractEntityImpl; a null entity throws NullPointerException here.
   */
  public FreeAccImpl(
                     EntityRealm realm,
                     AbstractEntityImpl entity
                    ) {
    super(
          realm,
          FiguresCacheRealmType.FREE_ACC,
          entity.getData(),
          ""
    );
  }



  /**
   * Reads the value under the figure-type key as a string; the setter, null test and null clearer
   * that follow work on the same key.
   */
  public String getFigureType() {
    return data.stringValue(
                       FIELD_FIGURE_TYPE
                      );
  }



  public void setFigureType( String value ) {
    data.setValue(
              FIELD_FIGURE_TYPE,
              value
            );
  }



  /**
   * Null state is asked of the data object itself rather than inferred from what getFigureType
   * returns.
   */
  public boolean getNull_FigureType() {
    return data.getNull(
                   FIELD_FIGURE_TYPE
                  );
  }



  public void setNull_FigureType() {
    data.setNull(
             FIELD_FIGURE_TYPE
            );
  }



  public String getFigureSource() {
    return data.stringValue(
                       FIELD_FIGURE_SOURCE
                      );
  }



  public void setFigureSource( String value ) {
    data.setValue(
              FIELD_FIGURE_SOURCE,
              value
            );
  }



  public boolean getNull_FigureSource() {
    return data.getNull(
                   FIELD_FIGURE_SOURCE
                  );
  }



  public void setNull_FigureSource() {
    data.setNull(
             FIELD_FIGURE_SOURCE
            );
  }



  public String getDocumentType() {
    return data.stringValue(
                       FIELD_DOCUMENT_TYPE
                      );
  }



  public void setDocumentType( String value ) {
    data.setValue(
              FIELD_DOCUMENT_TYPE,
              value
            );
  }



  public boolean getNull_DocumentType() {
    return data.getNull(
                   FIELD_DOCUMENT_TYPE
                  );
  }



  public void setNull_DocumentType() {
    data.setNull(
             FIELD_DOCUMENT_TYPE
            );
  }



  public String getDocumentId() {
    return data.stringValue(
                       FIELD_DOCUMENT_ID
                      );
  }



  public void setDocumentId( String value ) {
    data.setValue(
              FIELD_DOCUMENT_ID,
              value
            );
  }



  public boolean getNull_DocumentId() {
    return data.getNull(
                   FIELD_DOCUMENT_ID
                  );
  }



  public void setNull_DocumentId() {
    data.setNull(
             FIELD_DOCUMENT_ID
            );
  }



  public String getFlat() {
    return data.stringValue(
                       FIELD_FLAT
                      );
  }



  public void setFlat( String value ) {
    data.setValue(
              FIELD_FLAT,
              value
            );
  }



  public boolean getNull_Flat() {
    return data.getNull(
                   FIELD_FLAT
                  );
  }



  public void setNull_Flat() {
    data.setNull(
             FIELD_FLAT
            );
  }



  /**
   * Value is stored and read like the other string properties but is not passed to getId, so
   * changing it leaves the identifier as it was.
   */
  public String getValue() {
    return data.stringValue(
                       FIELD_VALUE
                      );
  }



  public void setValue( String value ) {
    data.setValue(
              FIELD_VALUE,
              value
            );
  }



  public boolean getNull_Value() {
    return data.getNull(
                   FIELD_VALUE
                  );
  }



  public void setNull_Value() {
    data.setNull(
             FIELD_VALUE
            );
  }



  /**
   * Timestamp is the one date property read through dateTimeValue; Date and Date2 below are read
   * through dateValue.
   */
  public Date getTimestamp() {
    return data.dateTimeValue(
                       FIELD_TIMESTAMP
                      );
  }



  public void setTimestamp( Date value ) {
    data.setValue(
              FIELD_TIMESTAMP,
              value
            );
  }



  public boolean getNull_Timestamp() {
    return data.getNull(
                   FIELD_TIMESTAMP
                  );
  }



  public void setNull_Timestamp() {
    data.setNull(
             FIELD_TIMESTAMP
            );
  }



  /**
   * Read with dateValue and passed to getId together with Date2.
   */
  public Date getDate() {
    return data.dateValue(
                       FIELD_DATE
                      );
  }



  public void setDate( Date value ) {
    data.setValue(
              FIELD_DATE,
              value
            );
  }



  public boolean getNull_Date() {
    return data.getNull(
                   FIELD_DATE
                  );
  }



  public void setNull_Date() {
    data.setNull(
             FIELD_DATE
            );
  }



  public Date getDate2() {
    return data.dateValue(
                       FIELD_DATE2
                      );
  }



  public void setDate2( Date value ) {
    data.setValue(
              FIELD_DATE2,
              value
            );
  }



  public boolean getNull_Date2() {
    return data.getNull(
                   FIELD_DATE2
                  );
  }



  public void setNull_Date2() {
    data.setNull(
             FIELD_DATE2
            );
  }



  /**
   * Passes figure type, figure source, document type, document id, flat, date and date2 to
   * EntityUtils.getId in that order, leaving out value and timestamp. Any exception from these
   * getters or from EntityUtils.getId is caught and turned into a null identifier, so callers must
   * handle null.
   */
  public String getId() {
    try {
      return EntityUtils.getId(
                               getFigureType(),
                               getFigureSource(),
                               getDocumentType(),
                               getDocumentId(),
                               getFlat(),
                               getDate(),
                               getDate2()
      );
    } catch( Exception ex ) {
      return null;
    }

  }



  /**
   * Ignores its argument because the identifier is derived from the properties in getId.
   */
  public void setId( String value ) {
    // doesn't matter
  }



}
