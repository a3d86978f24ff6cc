/*
 * Holds an in-memory copy of a CMS configuration, with each of the three fields in its own
 * SnapshotValue holder. Holders are filled from another CMSConfig's getters by the copy
 * constructor, or through the setters. A getter returns the matching DEFAULT_ constant when its
 * holder is missing or reports isNull; otherwise it returns the holder's string. The entity
 * methods required by the base types do no work: save, remove, reload and
 * setIndividualAccessRights are empty, and the other accessors return fixed null, false or true
 * values.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cms.CMSConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

public class CMSConfigSnapshot
extends AbstractSnapshotEntity
implements CMSConfig {

  /**
   * A null holder means the field was never set or was cleared by setNull_. A holder whose value
   * isNull also makes the getters return the default, but has() still reports that field as
   * present.
   */
  private SnapshotValue id;

  private SnapshotValue contentBaseDir;

  private SnapshotValue publishingBaseDir;

  //--------------------------------------------------------------------

  public CMSConfigSnapshot() {}


  /**
   * Copies through the original's getters, so all three holders end up non-null. As a result,
   * has() is true for every field even when the original had none set.
   */
  public CMSConfigSnapshot( final CMSConfig original ) {
    setId( original.getId() );
    setContentBaseDir( original.getContentBaseDir() );
    setPublishingBaseDir( original.getPublishingBaseDir() );
  }


  //--------------------------------------------------------------------

  @Override
  public String getId() {
    // Example: after setNull_Id(), id is null, so getNull_Id is true and getId returns DEFAULT_Id
    // instead of dereferencing the holder.
    if ( getNull_Id() ) {
      return DEFAULT_Id;
    }
    return id.stringValue();
  }


  @Override
  public void setId( final String value ) {
    // Each call replaces the holder with a new SnapshotValue. Even a null argument creates a
    // holder, so has("id") becomes true afterward.
    this.id = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_Id() {
    return id == null || id.isNull();
  }


  @Override
  public void setNull_Id() {
    this.id = null;
  }


  //--------------------------------------------------------------------

  @Override
  public String getContentBaseDir() {
    if ( getNull_ContentBaseDir() ) {
      return DEFAULT_ContentBaseDir;
    }
    return contentBaseDir.stringValue();
  }


  @Override
  public void setContentBaseDir( final String value ) {
    this.contentBaseDir = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_ContentBaseDir() {
    return contentBaseDir == null || contentBaseDir.isNull();
  }


  @Override
  public void setNull_ContentBaseDir() {
    this.contentBaseDir = null;
  }


  //--------------------------------------------------------------------

  @Override
  public String getPublishingBaseDir() {
    if ( getNull_PublishingBaseDir() ) {
      return DEFAULT_PublishingBaseDir;
    }
    return publishingBaseDir.stringValue();
  }


  @Override
  public void setPublishingBaseDir( final String value ) {
    this.publishingBaseDir = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_PublishingBaseDir() {
    return publishingBaseDir == null || publishingBaseDir.isNull();
  }


  @Override
  public void setNull_PublishingBaseDir() {
    this.publishingBaseDir = null;
  }


  //--------------------------------------------------------------------

  @Override
  public boolean has( String field ) {
    // Field names here are lower camel case, unlike the "Id"-style names in CMSConfigFields; the
    // result is true when the holder is set and false for unknown names.
    if ( field.equals( "id" ) ) {
      return id != null;
    }
    if ( field.equals( "contentBaseDir" ) ) {
      return contentBaseDir != null;
    }
    if ( field.equals( "publishingBaseDir" ) ) {
      return publishingBaseDir != null;
    }
    return false;
  }


  //--------------------------------------------------------------------

  @Override
  public EntityType getEntityType() {
    // Type, realm and validity are not tracked by a snapshot, so these return null.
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
   * Both save variants and remove do nothing and throw nothing, although their signatures allow
   * ApplicationException and DatastoreException.
   */
  @Override
  public void save()
  throws ApplicationException, DatastoreException {}


  @Override
  public void save( UpdateHints updateHints )
  throws ApplicationException, DatastoreException {}


  @Override
  public void remove()
  throws ApplicationException, DatastoreException {}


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
  public String getCaption( boolean addTypeName ) {
    return null;
  }


  @Override
	public void reload() throws DatastoreException {}


  /**
   * This overload returns false for every argument, including the same instance.
   */
  @Override
  public boolean equals( Entity other ) {
    return false;
  }


  /**
   * Reports the snapshot as not persistent, matching the save methods that write nothing.
   */
  @Override
  public boolean isPersistent() {
    return false;
  }


  @Override
  public View createView( Application application ) {
    return null;
  }


  @Override
  public boolean getReadAllowed() {
    return true;
  }


  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }


  /**
   * Rights are neither stored nor reported: this setter discards its argument,
   * getIndividualAccessRights returns null and rightsHaveChanged returns false.
   */
  @Override
  public void setIndividualAccessRights(
    final IndividualAccessRights rights) {}


  @Override
  public boolean rightsHaveChanged() {
    return false;
  }

}
