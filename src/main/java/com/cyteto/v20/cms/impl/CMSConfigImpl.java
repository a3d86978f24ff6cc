/*
 * Implements the CMS configuration entity on top of a NamedDataSupport store. Each getter, setter
 * and null accessor reads or writes one named field of the inherited data, using the names from
 * CMSConfigFields. The four constructors differ only in where that store comes from: a given
 * store, a document wrapped in DocumentNamedDataSupport, a fresh SimpleNamedDataSupport, or
 * another entity's data. All of them end in the first constructor, which passes the CMSCONFIG type
 * and Id as the key field.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSConfig;
import com.cyteto.v20.cms.CMSConfigRealmType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

public class CMSConfigImpl extends AbstractEntityImpl implements CMSConfig, CMSConfigFields {

  public CMSConfigImpl(
    final EntityRealm realm,
    final NamedDataSupport data) {
    // The Id field is passed as the key field.
    super( realm, CMSConfigRealmType.CMSCONFIG, data, FIELD_ID );
  }


  public CMSConfigImpl(
    final EntityRealm realm,
    final Document document) {
    // Casts the realm to AbstractEntityRealm to build the document wrapper, so a realm of any
    // other class throws ClassCastException here.
    this( realm, new DocumentNamedDataSupport(
         (AbstractEntityRealm)realm,document) );
  }


  public CMSConfigImpl(
    final EntityRealm realm) {
    this( realm, new SimpleNamedDataSupport() );
  }


  public CMSConfigImpl(
    final EntityRealm realm,
    final AbstractEntityImpl entity) {
    // Takes its store from entity.getData(), so a null entity throws NullPointerException before
    // the base constructor runs.
    this( realm, entity.getData() );
  }


  @Override
  public String getId() {
    return data.stringValue( FIELD_ID );
  }


  @Override
  public void setId( final String value ) {
    data.setValue( FIELD_ID, value );
  }


  @Override
  public boolean getNull_Id() {
    // Each field has a getNull_/setNull_ pair. Clearing goes through data.setNull rather than
    // storing a value through the setter.
    return data.getNull( FIELD_ID );
  }


  @Override
  public void setNull_Id() {
    data.setNull( FIELD_ID );
  }


  @Override
  public String getContentBaseDir() {
    return data.stringValue( FIELD_CONTENT_BASE_DIR );
  }


  @Override
  public void setContentBaseDir( final String value ) {
    data.setValue( FIELD_CONTENT_BASE_DIR, value );
  }


  @Override
  public boolean getNull_ContentBaseDir() {
    return data.getNull( FIELD_CONTENT_BASE_DIR );
  }


  @Override
  public void setNull_ContentBaseDir() {
    data.setNull( FIELD_CONTENT_BASE_DIR );
  }


  @Override
  public String getPublishingBaseDir() {
    return data.stringValue( FIELD_PUBLISHING_BASE_DIR );
  }


  @Override
  public void setPublishingBaseDir( final String value ) {
    data.setValue( FIELD_PUBLISHING_BASE_DIR, value );
  }


  @Override
  public boolean getNull_PublishingBaseDir() {
    return data.getNull( FIELD_PUBLISHING_BASE_DIR );
  }


  @Override
  public void setNull_PublishingBaseDir() {
    data.setNull( FIELD_PUBLISHING_BASE_DIR );
  }

}
