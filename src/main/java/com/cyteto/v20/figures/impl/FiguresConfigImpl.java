/*
 * Implements FiguresConfig as an entity backed by the `data` store of AbstractEntityImpl, using
 * the same four-way constructor choice of store as DailyImpl. Every constructor passes "Name" to
 * the superclass, and Name also serves as the id: getId reads it and setId writes it. Setting the
 * id therefore renames the configuration. The three age settings are doubles, read with
 * doubleValue, and each has its own null test and clear operation.
 */
package com.cyteto.v20.figures.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.figures.FiguresConfigRealmType;

public class FiguresConfigImpl extends AbstractEntityImpl implements FiguresConfig {

  // Constructors ---------------------------------------------------------- /


  public FiguresConfigImpl( EntityRealm realm, NamedDataSupport data ) {
    super( realm, FiguresConfigRealmType.FIGURES_CONFIG, data, "Name" );
  }


  public FiguresConfigImpl( EntityRealm realm, Document document ) {
    // The realm must be an AbstractEntityRealm, or this cast throws ClassCastException.
    super( realm, FiguresConfigRealmType.FIGURES_CONFIG,
        new DocumentNamedDataSupport(
            (AbstractEntityRealm) realm, document ), "Name" );
  }


  public FiguresConfigImpl( EntityRealm realm ) {
    super( realm,  FiguresConfigRealmType.FIGURES_CONFIG,
        new SimpleNamedDataSupport(), "Name" );
  }


  public FiguresConfigImpl(
      EntityRealm realm,
      AbstractEntityImpl entity ) {
    // Relies on the store returned by the given entity's getData; `entity` must not be null.
    super( realm, FiguresConfigRealmType.FIGURES_CONFIG, entity.getData(), "Name" );
  }


  // Attribute operations -------------------------------------------------- /


  @Override
  public String getName() {
    return data.stringValue( "Name" );
  }


  @Override
  public void setName( String value ) {
    data.setValue( "Name", value );
  }


  @Override
  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }


  @Override
  public void setNull_Name() {
    data.setNull( "Name" );
  }


  @Override
  public double getMaxAgeInViews() {
    // The numeric settings go through doubleValue, so their unset case is distinguishable only
    // through getNull_MaxAgeInViews.
    return data.doubleValue( "MaxAgeInViews" );
  }


  @Override
  public void setMaxAgeInViews( double value ) {
    data.setValue( "MaxAgeInViews", value );
  }


  @Override
  public boolean getNull_MaxAgeInViews() {
    return data.getNull( "MaxAgeInViews" );
  }


  @Override
  public void setNull_MaxAgeInViews() {
    data.setNull( "MaxAgeInViews" );
  }


  @Override
  public double getMaxAgeInReports() {
    return data.doubleValue( "MaxAgeInReports" );
  }


  @Override
  public void setMaxAgeInReports( double value ) {
    data.setValue( "MaxAgeInReports", value );
  }


  @Override
  public boolean getNull_MaxAgeInReports() {
    return data.getNull( "MaxAgeInReports" );
  }


  @Override
  public void setNull_MaxAgeInReports() {
    data.setNull( "MaxAgeInReports" );
  }


  @Override
  public double getRecalculateIfOlder() {
    return data.doubleValue( "RecalculateIfOlder" );
  }


  @Override
  public void setRecalculateIfOlder( double value ) {
    data.setValue( "RecalculateIfOlder", value );
  }


  @Override
  public boolean getNull_RecalculateIfOlder() {
    return data.getNull( "RecalculateIfOlder" );
  }


  @Override
  public void setNull_RecalculateIfOlder() {
    data.setNull( "RecalculateIfOlder" );
  }


  @Override
  public String getId() {
    // The id is the Name value itself, with no derivation.
    return getName();
  }

  @Override
  public void setId( String value ) {
    // Writing the id overwrites Name.
    setName( value );
  }


}
