/*
 * Holds the keepRunningMillis setting, read from the bsm.consolidator.keepRunningMillis system
 * property. The instance registers with ReloadManager so that each reload reads the value again.
 */
package com.cyteto.v20.consolidator2;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

public class ConsolidatorConfig implements ReloadHook {
  
  private static ConsolidatorConfig instance;
  
  /**
   * Default of 30 seconds. It is kept when the property cannot be parsed, because reload() catches
   * and logs the error.
   */
  private long keepRunningMillis = 30 * 1000;
  
  public ConsolidatorConfig() {
    ReloadManager.register( this );
    reload();
  }

  public long getKeepRunningMillis() {
    return keepRunningMillis;
  }


  @Override
  public String getUniqueId() {
    return ConsolidatorConfig.class.getSimpleName();
  }

  @Override
  public int compareTo( ReloadHook o ) {
    return Integer.MAX_VALUE;
  }

  @Override
  public void reload() {
    try {
      keepRunningMillis = Long.parseLong( System.getProperty( "bsm.consolidator.keepRunningMillis", "30000" ) );
    } catch ( Exception ex ) {
      BsmLogger.log( ex );
    }
  }


  /**
   * Creates the shared instance on the first call and returns that same instance afterwards.
   */
  public static ConsolidatorConfig getInstance() {
    if ( instance == null ) {
      instance = new ConsolidatorConfig();
    }
    return instance;
  }

}
