/*
 * Shared, ready-made instances of the standard actions, created once when the class loads. Both
 * clipboard entries are ClipboardAsViewAction instances, so they share one name and access key and
 * differ only in caption.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizedString;

public class StandardActions
{

    
    public static final Action CHANGE_PASSWORD_ACTION =
        new ChangePasswordAction();
    
    
    public static final Action LOG_OFF_ACTION =
        new LogOffAction();
    
    
    public static final Action RELOAD_SERVER_ACTION =
        new ReloadServerAction();
    
    
    public static final Action TOGGLE_SIDEBAR_ACTION =
        new ToggleSidebarAction();
    
    
    public static final Action SHOW_INTRO_ACTION =
        new ShowIntroAction();
    
    
    public static final Action PRINT_VIEW_ACTION =
        new PrintViewAction();
    
    
    public static final Action CLIPBOARD_AS_VIEW_ACTION =
        new ClipboardAsViewAction( "fulltray", new LocalizedString( "Menu", "Open clipboard" ) );
    
    
    /**
     * Same action type as CLIPBOARD_AS_VIEW_ACTION, and so the same rights check, shown with the
     * caption "more".
     */
    public static final Action MORE_CLIPBOARD_ENTRIES_ACTION =
        new ClipboardAsViewAction( "fulltray", new LocalizedString( "System", "more" ) );

    
    public static final Action CLOSE_ALL_WINDOWS_ACTION =
		new CloseAllWindowsAction();
    
}
