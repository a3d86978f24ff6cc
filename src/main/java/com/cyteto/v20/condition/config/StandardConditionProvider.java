/*
 * Resolves a condition name for a client into a Condition object. The names Gui5 and NotGui5 get
 * fixed instances; any other name is looked up as a condition config in the realm. That lookup
 * tries the requesting client first and then, on a miss, client "0", whose config is used only
 * when it allows multi-client use. A config found for the requesting client but marked inactive
 * hides the name. Whatever config is found goes to the factory; the constructor registers the
 * provider with the condition manager, and reload, start and stop do nothing.
 */
package com.cyteto.v20.condition.config;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionConfigRealmType;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ConditionProvider;
import com.cyteto.v20.condition.bsm.Gui5Condition;
import com.cyteto.v20.condition.bsm.NotGui5Condition;
import com.cyteto.v20.entity.EntityAddress;

import org.picocontainer.Startable;

/**
 * Reads conditions from the {@link ConditionConfigRealm} and creates the appropriate {@link Condition} 
 * objects from there.
 * TODO caching
 *
 */
public class StandardConditionProvider implements ConditionProvider, ServerComponent, Startable {

  private ConditionConfigRealm configRealm;
  private ConditionFactory conditionFactory;
  
  
  public StandardConditionProvider(
                          ConditionManager conditionManager,
                          ConditionConfigRealm configRealm,
                          ConditionFactory conditionFactory ) {
    this.configRealm = configRealm;
    this.conditionFactory = conditionFactory;
    // Registration happens at construction, so the provider is in the manager once the container
    // builds it; start adds nothing.
    conditionManager.add( this );
  }

  
  @Override
  public void reload() {
  }


  @Override
  public Condition get( String clientId, String name ) {
    // These two names are matched before the realm, so a stored config with the same name is never
    // consulted; a null name throws NullPointerException here.
    if ( name.equals( "Gui5" ) ) {
      return new Gui5Condition();
    }
    if ( name.equals( "NotGui5" ) ) {
      return new NotGui5Condition();
    }
    ConditionConfig conditionConfig 
      = (ConditionConfig) configRealm.find( clientId, new EntityAddress( ConditionConfigRealmType.CONDITION_CONFIG, name ) );
    
    // if condition is explicitly defined and not active, treat it as non-existent
    if ( conditionConfig != null && ! conditionConfig.getActive() ) {
      return null;
    }
    
    // non-explicitly existing conditions are searched in default client, too, if they
    // have (got) "multi client = true"
    if ( conditionConfig == null && ! clientId.equals( "0" ) ) {
      conditionConfig 
        = (ConditionConfig) configRealm.find( "0", new EntityAddress( ConditionConfigRealmType.CONDITION_CONFIG, name ) );
      if ( conditionConfig != null && ! conditionConfig.getMultiClient() ) {
        conditionConfig = null;
      }
    }
    
    if ( conditionConfig != null ) {
      try {
        return conditionFactory.createNamedCondition( clientId, conditionConfig );
      } catch ( Exception ex ) {
        BsmLogger.logger.fatal( "Error creating condition '" + name + "'", ex );
      }
    }
    return null;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }
  
}
