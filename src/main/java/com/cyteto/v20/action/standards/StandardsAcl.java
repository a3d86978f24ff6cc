/*
 * Access control keys for the standard actions. Each key is built from a BuildAcl area, a key
 * string and a localized caption. The actions use each key's getName() as their action name, so a
 * key fixes both the rights and the name.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.locale.LocalizedString;

public class StandardsAcl
{

    
    /**
     * Placed under BuildAcl.ADMIN_AREA, while the other keys here sit under the view or main menu
     * areas.
     */
    public static final AccessControlKey RELOAD_SERVER =
        new SimpleKey( BuildAcl.ADMIN_AREA, "ReloadServer",
            new LocalizedString( "Menu", "ReloadServerConfiguration" ) );

    
    public static final AccessControlKey TOGGLE_SIDEBAR =
        new SimpleKey( BuildAcl.VIEW_MENU, "ToggleSidebar",
            new LocalizedString( "Menu", "Sidebar" ) );

    
    public static final AccessControlKey SHOW_INTRO =
        new SimpleKey( BuildAcl.VIEW_MENU, "ShowIntro",
            new LocalizedString( "NavigationBar", "Intro" ) );

    
    public static final AccessControlKey PRINT_VIEW =
        new SimpleKey( BuildAcl.VIEW_MENU, "PrintView",
            new LocalizedString( "Tooltip", "Print version" ) );
    
    
    public static final AccessControlKey CLIPBOARD_AS_VIEW =
        new SimpleKey( BuildAcl.MAIN_MENU, "ClipboardAsView",
            new LocalizedString( "Document", "Clipboard" ) );
    
    
    /**
     * Used by CloseAllWindowsAction.
     */
    public static final AccessControlKey CLOSE_ALL_WINDOWS =
        new SimpleKey( BuildAcl.MAIN_MENU, "CloseAllWindows",
            new LocalizedString( "System", "Close all windows" ) );

	
}
