/*
 * Builds a clipboards menu holding two clipboard entries, one stored under the user registry scope
 * and one under the global scope. The constructor only sets the menu's label and icons. The
 * entries are added in setApplication, because each entry's registry path is built from the
 * application's scope path.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Menu for clipboards 
 */
public class ClipboardsMenuPlugin extends DynamicMenu implements Constants
  {

  public ClipboardsMenuPlugin()
    {
    super( 
      null, 
      null,
      "Clipboards", 
      new LocalizedString( "Clipboard", "Clipboards" ),
      "clipboard_i1_16.gif",
      "clipboard_i1_16.gif"
      );
    }

  public void setApplication( Application application ) 
    {
    super.setApplication( application );
    // The registry path is the application's user-scope path with ".clipboard" appended. The
    // global entry below differs only in scope and label.
    MenuEntry userClipboard = new ClipboardMenuPlugin(
        application, 
        "User clipboard",
        new LocalizedString( "Clipboard", "User clipboard" ),
        Server.getServer().getRegistry(),
        application.getPathForScope( REG_USER ) + ".clipboard"
        );
    add( userClipboard );         
    MenuEntry globalClipboard = new ClipboardMenuPlugin(
        application, 
        "Global clipboard",
        new LocalizedString( "Clipboard", "Global clipboard" ),
        Server.getServer().getRegistry(),
        application.getPathForScope( REG_GLOBAL ) + ".clipboard"
        );
    add( globalClipboard );         
    }

  }
