/*
 * Implements the layout entity as a view over a NamedDataSupport store, with each property read
 * and written under a name from LayoutFields. Five properties are strings read through
 * stringValue. TemplateMappings is a raw Collection read through collectionValue and stored by the
 * same setValue call as the strings. Every constructor ends in the first, which passes the LAYOUT
 * type and Id as the key field to the base entity. The others supply a store built from a
 * document, an empty SimpleNamedDataSupport, or another entity's data.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.cms.CMSDataRealmType;
import com.cyteto.v20.cms.Layout;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.util.Collection;

public class LayoutImpl extends AbstractEntityImpl
implements Layout, LayoutFields {

  public LayoutImpl(
    final EntityRealm realm,
    final NamedDataSupport data) {
    super( realm, CMSDataRealmType.LAYOUT, data, FIELD_ID );
  }


  public LayoutImpl(
    final EntityRealm realm,
    final Document document) {
    // The realm is cast to AbstractEntityRealm for the document wrapper, so realms of other
    // classes fail with ClassCastException.
    this( realm, new DocumentNamedDataSupport(
         (AbstractEntityRealm)realm,document) );
  }


  public LayoutImpl(
    final EntityRealm realm) {
    // Creates a new SimpleNamedDataSupport, so this layout gets a store of its own instead of one
    // taken from a document or entity.
    this( realm, new SimpleNamedDataSupport() );
  }


  public LayoutImpl(
    final EntityRealm realm,
    final AbstractEntityImpl entity) {
    // Uses whatever entity.getData() returns as this layout's store, so a null entity throws
    // NullPointerException here.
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
    // Asks the store whether the key field is null; the getter and setter for Id use the same
    // FIELD_ID name.
    return data.getNull( FIELD_ID );
  }


  @Override
  public void setNull_Id() {
    data.setNull( FIELD_ID );
  }


  @Override
  public String getName() {
    return data.stringValue( FIELD_NAME );
  }


  @Override
  public void setName( final String value ) {
    data.setValue( FIELD_NAME, value );
  }


  @Override
  public boolean getNull_Name() {
    return data.getNull( FIELD_NAME );
  }


  @Override
  public void setNull_Name() {
    data.setNull( FIELD_NAME );
  }


  @Override
  public String getTemplatesDir() {
    return data.stringValue( FIELD_TEMPLATES_DIR );
  }


  @Override
  public void setTemplatesDir( final String value ) {
    data.setValue( FIELD_TEMPLATES_DIR, value );
  }


  @Override
  public boolean getNull_TemplatesDir() {
    return data.getNull( FIELD_TEMPLATES_DIR );
  }


  @Override
  public void setNull_TemplatesDir() {
    data.setNull( FIELD_TEMPLATES_DIR );
  }


  @Override
  public String getStaticContentDir() {
    return data.stringValue( FIELD_STATIC_CONTENT_DIR );
  }


  @Override
  public void setStaticContentDir( final String value ) {
    data.setValue( FIELD_STATIC_CONTENT_DIR, value );
  }


  @Override
  public boolean getNull_StaticContentDir() {
    return data.getNull( FIELD_STATIC_CONTENT_DIR );
  }


  @Override
  public void setNull_StaticContentDir() {
    data.setNull( FIELD_STATIC_CONTENT_DIR );
  }


  @Override
  public String getDefaultTemplateName() {
    return data.stringValue( FIELD_DEFAULT_TEMPLATE_NAME );
  }


  @Override
  public void setDefaultTemplateName( final String value ) {
    data.setValue( FIELD_DEFAULT_TEMPLATE_NAME, value );
  }


  @Override
  public boolean getNull_DefaultTemplateName() {
    return data.getNull( FIELD_DEFAULT_TEMPLATE_NAME );
  }


  /**
   * Clears the field through data.setNull instead of passing a null value to
   * setDefaultTemplateName.
   */
  @Override
  public void setNull_DefaultTemplateName() {
    data.setNull( FIELD_DEFAULT_TEMPLATE_NAME );
  }


  @Override
  public Collection getTemplateMappings() {
    // Returned as a raw Collection with no element type. It holds whatever was passed to
    // setTemplateMappings or loaded into the store.
    return data.collectionValue( FIELD_TEMPLATE_MAPPINGS );
  }


  @Override
  public void setTemplateMappings( final Collection value ) {
    // The whole collection is stored as one value under TemplateMappings, through the same
    // setValue used for the string fields.
    data.setValue( FIELD_TEMPLATE_MAPPINGS, value );
  }


  @Override
  public boolean getNull_TemplateMappings() {
    return data.getNull( FIELD_TEMPLATE_MAPPINGS );
  }


  @Override
  public void setNull_TemplateMappings() {
    // Clearing works like the other setNull_ methods, through data.setNull on the field name.
    data.setNull( FIELD_TEMPLATE_MAPPINGS );
  }

}
