/*
 * Creates and caches portlets, keyed by factory class name and instance index, and caches their
 * factories by class name. A class name is resolved before lookup: an empty name becomes
 * EmptyPortletFactory, and a name in the legacy table becomes the factory that now serves it. The
 * factory class is loaded with Class.forName and the factory instance is then fetched from the
 * application's components. Static helpers load, save and remove portlet configs in user
 * preferences as five parallel lists under keys built from a prefix, one position per portlet.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.intro.base.PortletTabConfig;
import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.HashMap;
import java.util.Map;

public class PortletManager implements ApplicationComponent {

    /**
     * Maps old class names found in stored configs to their current factory; several old names
     * share one factory, so the same instance index can turn up twice once they are mapped.
     */
    private static Map< String, String > legacyNames = new HashMap< String, String >();

    /**
     * In-memory cache only; entries are dropped only through removePortlet.
     */
    private Map< PortletKey, Portlet > portlets = new HashMap< PortletKey, Portlet >();
    private Map< String, PortletFactory > factories = new HashMap< String, PortletFactory >();

    private Application application;

    static {
        legacyNames.put( "com.cyteto.v20.intro.classic.impl.ClassicIntroImpl", "com.cyteto.v20.intro.classic.impl.ClassicIntroPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro01", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro02", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro03", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro04", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro05", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro06", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro07", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro08", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro09", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "de.norvovex.intro.chart.ChartIntro10", "de.norvovex.intro.chart.ChartPortletFactory" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query01", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query02", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query03", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query04", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query05", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query06", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query07", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query08", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query09", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query10", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query11", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query12", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query13", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query14", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query15", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query16", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query17", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query18", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query19", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
        legacyNames.put( "com.cyteto.v20.datastore.intro.Query20", "com.cyteto.v20.datastore.intro.QueryManagerIntroPlugin" );
    }



    public PortletManager( Application application ) {
        this.application = application;
    }



    /**
     * Gets an appropriate portlet for a given classname of a portlet factory
     * and a given instanceIndex
     * 
     * @param create
     *            True to auto-create the portlet
     * @param newPortlet
     *            True if the portlet is newly created
     */
    public Portlet getPortletForClassname( String className,
            Value instanceIndex, boolean create, PortalView portalView,
            PortletConfig portletConfig, boolean newPortlet )
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        if( J.isEmpty( className ) ) {
            className = EmptyPortletFactory.class.getName();
        }
        // Two legacy names with the same index, such as ChartIntro01 and ChartIntro02 both at
        // index 0, would map to one key. When creating, and the index is among the duplicates
        // reported for the new and legacy names, the slot gets a free index and the rewritten
        // config is saved.
        if( legacyNames.containsKey( className ) ) {
            // Handle legacy class names
            String legacyName = className;
            className = legacyNames.get( className );
            PortalManager portalManager = PortalManager.getInstance(
                    application );
            if( create
                    && portalManager
                            .findDuplicateInstanceIndexes(
                                    className, legacyName )
                            .contains( instanceIndex.intValue() ) ) {
                instanceIndex =
                        new Value( portalManager.findFreeInstanceIndex(
                                className ) );
                portletConfig.setFactoryClass( className );
                portletConfig.setInstanceIndex( instanceIndex.intValue() );
                portalView.getPortalConfig().save();
            }
        }
        // The key uses the resolved name, so a legacy name and its factory name with the same
        // index hit the same cache entry.
        PortletKey key = new PortletKey( className, instanceIndex );
        Portlet portlet = portlets.get( key );
        if( portlet == null && create ) {
            PortletFactory factory = factories.get( className );
            // Class.forName throws ClassNotFoundException to the caller when the name cannot be
            // loaded.
            if( factory == null ) {
                @SuppressWarnings("unchecked")
                Class< PortletFactory > factoryClass =
                        ( Class< PortletFactory > )Class.forName( className );
                // The factory is fetched from the application's registered components rather than
                // instantiated here.
                factory =
                        application.getComponentOfType( factoryClass );
                factories.put( className, factory );
            }
            // With no factory, nothing is cached and null is returned.
            if( factory != null ) {
                portlet = factory.createPortlet( portalView, portletConfig,
                        newPortlet );
                portlets.put( key, portlet );
            }
        }
        return portlet;
    }



    /**
     * Key of a cached portlet: an empty class name maps to EmptyPortletFactory and a legacy name to
     * its factory, as in getPortletForClassname.
     */
    private PortletKey createKey( PortletConfig portletConfig ) {
        String className = portletConfig.getFactoryClass();
        if( J.isEmpty( className ) ) {
            className = EmptyPortletFactory.class.getName();
        }
        if( legacyNames.containsKey( className ) ) {
            className = legacyNames.get( className );
        }
        return new PortletKey( className, new Value( portletConfig.getInstanceIndex() ) );
    }



    /**
     * Only the in-memory cache is touched; stored preferences are left as they are.
     */
    public void removePortlet( PortletConfig portletConfig ) {
        PortletKey key = createKey( portletConfig );
        if( J.notNull( key ) && portlets.containsKey( key ) ) {
            portlets.remove( key );
        }
    }



    /**
     * Has an effect only for a cached ViewBasedPortlet whose portal view config is a
     * PortletTabConfig; otherwise it does nothing.
     */
    public void changePortletTabIndex( PortletConfig portletConfig,
            int tabIndex ) {
        PortletKey key = createKey( portletConfig );
        Portlet portlet = portlets.get( key );
        if( portlet instanceof ViewBasedPortlet ) {
            PortalConfig portalConfig =
                    ( ( ViewBasedPortlet )portlet ).getPortalView()
                            .getPortalConfig();
            if( portalConfig instanceof PortletTabConfig ) {
                ( ( PortletTabConfig )portalConfig )
                        .setTabIndex( tabIndex );
            }
        }
    }


    /**
     * Two-part compound key of the resolved class name and the instance index.
     */
    class PortletKey extends SimpleCompoundKey {
        public PortletKey( String className, Value instanceIndex ) {
            super( className, instanceIndex );
        }
    }



    /**
     * Always passes create and newPortlet as true; a portlet already cached under the key is
     * returned as it is. Instantiation and access errors are logged and turned into null, while
     * ClassNotFoundException reaches the caller.
     */
    public Portlet createNewPortletForClassname( PortalView portalView,
            PortletConfig portletConfig ) throws ClassNotFoundException {
        try {
            return getPortletForClassname( portletConfig.getFactoryClass(),
                    new Value( portletConfig.getInstanceIndex() ), true,
                    portalView, portletConfig, true );
        }
        catch( InstantiationException ex ) {
            BsmLogger.logger.fatal( ex );
            return null;
        }
        catch( IllegalAccessException ex ) {
            BsmLogger.logger.fatal( ex );
            return null;
        }
    }



    public static PortletManager getInstance( Application application ) {
        return application.getComponentOfType( PortletManager.class );
    }



    /**
     * Reads position index of each of the five lists; example: prefix "X" gives keys such as
     * "XPlugin.Class". Missing values default to a null class, index 0, null geometry, expanded
     * true and null extra config.
     */
    public static PortletConfig loadConfig( UserPreferences userPref,
            String prefix, int index ) {
        Value factoryClass = userPref.get( prefix + "Plugin.Class", index );
        Value geometry = userPref.get( prefix + "Plugin.Geometry", index );
        Value instanceIndex = userPref.get( prefix + "Plugin.Instance", index );
        Value expanded = userPref.get( prefix + "Plugin.Expanded", index );
        Value extraConfig = userPref.get( prefix + "Plugin.ExtraConfig", index );
        return new PortletConfig(
                J.isNull( factoryClass ) ? null : factoryClass.stringValue(),
                J.isNull( instanceIndex ) ? 0 : instanceIndex.intValue(),
                J.isNull( geometry ) ? null
                        : new Geometry( geometry.stringValue() ),
                J.isNull( expanded ) ? true : expanded.booleanValue(),
                J.isNull( extraConfig ) ? null : extraConfig.stringValue() );
    }



    /**
     * Removes all five lists together so their positions stay aligned.
     */
    public static void removeAllPortlets( UserPreferences userPref,
            String prefix ) {
        userPref.remove( prefix + "Plugin.Class" );
        userPref.remove( prefix + "Plugin.Geometry" );
        userPref.remove( prefix + "Plugin.Instance" );
        userPref.remove( prefix + "Plugin.Expanded" );
        userPref.remove( prefix + "Plugin.ExtraConfig" );
    }



    /**
     * Appends one entry to each list, so saving configs in order puts config n at position n for
     * loadConfig. Geometry is stored with toString and read back through the Geometry(String)
     * constructor.
     */
    public static void save( UserPreferences userPref, String prefix,
            PortletConfig portletConfig ) {
        userPref.add( prefix + "Plugin.Class",
                new Value( portletConfig.getFactoryClass() ) );
        userPref.add( prefix + "Plugin.Geometry",
                new Value( portletConfig.getGeometry().toString() ) );
        userPref.add( prefix + "Plugin.Instance",
                new Value( portletConfig.getInstanceIndex() ) );
        userPref.add( prefix + "Plugin.Expanded",
                new Value( portletConfig.getExpanded() ) );
        userPref.add( prefix + "Plugin.ExtraConfig",
                new Value( portletConfig.getExtraConfig() ) );
    }



    public PortletConfig createNewPortletForClassname( PortalView portalView,
            PortletClass portletClass, Geometry geometry ) {
        // Gui5 applications take the free index from IntroView, all others from PortalManager.
        int instanceIndex = application.gui5()
        ? IntroView.findFreeInstanceIndex( ( Gui5Application )application,
                portletClass )
        : PortalManager.getInstance( application ).findFreeInstanceIndex(
                portletClass );
        // A new slot always starts expanded and has no extra config.
        PortletConfig portletConfig = new PortletConfig(
                portletClass.getFactoryClass().getName(), instanceIndex,
                geometry, true, null );
        try {
            Portlet portlet =
                    createNewPortletForClassname( portalView, portletConfig );
            // A null portlet from a logged instantiation failure is skipped; only
            // ClassNotFoundException is caught.
            if( portlet != null ) {
                portletConfig.setInitialTitle( portlet.getTitle() );
                // A newly added portlet opens in customize mode, and its title becomes the
                // config's initial title.
                portlet.setCustomize( true );
            }
        }
        catch( ClassNotFoundException ex ) {
            application.log( ex );
        }
        // The config is returned even when the portlet could not be created.
        return portletConfig;
    }

}
