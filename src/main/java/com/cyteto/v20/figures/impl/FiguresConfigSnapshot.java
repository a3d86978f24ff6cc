/*
 * Provides an in-memory FiguresConfig that keeps its four attributes in SnapshotValue holders and
 * is attached to no realm. The copy constructor copies only the attributes that are set in the
 * original, so null attributes stay null in the snapshot. A null attribute's getter falls back to
 * a default: FiguresConfig.DEFAULT_Name for Name, 24.0 for both max ages, and 12.0 for the
 * recalculation threshold. Name doubles as the id. The entity lifecycle methods do nothing or
 * return fixed values.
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
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.gui.View;

public class FiguresConfigSnapshot  extends AbstractSnapshotEntity implements
    FiguresConfig {


  /**
   * A null holder means unset or cleared; has reports exactly this, while the getNull_ methods
   * also treat a holder wrapping null as null.
   */
  private SnapshotValue name = null;
  private SnapshotValue maxAgeInViews = null;
  private SnapshotValue maxAgeInReports = null;
  private SnapshotValue recalculateIfOlder = null;


  // Constructors
  // ------------------------------------------------------------------ /


  public FiguresConfigSnapshot() {
    ;
  }


  public FiguresConfigSnapshot( FiguresConfig original ) {

    // Copies only the fields that are set in the original, so fields that were null in the
    // original stay unset and still report null.
    if ( !original.getNull_Name() ) {
      setName( original.getName() );
    }
    if ( !original.getNull_MaxAgeInViews() ) {
      setMaxAgeInViews( original.getMaxAgeInViews() );
    }
    if ( !original.getNull_MaxAgeInReports() ) {
      setMaxAgeInReports( original.getMaxAgeInReports() );
    }
    if ( !original.getNull_RecalculateIfOlder() ) {
      setRecalculateIfOlder( original.getRecalculateIfOlder() );
    }

  }


  @Override
  public String getName() {
    if ( getNull_Name() ) {
      return FiguresConfig.DEFAULT_Name;
    } else {
      return name.stringValue();
    }
  }


  @Override
  public void setName( String value ) {
    name = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_Name() {
    return name == null ?  true : name.isNull();
  }


  @Override
  public void setNull_Name() {
    name = null;
  }


  @Override
  public double getMaxAgeInViews() {
    if ( getNull_MaxAgeInViews() ) {
      // When unset, the getter returns 24.0 while getNull_MaxAgeInViews still reports true.
      // Callers that must tell a real 24.0 from the default have to ask getNull first.
      return 24.0d;
    } else {
      return maxAgeInViews.doubleValue();
    }
  }


  @Override
  public void setMaxAgeInViews( double value ) {
    maxAgeInViews = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_MaxAgeInViews() {
    return maxAgeInViews == null ?  true : maxAgeInViews.isNull();
  }


  @Override
  public void setNull_MaxAgeInViews() {
    maxAgeInViews = null;
  }


  @Override
  public double getMaxAgeInReports() {
    if ( getNull_MaxAgeInReports() ) {
      return 24.0d;
    } else {
      return maxAgeInReports.doubleValue();
    }
  }


  @Override
  public void setMaxAgeInReports( double value ) {
    maxAgeInReports = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_MaxAgeInReports() {
    return maxAgeInReports == null ?  true : maxAgeInReports.isNull();
  }


  @Override
  public void setNull_MaxAgeInReports() {
    maxAgeInReports = null;
  }


  @Override
  public double getRecalculateIfOlder() {
    if ( getNull_RecalculateIfOlder() ) {
      // Worked case: copying an original whose RecalculateIfOlder is null leaves no holder.
      // getRecalculateIfOlder then returns 12.0, and has("recalculateIfOlder") is false.
      return 12.0d;
    } else {
      return recalculateIfOlder.doubleValue();
    }
  }


  @Override
  public void setRecalculateIfOlder( double value ) {
    recalculateIfOlder = new SnapshotValue( value );
  }


  @Override
  public boolean getNull_RecalculateIfOlder() {
    return recalculateIfOlder == null ?  true : recalculateIfOlder.isNull();
  }


  @Override
  public void setNull_RecalculateIfOlder() {
    recalculateIfOlder = null;
  }


  @Override
  public String getId() {
    // The id reads Name, so an unset name yields FiguresConfig.DEFAULT_Name.
    return getName();
  }

  @Override
  public void setId( String value ) {
    // Replaces the name holder, so changing the id renames the snapshot.
    setName( value );
  }


  /**
   * Field names are matched in lower camel case. The result is true when the holder is not null,
   * i.e. set and not cleared; unknown names give false.
   */
  @Override
  public boolean has( String field ) {
    // `field` must not be null; the comparisons are exact and case-sensitive.
    if ( field.equals( "name" ) ) {
      return name != null;
    }
    if ( field.equals( "maxAgeInViews" ) ) {
      return maxAgeInViews != null;
    }
    if ( field.equals( "maxAgeInReports" ) ) {
      return maxAgeInReports != null;
    }
    if ( field.equals( "recalculateIfOlder" ) ) {
      return recalculateIfOlder != null;
    }

    return false;
  }


  @Override
  public EntityType getEntityType() {
    // No entity type, realm or validity is available, so each of these returns null.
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
   * Saving and removing are no-ops, and the snapshot never becomes persistent.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {
  }


  @Override
  public void save( UpdateHints updateHints )
      throws ApplicationException, DatastoreException {
  }


  @Override
  public void remove() throws ApplicationException, DatastoreException {
  }


  @Override
  public boolean getRemoveAllowed() {
    return false;
  }


  @Override
  public boolean getUpdateAllowed() {
    return true;
  }


  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }


  @Override
  public void reload() throws DatastoreException {
  }


  /**
   * This overload never matches any Entity, including this snapshot itself.
   */
  @Override
  public boolean equals( Entity entity ) {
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


  @Override
  public View createView( Application application ) {
    return null;
  }


  /**
   * Access rights are neither stored nor tracked; the setter ignores its argument.
   */
  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }


  @Override
  public void setIndividualAccessRights(
      IndividualAccessRights individualAccessRights ) {
  }


  @Override
  public boolean rightsHaveChanged() {
    return false;
  }


}
