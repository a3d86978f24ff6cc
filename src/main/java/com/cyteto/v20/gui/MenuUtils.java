/*
 * Builds and navigates trees of MenuEntry objects. loadEntry turns one row of a menu definition
 * document into an entry and adds it to the given parent. It reads fields 1 to 10 through
 * getField, and getLevel reads field 0, which loadEntry does not use. Plain actions are registered
 * or refreshed in the application's action manager through findAction, which keys them by an
 * access control path. getFlatList and getSelected collect entries from an existing tree, while
 * getPath and followPath convert between an entry and a separator-joined path of names.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.util.AclUtils;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.RefMenuEntry;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static methods for menu manipulation (internal)
 */
public class MenuUtils {

    /**
     * Returns a list of all entries including the entry itself.
     */
    public static List<MenuEntry> getFlatList( MenuEntry entry ) {
        List<MenuEntry> result = new ArrayList<MenuEntry>();
        getFlatList( entry, result );
        return result;
    }


    /**
     * Pre-order depth-first walk: each entry is added before its children, so the first element of
     * the result is the starting entry. Children are visited only when getChildrenResolved() is
     * true, so unresolved subtrees are left out rather than loaded, and a null iterator counts as
     * no children.
     */
    private static void getFlatList( MenuEntry entry, List<MenuEntry> result ) {
        result.add( entry );
        if( entry.getChildrenResolved() ) {
            Iterator i = entry.iterator();
            while( i != null && i.hasNext() ) {
                getFlatList( (MenuEntry)i.next(), result );
            }
        }
    }


    /**
     * Returns all menu entries which are selected
     */
    public static List<MenuEntry> getSelected( List<MenuEntry> entries ) {
        List<MenuEntry> result = new ArrayList<MenuEntry>();
        // Keeps the input order and tests each entry only by its own getSelected(), not its
        // children's; passing the output of getFlatList covers whole subtrees.
        for( int i = 0; i < entries.size(); i++ ) {
            MenuEntry entry = entries.get( i );
            if( entry.getSelected() ) result.add( entry );
        }
        return result;
    }


