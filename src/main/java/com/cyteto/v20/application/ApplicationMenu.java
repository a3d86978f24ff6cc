/*
 * Builds the application's menu tree under a root entry named "Default", reading it from a
 * semicolon-separated definition file in config. The file is chosen by whether the application
 * runs gui5. If the file is missing, the menu gets only Change Password and Logout entries, and
 * those actions are registered with the action manager when it lacks them. get walks the finished
 * tree along a dotted path and refuses entries that are not visible.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuImpl;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApplicationMenu extends MenuImpl implements ApplicationComponent {
    public static final String FILE_NAME = "config/Default.menu";
    public static final String FILE_NAME5 = "config/Default5.menu";

    public ApplicationMenu( Application application ) throws IOException {
        load( new File( Fullname.fullname( application.gui5() ? FILE_NAME5 : FILE_NAME ) ), application );
    }


    private void load( File file, Application application ) throws IOException {

        // The root is set before loading so every level-0 row below has a parent.
        SimpleMenuEntry root = new SimpleMenuEntry( null, application, "Default", new LocalizedString( "Menu", "Default" ) );
        setRoot( root );

        if( !file.exists() ) {
            // create only basic menu
            ActionManager actions = application.getActionManager();

            Action action1 = new Action( "ChangePassword", new LocalizedString( "Menu", "Change Password" ), "application.changePassword();", true,
                    true, null, null, null, null, null, null, Access.ALL_RIGHTS );
            // The action is saved only if the manager has none of that name; the menu entries
            // below are built either way.
            if( !actions.hasAction( "ChangePassword" ) ) {
                actions.addAction( action1, true );
            }

            Action action2 = new Action( "Logout", new LocalizedString( "Menu", "Logout" ), "application.logout();", true, true, null, null, null,
                    null, null, null, Access.ALL_RIGHTS );
            if( !actions.hasAction( "Logout" ) ) {
                actions.addAction( action2, true );
            }

            root.add( new SimpleMenuEntry( root, application, action1 ) );
            root.add( new SimpleMenuEntry( root, application, action2 ) );

        }
        else {
            // Maps a nesting level to the entry that acts as parent for rows at that level; level
            // 0 is the root.
            StrictMap<Integer, MenuEntry> levels = new StrictHashMap<Integer, MenuEntry>();
            levels.put( 0, root );
            CollectionDocument definition = CSVDatastore.readFile( file, ";", "\"", application, true, false, false );

            Map<String, Document> duplicates = new HashMap<String, Document>();
            // First pass only reports duplicate names in column 1: each repeat of a trimmed name
            // is logged as an error, and nothing is removed from the definition.
            for( int i = 0; i < definition.getDocumentCount(); i++ ) {
                Document document = definition.getDocument( i );
                String level = document.stringValue( 0 );
                if( level != null ) {
                    if( level.trim().startsWith( "//" ) )
                        continue;

                }
                String name = document.stringValue( 1 );
                if( name != null ) {
                    name = name.trim();
                    if( duplicates.containsKey( name ) ) {
                        application.log( "#################################################" );
                        application.log( "ERROR in file " + file.getName() + ", Duplicate entry name " + name );
                    }
                    else {
                        duplicates.put( name, document );
                    }
                }

            }
            for( int i = 0; i < definition.getDocumentCount(); i++ ) {
                Document document = definition.getDocument( i );
                // The string concatenation turns a null cell into "null", so this check does not
                // fail on a null value.
                if( ("" + document.getValue( 0 )).trim().startsWith( "//" ) ) {
                    // line is commented out
                    continue;
                }

                int level = MenuUtils.getLevel( document );
                MenuEntry parent = levels.get( level );
                MenuEntry menuEntry = MenuUtils.loadEntry( application, parent, document, GuiAcl.MENU );
                // A loaded entry becomes the parent for the next level. With rows at levels
                // 0,1,1,0,1, the first row goes under the root, the next two under it, the fourth
                // under the root again, and the fifth under the fourth. When loadEntry returns
                // null, the level map is left as it was, so deeper rows attach to the previous
                // entry at that level.
                if( menuEntry != null ) {
                    levels.put( level + 1, menuEntry );
                }
            }
        }
    }


    public MenuEntry get( String path ) throws AccessException {
        // A path such as "File.Open" is resolved one segment at a time from the root, using find
        // on each entry.
        String[] elements = path.split( "\\." );
        MenuEntry menuEntry = getRoot();
        for( String element : elements ) {
            menuEntry = (MenuEntry)menuEntry.find( element );
            if( menuEntry == null ) {
                return null;
            }
            if( !menuEntry.getVisible() ) {
                // A segment that exists but is not visible throws instead of returning null, so
                // callers can tell "no access" apart from "not found".
                throw new AccessException( Phrase.noAccessTo( element ) );
            }
        }
        return menuEntry;
    }
}
