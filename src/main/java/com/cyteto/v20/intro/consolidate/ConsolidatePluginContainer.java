/*
 * Keeps the registered plugins keyed by the value of getName at registration time.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConsolidatePluginContainer implements ApplicationComponent {


  private Map<String,ConsolidatePlugin> plugins =
      new HashMap<String, ConsolidatePlugin>();


  public void registerPlugin( ConsolidatePlugin plugin ) {

    // A plugin whose name is already present replaces the earlier one, and the map has no order.
    plugins.put( plugin.getName(), plugin );
  }


  public Collection<ConsolidatePlugin> getPlugins() {

    // Returns the live values view, so later registrations show up in it.
    return plugins.values();
  }


  public ConsolidatePlugin get( String pluginName ) {

    return plugins.get( pluginName );
  }

}