    /**
     * Creates a menu entry according to a document specification.
     */
    public static MenuEntry loadEntry(
            Application application, MenuEntry parent, Document document, AccessControlKey parentKey ) {

        // Stays null when the action name is missing, when a plugin or component cannot be loaded,
        // or when a ref: entry comes while gui5 is off; in those cases nothing is added to the
        // parent.
        MenuEntry result = null;

        // Fields are read by position; getField turns missing, blank or empty-quoted fields into
        // null, so later checks mostly need only a null test.
        String actionName = getField( document, 1 );
        String caption = getField( document, 2 );
        String actionCommand = getField( document, 3 );

        String enabledContext = getField( document, 4 );
        String disabledContext = getField( document, 5 );
        String visibleContext = getField( document, 6 );
        String invisibleContext = getField( document, 7 );

        String image = getField( document, 8 );
        String disabledImage = getField( document, 9 );
        String secondaryActionCommand =  getField( document, 10 );


        // The prefix of the action name picks the kind of entry: java: creates a plugin class,
        // pico: fetches a component, ref: builds a reference entry, and any other name becomes a
        // plain action.
        if( actionName != null ) {

            // Java class
            if( actionName.startsWith( "java:" ) ) {
                // Example: "java: a.b.Plugin#left" gives class name a.b.Plugin and extra parameter
                // left; without a '#' the parameter stays null.
                String className = J.after( actionName, "java:" ).trim();
                String param = null;
                if( className.indexOf( "#" ) != -1 ) {
                    param = J.afterFirst( className, "#" );
                    className = J.beforeFirst( className, "#" );
                }

                // The class needs a public no-argument constructor; any failure, including a
                // missing class or one that is not a MenuPlugin, is caught as Throwable and only
                // logged.
                try {
                    Class<? extends MenuPlugin> pluginClass = (Class<? extends MenuPlugin>)Class.forName( className );
                    MenuPlugin plugin = (MenuPlugin)pluginClass.newInstance();
                    plugin.setExtraParam( param );
                    plugin.setApplication( application );
                    parent.add( plugin );
                    plugin.setParent( parent );
                    result = plugin;
                }
                catch( Throwable ex ) {
                    application.log( ex, "Cannot initialize menu plugin: " + actionName );
                }
            }

            // Lifecycle
            else if( actionName.startsWith( "pico:" ) ) {
                try {
                    // The entry is not instantiated here; the application is asked for an existing
                    // component of that class, and a null answer is only logged.
                    String classname = StringUtils.after( actionName, "pico:").trim();
                    Class<? extends MenuEntry> pluginClass = (Class<? extends MenuEntry>)Class.forName( classname );
                    MenuEntry entry = application.getComponentOfType( pluginClass );
                    if( entry == null ) {
                        application.log( "Cannot load toolbox entry: " + actionName );
                    }
                    else {
                        parent.add( entry );
                        result = entry;
                        entry.setParent( parent );
                    }
                }
                catch( Exception ex ) {
                    application.log( ex, "Error loading menu entry: " + actionName );
                }
            }

            // Gui5 / Ajax
            else if( actionName.startsWith( "ref:" ) ) {
                // With gui5 off, a ref: entry is skipped without a log message and the method
                // returns null.
                if( application.gui5() ) {
                    Gui5Ref ref = new Gui5Ref( J.after( actionName, "ref:" ).trim() );
                    result = new RefMenuEntry( application, parent, ref );
                    parent.add( result );
                }
            }

            // Action
            else {

                // Guess default caption
                String category = "Menu";
                // A caption of the form category|text splits at the first '|', so "File|Open"
                // gives category File and text Open; without a '|' the category stays Menu.
                if( caption != null ) {
                    int i = caption.indexOf( '|' );
                    if( i != -1 ) {
                        category = caption.substring( 0, i );
                        caption = caption.substring( i + 1 );
                    }
                }

                // Create caption
                LocalizedString actionCaption = new LocalizedString( category, caption );
                // Without an explicit image, the icon known for the action command is looked up
                // and turned into an image name by ImageUtils.
                if( J.isEmpty( image ) && J.notNull( actionCommand ) ) {
                    image = ImageUtils.imageFromIcon( ActionCommand.findIcon( application, actionCommand ) );
                }


                // Create action
                Action action = findAction(
                        application, actionName, actionCaption, actionCommand,
                        enabledContext, disabledContext, visibleContext, invisibleContext,
                        image, disabledImage, parentKey );

                // Create entry
                SimpleMenuEntry entry = new SimpleMenuEntry( parent, application, action );


                // Secondary action
                if( J.notNull( secondaryActionCommand ) && actionAllowed( secondaryActionCommand, application ) ) {
                    // The secondary action gets the suffix _Secondary on its name and 2 on its
                    // caption. It reuses the primary's context expressions and images.
                    String secondaryActionName = actionName + "_Secondary";
                    LocalizeableChain secondaryActionCaption = new LocalizedString( actionCaption )
                            .append( "2" );

                    Action secondaryAction = findAction(
                            application, secondaryActionName, secondaryActionCaption, secondaryActionCommand,
                            enabledContext, disabledContext, visibleContext, invisibleContext,
                            image, disabledImage, parentKey );

                    entry.setSecondaryAction( secondaryAction );
                }

                // Insert entry
                parent.add( entry );
                result = entry;

                // Register action contexts
                if( action.getEnabledContext() != null ) {
                    // Each non-null context of the resulting action is registered under
                    // Action_<name>.<kind>Context, e.g. Action_X.enabledContext. The values are
                    // read from the action returned by findAction, so for a reused action they are
                    // the updated ones.
                    application.getContextManager().addContext(
                            "Action_" + action.getName() + ".enabledContext",
                            action.getEnabledContext() );
                }
                if( action.getDisabledContext() != null ) {
                    application.getContextManager().addContext(
                            "Action_" + action.getName() + ".disabledContext",
                            action.getDisabledContext() );
                }
                if( action.getVisibleContext() != null ) {
                    application.getContextManager().addContext(
                            "Action_" + action.getName() + ".visibleContext",
                            action.getVisibleContext() );
                }
                if( action.getInvisibleContext() != null ) {
                    application.getContextManager().addContext(
                            "Action_" + action.getName() + ".invisibleContext",
                            action.getInvisibleContext() );
                }
            }
        }

        return result;
    }


    /**
     * A "create:" command is only allowed if the user may create the given document type.
     */
    private static boolean actionAllowed( String actionCommand, Application application ) {
        // Example: create:Invoice passes only if Invoice is among the current user's creatable
        // document types; the type is trimmed before the lookup.
        if( actionCommand.startsWith( "create:" ) ) {
            String documentType = StringUtils.after( actionCommand, "create:" ).trim();
            Set<String> creatableDocuments = application.getUser().getCreatableDocuments( application.getAccessManager() );
            return creatableDocuments.contains( documentType );
        }
        else {
            return true;
        }
    }


    /**
     * Dots determine the depth of a document 
     */
    public static int getLevel( Document document ) {
        // Returns 0 when field 1 is null; otherwise it returns the length of the trimmed field 0,
        // so "  ..  " gives 2. Any characters count, not only dots, and a null field 0 also gives
        // 0.
        if( document.getValue( 1 ).isNull() ) return 0;
        else return document.stringValue( 0 ) == null ? 0 : document.stringValue( 0 ).trim().length();
    }


