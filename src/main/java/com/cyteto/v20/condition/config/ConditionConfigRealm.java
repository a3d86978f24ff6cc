package com.cyteto.v20.condition.config;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.ConditionConfigRealmType;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

/**
 * Realm that keeps condition configurations across all apps. Note that this
 * class is independent of any app.
 */
public class ConditionConfigRealm extends AbstractEntityRealm implements
    ServerComponent {

  public ConditionConfigRealm( RealmWorld realmWorld ) {
    // Bound to application "0" so one Conditions datastore serves all clients.
    super( new ComponentApplication( "0" )
        .getDatastore( "Conditions" ), realmWorld,
        ConditionConfigRealmType.CONDITION_CONFIG );
  }

  /**
   * Left empty on purpose: nothing is reloaded here.
   */
  @Override
  public void reload() {

  }

}
