/*
 * Holds a detached copy of a Free Acc's nine properties, each in its own SnapshotValue wrapper, so
 * later setter calls on the source entity don't reach it. The copy constructor reads the source
 * through its getters and stores each result through the matching setter. A property has three
 * states: no wrapper (after setNull_ or the no-argument constructor), a wrapper holding null, or a
 * wrapper holding a value; getters return a default in the first two states, and has tells the
 * first apart from the other two. The entity operations return null, false or true, or do nothing,
 * and change no state.
 */
package com.cyteto.v20.figures.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.figures.FreeAcc;
import com.cyteto.v20.gui.View;

import java.util.Date;

/**
 * A snapshot that captures the values of a freeAcc entity.
 */
public class FreeAccSnapshot extends AbstractSnapshotEntity
                                              implements FreeAcc
{



  /**
   * Each field is null once cleared or never set; otherwise it wraps the value, which may itself
   * be null.
   */
  private SnapshotValue figureType;
  private SnapshotValue figureSource;
  private SnapshotValue documentType;
  private SnapshotValue documentId;
  private SnapshotValue flat;
  private SnapshotValue value;
  private SnapshotValue timestamp;
  private SnapshotValue date;
  private SnapshotValue date2;



  /**
   * Leaves all nine wrappers null, so every getter returns its default and has returns false for
   * every name until a setter is called.
   */
  public FreeAccSnapshot() {

  }



  /**
   * @param original    The entity from which to derive this snapshot
   */
  public FreeAccSnapshot(
                   FreeAcc original
                 ) {

    // Every setter wraps its argument even when it is null, so after this constructor has reports
    // true for all nine names. Values pass through the source's getters, so copying another
    // snapshot whose flat was cleared gives flat "0" here, with getNull_Flat false.
    setFigureType(
                      original.getFigureType()
                      );
    setFigureSource(
                      original.getFigureSource()
                      );
    setDocumentType(
                      original.getDocumentType()
                      );
    setDocumentId(
                      original.getDocumentId()
                      );
    setFlat(
                      original.getFlat()
                      );
    setValue(
                      original.getValue()
                      );
    setTimestamp(
                      original.getTimestamp()
                      );
    setDate(
                      original.getDate()
                      );
    setDate2(
                      original.getDate2()
                      );
  }



  /**
   * Falls back to DEFAULT_FigureType both when the wrapper is missing and when it holds null; the
   * other getters follow the same pattern.
   */
  public String getFigureType() {
    if( getNull_FigureType() ) {
      return DEFAULT_FigureType;
    } else {
      return figureType.stringValue();
    }
  }



  public void setFigureType(
                     String value
                   ) {
    // Always creates a new wrapper, even for a null argument, which keeps has true for this field.
    this.figureType = new SnapshotValue(value);
  }



  public boolean getNull_FigureType() {
    // True for a missing wrapper and for one whose isNull reports true; short-circuit evaluation
    // keeps isNull from being called on a null field.
    return figureType==null || figureType.isNull();
  }



  public void setNull_FigureType() {
    // Dropping the wrapper is the only way to make has("figureType") false again.
    this.figureType = null;
  }



  public String getFigureSource() {
    if( getNull_FigureSource() ) {
      return DEFAULT_FigureSource;
    } else {
      return figureSource.stringValue();
    }
  }



  public void setFigureSource(
                     String value
                   ) {
    this.figureSource = new SnapshotValue(value);
  }



  public boolean getNull_FigureSource() {
    return figureSource==null || figureSource.isNull();
  }



  public void setNull_FigureSource() {
    this.figureSource = null;
  }



  public String getDocumentType() {
    if( getNull_DocumentType() ) {
      return DEFAULT_DocumentType;
    } else {
      return documentType.stringValue();
    }
  }



  public void setDocumentType(
                     String value
                   ) {
    this.documentType = new SnapshotValue(value);
  }



  public boolean getNull_DocumentType() {
    return documentType==null || documentType.isNull();
  }



  public void setNull_DocumentType() {
    this.documentType = null;
  }



  public String getDocumentId() {
    if( getNull_DocumentId() ) {
      return DEFAULT_DocumentId;
    } else {
      return documentId.stringValue();
    }
  }



  public void setDocumentId(
                     String value
                   ) {
    this.documentId = new SnapshotValue(value);
  }



  public boolean getNull_DocumentId() {
    return documentId==null || documentId.isNull();
  }



  public void setNull_DocumentId() {
    this.documentId = null;
  }



  /**
   * Unlike the other getters, a null flat yields the literal "0" rather than a DEFAULT_ constant;
   * a fresh snapshot returns "0" here, and getId receives that "0".
   */
  public String getFlat() {
    if( getNull_Flat() ) {
      return "0";
    } else {
      return flat.stringValue();
    }
  }



  public void setFlat(
                     String value
                   ) {
    this.flat = new SnapshotValue(value);
  }



  public boolean getNull_Flat() {
    return flat==null || flat.isNull();
  }



  public void setNull_Flat() {
    this.flat = null;
  }



  public String getValue() {
    if( getNull_Value() ) {
      return DEFAULT_Value;
    } else {
      return value.stringValue();
    }
  }



  public void setValue(
                     String value
                   ) {
    this.value = new SnapshotValue(value);
  }



  public boolean getNull_Value() {
    return value==null || value.isNull();
  }



  public void setNull_Value() {
    this.value = null;
  }



  /**
   * Returned through dateTimeValue, while date and date2 use dateValue.
   */
  public Date getTimestamp() {
    if( getNull_Timestamp() ) {
      return DEFAULT_Timestamp;
    } else {
      return timestamp.dateTimeValue();
    }
  }



  public void setTimestamp(
                     Date value
                   ) {
    this.timestamp = new SnapshotValue(value);
  }



  public boolean getNull_Timestamp() {
    return timestamp==null || timestamp.isNull();
  }



  public void setNull_Timestamp() {
    this.timestamp = null;
  }



  public Date getDate() {
    if( getNull_Date() ) {
      return DEFAULT_Date;
    } else {
      return date.dateValue();
    }
  }



  public void setDate(
                     Date value
                   ) {
    this.date = new SnapshotValue(value);
  }



  public boolean getNull_Date() {
    return date==null || date.isNull();
  }



  public void setNull_Date() {
    this.date = null;
  }



  public Date getDate2() {
    if( getNull_Date2() ) {
      return DEFAULT_Date2;
    } else {
      return date2.dateValue();
    }
  }



  public void setDate2(
                     Date value
                   ) {
    this.date2 = new SnapshotValue(value);
  }



  public boolean getNull_Date2() {
    return date2==null || date2.isNull();
  }



  public void setNull_Date2() {
    this.date2 = null;
  }



  /**
   * Passes the same seven properties as the entity classes to EntityUtils.getId, but null ones are
   * first replaced by the getter defaults, so a cleared flat contributes "0". Any exception yields
   * null.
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
   * The argument is ignored; the identifier comes only from getId.
   */
  public void setId( String value ) {
    // doesn't matter
  }



  /**
   * Returns true when the field has a wrapper; a field set to null gives true here, while one
   * cleared with setNull_ gives false. Unknown names give false.
   */
  @Override
  public boolean has(String field) {
    // Names are compared with equals, so they are case-sensitive and must be the lower-camel field
    // names; a null name throws NullPointerException.
    if( field.equals("figureType") ) {
      return figureType!=null;
    }
    if( field.equals("figureSource") ) {
      return figureSource!=null;
    }
    if( field.equals("documentType") ) {
      return documentType!=null;
    }
    if( field.equals("documentId") ) {
      return documentId!=null;
    }
    if( field.equals("flat") ) {
      return flat!=null;
    }
    if( field.equals("value") ) {
      return value!=null;
    }
    if( field.equals("timestamp") ) {
      return timestamp!=null;
    }
    if( field.equals("date") ) {
      return date!=null;
    }
    if( field.equals("date2") ) {
      return date2!=null;
    }
    return false;
  }



  /**
   * A snapshot has no entity type or realm here; both getters return null.
   */
  @Override
  public EntityType getEntityType() {
    return null;
  }



  @Override
  public EntityRealm getRealm() {
    return null;
  }



  @Override
  public DocumentValidity checkValid() {
    return null;
  }



  /**
   * Both save variants and remove do nothing, in line with isPersistent returning false.
   */
  @Override
  public void save() throws ApplicationException,
      DatastoreException {

  }



  @Override
  public void save(UpdateHints updateHints)
      throws ApplicationException, DatastoreException {

  }



  @Override
  public void remove() throws ApplicationException,
      DatastoreException {}



  /**
   * Removal is reported as not allowed, while update and read are reported as allowed.
   */
  @Override
  public boolean getRemoveAllowed() {
    return false;
  }



  @Override
  public boolean getUpdateAllowed() {
    return true;
  }



  @Override
  public String getCaption(boolean includeType) {
    return null;
  }



  @Override
  public void reload() throws DatastoreException {

  }



  /**
   * Returns false for every argument, including this snapshot itself.
   */
  @Override
  public boolean equals(Entity entity) {
    return false;
  }



  @Override
  public boolean isPersistent() {
    return false;
  }



  @Override
  public boolean getReadAllowed() {
    return true;
  }



  /**
   * No view, caption, validity result or access rights are provided: each such getter returns
   * null, and setIndividualAccessRights discards its argument.
   */
  @Override
  public View createView(Application application) {
    return null;
  }



  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }



  @Override
  public void setIndividualAccessRights(
      IndividualAccessRights individualAccessRights) {
  }



  /**
   * Always reports the rights as unchanged, since none are kept.
   */
  @Override
  public boolean rightsHaveChanged() {
    return false;
  }



}