    /**
     * Side effect: Empty strings are removed, translated to null
     */
    private static String getField( Document document, int index ) {
        // An index past the last field returns null instead of reading out of range; with 4
        // fields, index 4 and above give null.
        if( document.size()-1 < index ) return null;

        String result = document.stringValue( index );
        if( result != null ) {
            result = result.trim();
            // Strips one pair of enclosing double quotes after trimming, so ' "Open" ' becomes
            // Open. A lone quote is kept because the length must be at least 2, and "" becomes
            // empty and so null.
            if( result.length() >= 2 && result.startsWith( "\"" ) && result.endsWith( "\"" ) ) {
                result = result.substring( 1, result.length()-1 );
            }
        }
        if( result != null && result.length() == 0 ) return null;
        return result;
    }


    /**
     * Returns the action which should be executed by a certain menu entry. 
     */
    public static Action findAction(
            Application application, String actionName, LocalizeableObject caption, String actionCommand,
            String enabledContext, String disabledContext, String visibleContext, String invisibleContext,
            String image, String disabledImage, AccessControlKey parentKey ) {

        // parentKey is compared by reference with GuiAcl.TOOL: tool entries get a ToolEntryKey,
        // and every other parent a MenuEntryKey.
        AccessControlKey key = null;
        if( parentKey == GuiAcl.TOOL ) key = new ToolEntryKey( actionName );
        else key = new MenuEntryKey( actionName );

        // The action manager knows the action by this dotted access control path, not by the raw
        // action name.
        String internalActionName = CollectionUtils.toString( AclUtils.getPath( key ), "." );

        // Loading the same definition again creates no second action: the registered one is
        // updated with the new caption, command, contexts and images, and returned.
        if( !application.getActionManager().hasAction( internalActionName ) ) {
            Action action = new Action(
                    internalActionName, caption, actionCommand,
                    true, true, enabledContext, disabledContext, visibleContext, invisibleContext,
                    image, disabledImage,
                    Access.ALL_RIGHTS
                    );
            application.getActionManager().addAction( action, true );
            return action;
        }
        else {
            Action action = application.getActionManager().getActionOldStyle( internalActionName );
            // The object returned by updateAction is what the caller gets, not the one fetched
            // just before.
            action = application.getActionManager().updateAction(
                    action.getName(), caption, actionCommand,
                    enabledContext, disabledContext, visibleContext, invisibleContext,
                    image, disabledImage );
            return action;
        }
    }
    
    
    /**
     * Markers are tried in a fixed order and the text before the first one found is returned:
     * "save_b1_x.gif" gives save, "open_16.gif" gives open. Null gives null, and a name without
     * any marker comes back unchanged.
     */
    public static String extractIcon( String image ) {
        if( image == null ) return null;
        int sep = image.indexOf( "_b1_" );
        if( sep != -1 ) {
            return image.substring( 0, sep );
        }
        sep = image.indexOf( "_i1_" );
        if( sep != -1 ) {
            return image.substring( 0, sep );
        }
        sep = image.indexOf( "_16.gif" );
        if( sep != -1 ) {
            return image.substring( 0, sep );
        }
        sep = image.indexOf( "_12.gif" );
        if( sep != -1 ) {
            return image.substring( 0, sep );
        }
        return image;
    }
    
    
    /**
     * Returns the path of a MenuEntry. Path is built from names,
     * e. g. "navigation/general/sub3".
     */
    public static String getPath( MenuEntry entry, String sep ) {
        // Recurses up to the root, so the result starts with the root's name; root navigation,
        // child general and grandchild sub3 joined with / give navigation/general/sub3.
        MenuEntry parent = entry.getParent();
        String path = entry.getName();
        if( parent != null ) path = getPath( parent, sep ) + sep + path;
        return path;
    }


    /**
     * The counterpart to getPath
     * @param base The parent entry from which to start
     * @param path The path of the entry to be searched, relative to the parent
     * @return The entry if found, or null if not found
     */
    public static MenuEntry followPath( 
            MenuEntry base, 
            String path, 
            String sep, 
            boolean useAccessControl ) {
        
        // The path is consumed one segment at a time: the text before the first separator is
        // resolved with base.find, and the rest is followed from the child found.
        String first = StringUtils.beforeFirst( path, sep );
        MenuEntry child = (MenuEntry)base.find( first );
        if( child != null ) {
            // With access control on, an invisible entry at any step ends the search with null,
            // even if deeper entries exist.
            if( useAccessControl && !child.getVisible() ) return null;
            path = StringUtils.afterFirst( path, sep );
            // When no separator remains, afterFirst yields null, so the current child is the
            // target.
            if( path == null ) return child;
            else return followPath( child, path, sep, useAccessControl );
        }
        else {
            return null;
        }
    }


}
