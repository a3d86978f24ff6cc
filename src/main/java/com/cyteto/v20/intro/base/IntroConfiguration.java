/*
 * Holds one user's intro tab settings (tab count, index of the tab shown first, and captions keyed
 * by tab index) and keeps them in user preferences under the "intro.Intro." keys. When the
 * constructor calls load, a forced user or group template may be copied in first, then count and
 * default tab are read, old per-type caption keys are migrated, and missing captions get defaults,
 * with a save only if something changed. removeTab and swap rewrite portlet tab configs at once
 * and tell the PortletManager about moved portlets, but count, default tab and captions reach
 * preferences only when save is called.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.PortletManager;
import com.cyteto.v20.intro.templates.IntroTemplates;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.util.UserPrefUtils;
import com.cyteto.v20.util.StringList;

import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class IntroConfiguration
                implements ApplicationComponent

{

    /**
     * Logging support
     */
    protected static Logger logger = Logger.getLogger( "bsm" );

    /**
     * Every key is this prefix plus a name, e.g. "intro.Intro.TabCount".
     */
    private static final String prefix = "intro.Intro.";

    // user preferences
    protected UserPreferences userPref;

    /**
     * save always stores this as an integer, but load also accepts names such as "CLASSIC" or
     * "MY3" under the same key.
     */
    private int defaultTab;

    /**
     * Captions may have gaps; save fills them with null entries up to the highest index.
     */
    private SortedMap<Integer,String> tabCaptions = new TreeMap<> ();

    /**
     * Kept at 10 when no TabCount preference exists or the stored value is below 1.
     */
    private int tabCount = 10;

    private Application application;

    private PortletManager portletManager;

    public IntroConfiguration ( Application application, UserPreferences userPref )
    {
        this ( application, userPref, true );
    }

    /**
     * With load false nothing is read from preferences, leaving default tab 0, tab count 10 and no
     * captions.
     */
    public IntroConfiguration ( Application application, UserPreferences userPref, boolean load )
    {
        this.userPref = userPref;
        this.application = application;
        this.portletManager = PortletManager.getInstance( application );

        if ( load )
        {
            load();
        }
    }

    public int getDefaultTab ()
    {
        return defaultTab;
    }

    public void setDefaultTab ( int defaultTab )
    {
        this.defaultTab = defaultTab;
    }

    /**
     * Maps the stored intro type to a tab index: CLASSIC is 0, MODULES is 1, "MY" plus n is 2 + n
     * (e.g. "MY3" gives 5), anything else is read as a plain index; a null value leaves the
     * current index as it is.
     */
    private void setDefaultTab ( Value introTypeName )
    {
        if ( J.notNull( introTypeName ) )
        {
            String name = introTypeName.stringValue();

            if ( name.equals( "CLASSIC" ) )
            {
                defaultTab = 0;
            }
            else if ( name.equals( "MODULES" ) )
            {
                defaultTab = 1;
            }
            else if ( name.startsWith( "MY" ) )
            {
                name = J.after( name, "MY" );
                defaultTab = 2 + Value.toInt( name );
            }
            else
            {
                // assume that we have a tab index
                defaultTab = Value.toInt( name );
            }
        }
    }

    protected void load ()
    {
        // Reset so that a user without an IntroType preference starts on tab 0.
        defaultTab = 0;

        // Read before any template is applied, so the user's earlier choice of start tab survives
        // the template copy and is applied again below.
        Value introTypeName = userPref.get( prefix + "IntroType" );

        User user = application.getUser();
        Group group = null;
        // Without a default role there is no group, which turns off the group template.
        Integer role = user.getDefaultRole();
        if ( role != null )
        {
            group = application.getAccessManager().getGroupById(
                            application.getClientId(),
                            role );
        }

        // check if user or group templates are available that will either overwrite
        // the user configuration or that will be used if the user has no config yet
        boolean useUserTemplate = user.getForceIntroTemplate()
                        && J.notEmpty( user.getIntroTemplate() );
        boolean useGroupTemplate = group != null
                        && group.getForceIntroTemplate()
                        && J.notEmpty( group.getIntroTemplate() );
        // A template is applied when the user has no saved config yet or when a forced template
        // exists; the user's template wins over the group's. With no config and nothing forced,
        // templateName stays null and only the defaults below apply.
        if ( !userHasConfig( application ) || useUserTemplate || useGroupTemplate )
        {
            // copy intro template to user config
            String templateName = null;
            if ( useUserTemplate )
            {
                templateName = user.getIntroTemplate();
            }
            else if ( useGroupTemplate )
            {
                templateName = group.getIntroTemplate();
            }
            if ( J.notEmpty ( templateName )
                            && IntroTemplates.templateExists( application, templateName, false ) )
            {
                try
                {
                    // The template is loaded into a separate object, given the old start tab and
                    // saved before the preference reads below.
                    IntroConfiguration introConfig = IntroTemplates.load( application, templateName );

                    // keep old default tab index
                    introConfig.setDefaultTab( introTypeName );

                    introConfig.save();
                }
                catch ( IOException ex )
                {
                    application.log( ex, "Error loading intro template for group '"
                                    + group
                                    + "' : "
                                    + templateName );
                }
            }
        }

        // A missing preference keeps the current count; a stored value below 1 falls back to 10.
        Value tabCountValue = userPref.get( prefix + "TabCount" );
        if ( tabCountValue != null )
        {
            tabCount = tabCountValue.intValue();
        }
        if ( tabCount < 1 )
        {
            tabCount = 10;
        }

        setDefaultTab( introTypeName );
        // Clamps to the last tab, e.g. "MY9" gives 11, which becomes 9 with 10 tabs.
        if ( defaultTab >= tabCount )
        {
            defaultTab = tabCount - 1;
        }

        // load tab captions
        tabCaptions.clear();
        boolean needSave = false;

        // load legacy tab captions
        needSave |= loadLegacy( 0, "CaptionClassic" );
        needSave |= loadLegacy( 1, "CaptionModule" );
        needSave |= loadLegacy( 2, "CaptionMyIntro1" );
        needSave |= loadLegacy( 3, "CaptionMyIntro2" );
        needSave |= loadLegacy( 4, "CaptionMyIntro3" );
        needSave |= loadLegacy( 5, "CaptionMyIntro4" );
        needSave |= loadLegacy( 6, "CaptionMyIntro5" );
        needSave |= loadLegacy( 7, "CaptionMyIntro6" );
        needSave |= loadLegacy( 8, "CaptionMyIntro7" );
        needSave |= loadLegacy( 9, "CaptionMyIntro8" );
        needSave |= loadLegacy( 10, "CaptionMyIntro9" );

        // Indexed captions are read after the legacy ones and so replace them at the same index;
        // null entries are skipped.
        String prefName = prefix + "TabCaption";
        int count = userPref.count( prefName );
        for ( int i = 0; i < count; i++ )
        {
            Value caption = userPref.get( prefName, i );

            if ( J.notNull( caption ) )
                tabCaptions.put( i, caption.stringValue() );
        }

        // make sure all captions are set
        for ( int i = 0; i < tabCount; i++ )
        {
            if ( getTabCaption( i ) == null )
            {
                String caption = application.getCaption( "System", "Intro" );
                if ( i == 0 )
                {
                    caption = application.getCaption( "Value.IntroType", "CLASSIC" );
                }
                else if ( i == 1 )
                {
                    caption = application.getCaption( "Value.IntroType", "MODULES" );
                }
                else if ( i == 2 )
                {
                    caption = application.getCaption( "Value.IntroType", "MY" );
                }
                setTabCaption( i, caption );
                needSave = true;
            }
        }

        if ( needSave )
        {
            save();
        }
    }

    /**
     * Moves one old caption key to its tab index and deletes the key; returns true only when the
     * key existed, so the removal gets saved.
     */
    private boolean loadLegacy ( int tabIndex, String tabTypeName )
    {
        boolean needSave = false;
        Value caption = userPref.get( prefix + tabTypeName );
        if ( caption != null )
        {
            userPref.remove( prefix + tabTypeName );
            needSave = true;
            tabCaptions.put( tabIndex, caption.stringValue() );
        }
        return needSave;
    }

    /**
     * Captions are written as a dense list from 0 to the highest key, e.g. keys {0, 1, 4} give
     * five entries with nulls at 2 and 3.
     */
    public void save ()
    {
        userPref.set( prefix + "TabCount", new Value( tabCount ) );
        userPref.set( prefix + "IntroType", new Value( defaultTab ) );
        ValueList captions = new ValueList();
        if ( !tabCaptions.isEmpty() )
        {
            int highest = 0;
            for ( int index : tabCaptions.keySet() )
            {
                highest = Math.max( highest, index );
            }
            for ( int i = 0; i <= highest; i++ )
            {
                captions.add( tabCaptions.get( i ) );
            }
        }
        UserPrefUtils.setValues( userPref, prefix + "TabCaption", captions );
    }

    /**
     * Clears the tab's portlets and config, then moves the emptied tab to the end by swapping it
     * with each following neighbour. E.g. with 5 tabs, removing tab 1 swaps (1,2), (2,3), (3,4),
     * so old tab 2 becomes 1 and the count drops to 4. Since swap also moves the start tab, a
     * start tab after the removed one shifts down with it.
     */
    public void removeTab ( int tabIndex )
    {
        // remove portlet configs for the tab to remove
        PortletTabConfig tabConfig = PortletTabConfig.load( userPref, tabIndex );
        for ( PortletConfig portletConfig : tabConfig.getPortletConfigs() )
        {
            portletManager.removePortlet( portletConfig );
        }
        tabConfig.setColumnCount( 3 );
        tabConfig.clear();
        tabConfig.save();

        // Removed first, so a null caption is what travels to the end with the swaps.
        tabCaptions.remove( tabIndex );

        // move all following tab configs and captions one slot to the front
        for ( int i = tabIndex; i < tabCount - 1; i++ )
        {
            // thats pretty cpu intensive, but ok
            swap( i, i + 1 );
        }

        tabCount--;
        // The tabCount > 0 check stops the start tab from becoming -1 when the last tab is
        // removed.
        if ( defaultTab >= tabCount && tabCount > 0 )
        {
            defaultTab = tabCount - 1;
        }
    }

    /**
     * Captions change only in memory, while both portlet tab configs are re-indexed and saved
     * here, and live portlets are moved to their new index.
     */
    public void swap ( int firstTab, int secondTab )
    {
        // swap captions
        String firstCaption = getTabCaption( firstTab );
        String secondCaption = getTabCaption( secondTab );
        setTabCaption( firstTab, secondCaption );
        setTabCaption( secondTab, firstCaption );

        // swap portlet tab configs
        PortletTabConfig firstConfig = PortletTabConfig.load( userPref, firstTab );
        // Both configs are loaded before either is saved, so saving the first cannot overwrite the
        // second before it is read.
        PortletTabConfig secondConfig = PortletTabConfig.load( userPref, secondTab );
        firstConfig.setTabIndex( secondTab );
        secondConfig.setTabIndex( firstTab );

        // all portlets on the first tab will now be displayed on the second tab and vice versa,
        // so update all portlet instances on the tabs!
        for ( PortletConfig portletConfig : firstConfig.getPortletConfigs() )
        {
            portletManager.changePortletTabIndex( portletConfig, secondTab );
        }
        for ( PortletConfig portletConfig : secondConfig.getPortletConfigs() )
        {
            portletManager.changePortletTabIndex( portletConfig, firstTab );
        }

        firstConfig.save();
        secondConfig.save();

        // start intro on the swapped tab if the default tab gets swapped
        if ( getDefaultTab() == firstTab )
        {
            setDefaultTab( secondTab );
        }
        else if ( getDefaultTab() == secondTab )
        {
            setDefaultTab( firstTab );
        }
    }

    public void setTabCaption ( int tabIndex, String caption )
    {
        tabCaptions.put( tabIndex, caption );
    }

    public String getTabCaption ( int tabIndex )
    {
        return tabCaptions.get( tabIndex );
    }

    public int getTabCount ()
    {
        return tabCount;
    }

    public void setTabCount ( int tabCount )
    {
        this.tabCount = tabCount;
    }

    /**
     * Checks the application's UserPreferences component, not any instance's userPref, for a
     * stored IntroType key.
     */
    public static boolean userHasConfig ( Application application )
    {
        UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
        return userPreferences.has( prefix + "IntroType" );
    }

    @Override
    public String toString ()
    {
        return debug();
    }

    /**
     * Only tabs from index 2 upward are listed, each with its portlet config indented by two
     * spaces.
     */
    public String debug ()
    {
        StringList debug = new StringList( "\n" );
        debug.add( "Intro contains " + tabCount + " tabs:" );
        for ( int i = 2; i < tabCount; i++ )
        {
            debug.add( getTabCaption( i ) + ": " );
            debug.add( PortletTabConfig.load( userPref, i ).debug( "  " ) );
        }
        return debug.toString();
    }

    /**
     * Returns the IntroConfiguration component registered with the application rather than
     * building a new one.
     */
    public static IntroConfiguration getInstance ( Application application )
    {
        return application.getComponentOfType(
                        IntroConfiguration.class );
    }
}
