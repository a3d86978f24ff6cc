/*
 * Application component that tracks live PortalViews by generated id and scans saved portlet tabs
 * for instance indexes. register gives each view a fresh id and stores it weakly, so getPortalView
 * only finds views still referenced elsewhere. The index methods reload every tab's
 * PortletTabConfig from user preferences on each call and match entries by factory class name.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.intro.base.PortletTabConfig;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SimpleLocalIdGenerator;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class PortalManager  implements ApplicationComponent {

    /**
     * Source of portal ids; register formats each new id as a string, which becomes the map key.
     */
    private SimpleLocalIdGenerator ids = new SimpleLocalIdGenerator();

    /**
     * Weak map of views keyed by portal id; entries may vanish without removal, so lookups can
     * return null. The views are held weakly too, as each view holds its own id. All access is
     * synchronized on the map.
     */
    private WeakHashMap<String, WeakReference<PortalView>> portalViews = new WeakHashMap<>();

    private UserPreferences userPref;
    private IntroConfiguration introConfiguration;

    /**
     * Return the PortalManager component of the specified application
     *
     * @param application Application to look up the component in
     * @return PortalManager component
     */
    public static PortalManager getInstance( Application application ) {

        // Looks the component up in the application instead of creating one.
        return application.getComponentOfType( PortalManager.class );
    }


    public PortalManager( UserPreferences userPref, IntroConfiguration introConfiguration ) {
        this.userPref = userPref;
        this.introConfiguration = introConfiguration;
    }

    public PortalView getPortalView( String portalId ) {
        synchronized( portalViews ) {
            WeakReference<PortalView> portalView = portalViews.get( portalId );
            // Null means no entry for this id or a view that has already been collected.
            return portalView == null ? null : portalView.get();
        }
    }


    public void register( PortalView portalView ) {

        // The id is set on the view first because the map key is read back from the view; any
        // earlier id is overwritten.
        portalView.setPortalId( NumberUtils.formatInt( ids.newId() ) );
        synchronized(portalViews) {
            portalViews.put( portalView.getPortalId(), new WeakReference<>( portalView ) );
        }
    }

    public int findFreeInstanceIndex( PortletClass portletClass ) {

        return findFreeInstanceIndex( portletClass.getFactoryClass().getName() );
    }

    /**
     * Returns the smallest non-negative index unused by saved portlets of this class across all
     * tabs: with {0, 1, 3} in use the loop stops at 2, and with none it returns 0.
     */
    public int findFreeInstanceIndex( String className  ) {
        Set<Integer> usedIndexes = new HashSet<>();

        int tabCount = introConfiguration.getTabCount();
        for( int tabIndex = 0; tabIndex < tabCount; tabIndex++ ) {
            PortletTabConfig tabConfig = PortletTabConfig.load( userPref, tabIndex );

            for( PortletConfig portletConfig : tabConfig ) {
                if ( J.equal( className, portletConfig.getFactoryClass() ) ) {
                    usedIndexes.add( portletConfig.getInstanceIndex() );
                }
            }
        }

        int i = 0;
        while( usedIndexes.contains( i ) ) {
            i++;
        }
        return i;
    }

    /**
     * Collects indexes seen more than once among portlets whose factory class is className or, if
     * given, legacyName. Both names share one pool, so index 1 under the new name and index 1
     * under the legacy name count as a duplicate; an index seen three times is reported once.
     */
    public Set<Integer> findDuplicateInstanceIndexes( String className, String legacyName  ) {
        Set<Integer> usedIndexes = new HashSet<>();
        Set<Integer> duplicates = new HashSet<>();

        int tabCount = introConfiguration.getTabCount();
        for( int tabIndex = 0; tabIndex < tabCount; tabIndex++ ) {
            PortletTabConfig tabConfig = PortletTabConfig.load( userPref, tabIndex );

            for( PortletConfig portletConfig : tabConfig ) {
                if ( J.equal( className, portletConfig.getFactoryClass() ) ||
                     (legacyName != null && J.equal( legacyName, portletConfig.getFactoryClass() ) ) ) {

                    if ( ! usedIndexes.contains( portletConfig.getInstanceIndex() ) ) {
                        usedIndexes.add( portletConfig.getInstanceIndex() );
                    } else {
                        duplicates.add( portletConfig.getInstanceIndex() );
                    }
                }
            }
        }

        return duplicates;
    }

    public String debug() {
        StringBuffer result = new StringBuffer();

        result.append( "\n\n---------------------------------" );

        // Iterates the map under the same lock that the other methods take.
        synchronized( portalViews ) {
            for( String portalId : portalViews.keySet() ) {
                result.append( "\n****\nPortal " + portalId + "\n" );
                PortalView portalView = getPortalView( portalId );
                result.append( portalView == null ? "" : portalView.debug() );
            }
        }

        return result.toString();
    }
}
