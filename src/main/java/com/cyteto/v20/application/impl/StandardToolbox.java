/*
 * Builds the tool menu when constructed, from config/Default.tools as resolved by Fullname. A root
 * entry named Default is always set. If the file is absent, Change Password and Logout actions are
 * registered when missing and placed under the root. Otherwise each CSV row becomes an entry hung
 * under the newest entry of the level above it.
 */
package com.cyteto.v20.application.impl;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationToolbox;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuImpl;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StandardToolbox extends MenuImpl implements ApplicationToolbox,
      ApplicationComponent
{
   public static final String FILE_NAME = "config/Default.tools";

   public StandardToolbox( Application application )
         throws IOException
   {
      super();
      load( new File( Fullname.fullname( FILE_NAME ) ), application );
   }
   
   
   private void load( File file, Application application )
         throws IOException
   {
      SimpleMenuEntry root = new SimpleMenuEntry( null, application, "Default",
            new LocalizedString( "Menu", "Default" ) );
      setRoot( root );
      
      if ( ! file.exists() )
      {
         ActionManager actionManager = application.getActionManager();
         
         Action changePasswordAction = new Action( "ChangePassword", new LocalizedString("Menu", "Change Password"),
               "application.changePassword();", true, true, null, null, null, null, null, null, Access.ALL_RIGHTS );
         // An action already registered under this name is kept, but the menu entry below is still
         // built from the newly created action object.
         if( ! actionManager.hasAction( "ChangePassword" ))
            actionManager.addAction( changePasswordAction, true );

         Action logoutAction = new Action( "Logout", new LocalizedString("Menu", "Logout"), "application.logout();", true, true, null, null, null, null, null, null, Access.ALL_RIGHTS );
         if( ! actionManager.hasAction( "Logout" ))
            actionManager.addAction( logoutAction, true );
         
         root.add( new SimpleMenuEntry( root, application, changePasswordAction ) );
         root.add( new SimpleMenuEntry( root, application, logoutAction ) );
      
      }
      else
      {
         // Maps a level, written as a string, to the entry that rows of that level attach to;
         // level 0 is the root.
         Map<String,MenuEntry> levels = new HashMap<String,MenuEntry>();
         levels.put( "0", root );
         CollectionDocument definition = CSVDatastore.readFile( file, ";", "\"",
               application, true, false, false );
         for ( int i = 0; i < definition.getDocumentCount(); i++ )
         {
            Document document = definition.getDocument( i );
            int level = MenuUtils.getLevel( document );
            // The parent is the entry most recently stored for this level, so rows must come in
            // tree order. Example: rows at levels 0, 1, 1, 0 put both level-1 rows under the first
            // row, and the last row under the root.
            AbstractMenuEntry parent = (AbstractMenuEntry) levels.get( ""
                  + level );
            MenuEntry menuEntry = MenuUtils.loadEntry( application, parent, document,
                  GuiAcl.TOOL );
            // Storing under level+1 replaces the earlier entry there, so the following deeper rows
            // attach to this newest entry.
            levels.put( "" + ( level + 1 ), menuEntry );
         }

      }
   }
   

}
