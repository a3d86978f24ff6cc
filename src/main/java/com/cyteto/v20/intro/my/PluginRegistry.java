/*
 * Keeps the portlet classes the intro can offer, keyed by id, and mirrors them into the
 * application's collection manager as a list under "PortletFactories". On start, and only in
 * servlet or Gui5 applications, it registers each built-in plugin the access manager allows. It
 * also loads an InfoMarket plugin by reflection when that module is present, and a dashboard
 * plugin when a system property is set. Every add or remove rebuilds the whole published list.
 * Other code finds the registry through the application's component lookup.
 */
package com.cyteto.v20.intro.my;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GuiComponent;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.intro.classic.impl.ClassicIntroPortletFactory;
import com.cyteto.v20.intro.consolidate.ConsolidateViewIntroPlugin;
import com.cyteto.v20.report.charting.DashboardIntroPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.picocontainer.Startable;

/**
 * Hold and manage plugins. Those can be portlets but the latter might not be
 * the only plugins.
 */
public class PluginRegistry
    implements
      Startable,
      ApplicationComponent,
      GuiComponent {

  public final static String COLLECTION_NAME = "PortletFactories";
  
  /**
   * Keyed by getId(), so adding a class with an id already present replaces the earlier one.
   */
  private Map<String, PortletClass> plugins = new HashMap<String, PortletClass>();;

  private IntroAccessManager introAccessManager;

  private Application application;

  public PluginRegistry(Application application, IntroAccessManager introAccessManager) {
    this.application = application;
    this.introAccessManager = introAccessManager;
  }

  public void add(PortletClass portletClass) {
    plugins.put( portletClass.getId(), portletClass );
    updateCollection();
  }

  public void remove(PortletClass portletClass) {
    plugins.remove( portletClass.getId() );
    updateCollection();
  }

  private void updateCollection() {
    // Captions are the keys, so the list is ordered by caption, and two factories with the same
    // caption leave only the one put last.
    SortedMap<String, String> sorted = new TreeMap<String, String>();
    for (PortletClass c : plugins.values()) {
      sorted.put( application.getCaption( "Intro", c.getFactoryClass().getName() ), c.getFactoryClass().getName() );
    }
    ValueList collection = new ValueList();
    for (String name : sorted.values()) {
      collection.add( name );
    }
    // Replaces the previously published list each time.
    application.getCollectionManager().put( COLLECTION_NAME, collection );
  }

  @Override
  public void start() {
    // Any other application type gets no plugins at all.
    if ( application instanceof ServletApplication
        || application instanceof Gui5Application ) {
      if (introAccessManager.getPluginAllowed( ClassicIntroPortletFactory.class ) ) {
        add( ClassicIntroPortletFactory.getPortletClass() );
      }
      if (introAccessManager.getPluginAllowed( QueryManagerIntroPlugin.class ) ) {
        add( QueryManagerIntroPlugin.getPortletClass() );
      }
      if (introAccessManager.getPluginAllowed( ConsolidateViewIntroPlugin.class ) ) {
        add( ConsolidateViewIntroPlugin.getPortletClass() );
      }
      if ( application.hasModule( "InfoMarket" ) ) {
        try {
          @SuppressWarnings({ "unchecked", "rawtypes" })
          Class<? extends PortletFactory> c = (Class)Class.forName( "com.cyteto.v20.infomarket.component.InfoMarketIntroPlugin" );
          if ( c != null ) {
            if (introAccessManager.getPluginAllowed( c ) ) {
              PortletClass portletClass = new PortletClass( "InfoMarket", "infomarket", c );
              add( portletClass );
            }
          }
        } catch ( ClassNotFoundException ex ) {
          // fine
        }
      }
      // Off unless the property parses as true; unlike the plugins above, this one is not checked
      // with the access manager.
      if (Value.toBoolean( System.getProperty( "bsm.gui5.intro.dashboard", "0" ) ) ) {
        add( DashboardIntroPlugin.getPortletClass() );
      }
    }
  }

  @Override
  public void stop() {
    
  }

  public static PluginRegistry getInstance( Application application ) {
    return application.getComponentOfType( PluginRegistry.class );
  }

  /**
   * Returns the live map, so changes made through it do not update the published collection.
   */
  public Map<String, PortletClass> getPortletClasses() {
    return plugins;
  }

}
