/*
 * Shows a clipboard folder as a menu whose contents are stored in a Registry under a dotted path.
 * Each child there holds a prefixed string: "sub:" for a nested folder, "doc:" for a document link
 * and "value:" for a plain value. update rebuilds the menu from the registry after every change:
 * first a Paste entry with Cut, Copy and New Folder under it, then one entry per registry child.
 * Copy and cut depend on that layout, pairing the menu entries after the first with the registry
 * children by position and moving values through the application's shared clipboard.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentMenuPlugin;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Registry;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ClipboardMenuPlugin extends AbstractMenuEntry {
    private Registry registry;
    private String path;


    public ClipboardMenuPlugin( Application application, String name, LocalizedString caption, Registry registry, String path ) {
        super( null, application, "Clipboard" );
        this.registry = registry;
        this.path = path;
        setCaption( caption );
        setImage( "clipboard_i1_12.gif" );
        setDisabledImage( "clipboard_i1_12.gif" );
        setSelectable( true );

        // Creates the registry node for this folder so getChildren works on an empty folder.
        if( !registry.has( path ) ) {
            registry.set( path, null );
        }

        update();
    }


    private void update() {
        // The whole menu is rebuilt; the order of entries added here is what copy relies on.
        clear();

        add( new ActionsMenu( application, this ) );

        Iterator i = registry.getChildren( path ).iterator();
        while( i.hasNext() ) {
            String name = (String)i.next();
            String value = registry.get( path + "." + name );
            add( decode( name, value ) );
        }
    }


    private MenuEntry decode( String child, String value ) {
        if( value.startsWith( "sub:" ) ) {
            String name = StringUtils.after( value, "sub:" );
            // A nested folder uses the child's registry path, so "sub:Archive" under path "c"
            // becomes a folder captioned Archive stored at "c.<child>".
            return new ClipboardMenuPlugin( application, name, new LocalizedString( null, name ), registry, path + "." + child );

        }
        else if( value.startsWith( "doc:" ) ) {
            value = StringUtils.after( value, "doc:" );
            try {
                DocumentLink documentLink = new DocumentLink( value );
                return new DocumentMenuPlugin( application, null, documentLink, true );

            }
            catch( MalformedDocumentLinkException ex ) {
                // A link that cannot be parsed is still shown, as a plain entry holding the link
                // text.
                return new SimpleMenuEntry( null, application, value, new LocalizedString( null, value ) );
            }

        }
        else if( value.startsWith( "value:" ) ) {
            value = StringUtils.after( value, "value:" );
            return new SimpleMenuEntry( null, application, value, new LocalizedString( null, value ) );

        }
        else {
            // old style
            return new SimpleMenuEntry( null, application, value, new LocalizedString( null, value ) );
        }
    }


    /**
     * Document links are stored as "doc:" plus their link string so decode can rebuild a
     * DocumentMenuPlugin; every other type is stored by its string value.
     */
    public void add( Value value ) {
        // type 8 is stored as a document link
        if( value.getType() == Value.DOCUMENT_LINK ) {
            registry.add( path, "doc:" + value.stringValue() );
        }
        else {
            registry.add( path, "value:" + value.stringValue() );
        }
        update();
    }


    public void addSub( String name ) {
        registry.add( path, "sub:" + name );
        update();
    }


    public boolean hasSub( String name ) {
        // Matching is exact and case-sensitive on the stored value, so "Archive" matches only the
        // value "sub:Archive".
        name = "sub:" + name;
        Iterator i = registry.getChildren( path ).iterator();
        while( i.hasNext() ) {
            String curName = (String)i.next();
            String value = registry.get( path + "." + curName );
            if( value.equals( name ) ) {
                return true;
            }
        }
        return false;
    }


    private class ActionsMenu extends DynamicMenu {
        private ClipboardMenuPlugin menu;


        /**
         * Clicking this entry pastes; the three children added below forward their clicks to cut,
         * copy and newFolder.
         */
        private ActionsMenu( Application application, final ClipboardMenuPlugin menu ) {
            super( menu, application, "Paste", new LocalizedString( "Clipboard", "Paste" ), "paste_i1_12.gif", null );
            this.menu = menu;

            add( new DynamicMenu( this, application, "Cut", new LocalizedString( "Clipboard", "Cut" ), null, null ) {
                public void click() {
                    ActionsMenu.this.cut();
                }


                public String getImage() {
                    return "cut_i1_12.gif";
                }


                public boolean hasAction() {
                    return true;
                }
            } );
            add( new DynamicMenu( this, application, "Copy", new LocalizedString( "Clipboard", "Copy" ), null, null ) {
                public void click() {
                    ActionsMenu.this.copy();
                }


                public String getImage() {
                    return "copy_i1_12.gif";
                }


                public boolean hasAction() {
                    return true;
                }
            } );
            add( new DynamicMenu( this, application, "New Folder", new LocalizedString( "Clipboard", "New Folder" ), null, null ) {
                public void click() {
                    ActionsMenu.this.newFolder();
                }


                public String getImage() {
                    return "new_i1_12.gif";
                }


                public boolean hasAction() {
                    return true;
                }
            } );
        }


        public boolean hasAction() {
            return true;
        }


        public void click() {
            paste();
        }


        private void newFolder() {
            String message = new LocalizedString( "Clipboard", "Create new folder in '$0'. Please enter name of new folder", menu.getCaption() ).toString( application );
            Document data = new DocumentImpl( application );
            try {
                // The document is new, so a duplicate "Name" value is not expected here and the
                // exception is ignored.
                data.addValue( "Name", new Value( application.getCaption( "Clipboard", "New folder" ) ), false );
            }
            catch( DuplicateValueException ex ) {
            }
            application.show( new SimpleInputDialog( message, data, new ExtendedActionListener() {
                public void actionPerformed( ActionEvent e ) throws Exception {

                    View view = (View)e.getSource();
                    Application application = view.getApplication();
                    if( e.getActionCommand().equals( "OK" ) ) {
                        Document data = view.getDocument();
                        String name = data.stringValue( "Name" );
                        // A blank name or an existing folder name keeps the dialog open with an
                        // error; any command other than OK closes it without changes.
                        if( name == null || name.trim().length() == 0 ) {
                            view.showError( "Clipboard", "Please enter a name" );
                        }
                        else {
                            if( ActionsMenu.this.menu.hasSub( name ) ) {
                                view.showError( "Clipboard", "Folder with the same name exists already" );
                            }
                            else {
                                ActionsMenu.this.menu.addSub( name );
                                application.close( view );
                            }
                        }
                    }
                    else {
                        application.close( view );
                    }
                }
            } ) );
        }


        private void cut() {
            // Only entries actually copied are removed, so folders are never removed by a cut.
            for( String entry : copy() ) {
                registry.remove( entry );
            }
            menu.update();
        }


        /**
         * Puts the selected entries of this folder, or all of them when none is selected, into the
         * application clipboard and returns their registry paths. Folders are not copied.
         */
        private Set<String> copy() {
            Map<String, Value> all = new LinkedHashMap<String, Value>(), selected = new LinkedHashMap<String, Value>();
            Iterator entries = menu.iterator();
            // Skips the Paste entry that update always adds first, so each later menu entry lines
            // up with the registry child at the same position.
            entries.next();
            for( Object name : registry.getChildren( path ).toArray() ) {
                MenuEntry entry = (MenuEntry)entries.next();
                if( !( entry instanceof ClipboardMenuPlugin ) ) {
                    // Document entries are copied as their document and all others by their entry
                    // name. For example, with three entries and only the second selected, only the
                    // second is copied; with none selected, all three are.
                    Value value = entry instanceof DocumentMenuPlugin
                            ? new Value( ( (DocumentMenuPlugin)entry ).getDocument() ) : new Value( entry.getName() );
                    all.put( path + "." + name, value );
                    if( entry.getSelected() )
                        selected.put( path + "." + name, value );
                }
            }
            Map<String, Value> copied = selected.isEmpty() ? all : selected;
            ValueList clipboard = application.getClipboard();
            // The shared clipboard is replaced, not added to.
            clipboard.clear();
            for( Value value : copied.values() ) {
                clipboard.add( value );
            }
            return copied.keySet();
        }


        private void paste() {
            ValueList clipboard = application.getClipboard();
            // Each value is added through add, so the menu is rebuilt once per value. The
            // clipboard is not cleared, so pasting twice stores the values twice.
            for( int i = 0; i < clipboard.size(); i++ ) {
                menu.add( clipboard.get( i ) );
            }
        }
    }


    /**
     * Children are always built eagerly by update.
     */
    public boolean getChildrenResolved() {
        return true;
    }


    public boolean hasSecondaryAction() {
        return false;
    }


    public void clickSecondary() {
    }
}
