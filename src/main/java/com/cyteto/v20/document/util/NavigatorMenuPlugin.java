/*
 * Runs a menu that shows either the current document as a tree of DocumentMenuPlugin nodes or a
 * given collection as a CollectionMenuPlugin. In a servlet application, a Toolbar entry is added
 * first. Its image buttons come back as request parameters, which handle turns into ActionEvents
 * for this menu's actionPerformed. Those actions read the selected entries under topEntry and
 * either copy them to the application clipboard, append them to the personal clipboard, paste them
 * into the view that opened the collection, or invert every selection. showCollection stores that
 * view and its Pastable; render and BackToDocument compare them with the current view.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.Pastable;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** Navigates the current document in a menu. */
public class NavigatorMenuPlugin extends DynamicMenu implements ActionListener, ApplicationComponent {

    /**
     * Each button gets a parameter name of the form "Id_" + id + "." + action, and handle matches
     * the same form when the form is submitted.
     */
    private class Toolbar extends SimpleMenuEntry implements InteractiveTag, MenuEntryRenderer {

        private ImageButton copyButton;

        private ImageButton toClipboardButton;

        private ImageButton okButton;

        private ImageButton invertButton;

        private ActionListener actionListener;

        /** Id of this element */
        public String id;

        Toolbar( ServletApplication application, ActionListener actionListener ) {

            // The entry is created with a null first argument, the fixed name
            // NavigatorMenuPluginTools and the localized "Tools" caption.
            super( null, application, "NavigatorMenuPluginTools", new LocalizedString( "Menu", "Tools" ) );

            this.actionListener = actionListener;
            // Registered as a late performer; the button names below depend on the id that this
            // registration assigns.
            application.registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );

            String imagePath = "images/";

            // registerInteractiveTag above has already set id through setId, so the names here
            // carry this tag's id.
            copyButton =
                new ImageButton(
                    "Id_" + id + ".Copy",
                    imagePath + "copy_b1_lightgray_16.gif" );
            copyButton.setAlternativeText(
                application.getCaption( "Tooltip", "Copy" ) );

            toClipboardButton =
                new ImageButton(
                    "Id_" + id + ".ToClipboard",
                    imagePath + "to_clipboard_b1_lightgray_16.gif" );
            toClipboardButton.setAlternativeText(
                application.getCaption( "Tooltip", "Copy this document to the clipboard" ) );

            okButton =
                new ImageButton(
                    "Id_" + id + ".BackToDocument",
                    imagePath + "ok_b1_green_22.gif" );
            okButton.setAlternativeText(
                application.getCaption( "Tooltip", "insert selected entries" ) );

            invertButton =
                new ImageButton(
                    "Id_" + id + ".Invert",
                    imagePath + "invert_b1_lightgray_16.gif" );
            invertButton.setAlternativeText(
                application.getCaption( "Tooltip", "ToggleSelect" ) );

        }

        public MenuEntryRenderer getRenderer() {
            return this;
        }

        /**
         * Buttons are only added to a Pane; any other rendering environment is logged as an error
         * and nothing is drawn.
         */
        public void render( MenuEntry entry, Object renderingEnvironment ) {

            if( renderingEnvironment instanceof Pane ) {

                // The tag is added again on every render, which keeps it receiving requests while
                // it is shown.
                if( application != null ) {
                    ((ServletApplication) application).addInteractiveTag( this );
                }

                Pane parentPane = (Pane) renderingEnvironment;

                parentPane.add( copyButton );
                parentPane.add( Text.SPACE );
                parentPane.add( toClipboardButton );
                parentPane.add( Text.SPACE );
                parentPane.add( invertButton );

                // The OK button appears only while the user is still on the view that opened the
                // collection, which is the same condition BackToDocument checks.
                if( viewOfCollection != null
                        && application.getCurrentView() == viewOfCollection ) {
                    parentPane.add( Text.SPACE );
                    parentPane.add( okButton );
                }

            } else {
                Logger.getLogger( "bsm" ).error(
                "Rendering environment "
                    + renderingEnvironment
                    + " of class "
                    + renderingEnvironment.getClass()
                    + " is not supported by NavigatorMenuPlugin.Toolbar" );
            }

        }

        /**
         * For example, "Id_42.Copy" gives id "42" from substring(3, 5) and the action "Copy".
         * Parameters carrying another toolbar's id are ignored, and only the first matching action
         * is fired.
         */
        public void handle( Request request ) {

            Iterator i = request.getParameterNames().iterator();

            while( i.hasNext() ) {

                String name = (String) i.next();

                // Names without a dot after the three-character prefix are not toolbar parameters.
                if( name.indexOf( "." ) < 3 ) {
                    continue;
                }

                String currentId = name.substring( 3, name.indexOf( "." ) );

                if( !currentId.equals( getId() ) ) {
                    continue;
                }

                name = name.substring( name.indexOf( "." ) + 1 );

                // startsWith also accepts a suffix after the action; for example, "Id_42.Copy.x"
                // still becomes "Copy", because the id ends at the first dot.
                if( name.startsWith( "Copy" ) ) {
                    actionListener.actionPerformed(
                        new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "Copy" ) );
                    break;
                } else if( name.startsWith( "ToClipboard" ) ) {
                    actionListener.actionPerformed(
                        new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "ToClipboard" ) );
                    break;
                } else if( name.startsWith( "BackToDocument" ) ) {
                    actionListener.actionPerformed(
                        new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "BackToDocument" ) );
                    break;
                } else if( name.startsWith( "Invert" ) ) {
                    actionListener.actionPerformed(
                        new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "Invert" ) );
                    break;
                }

            }
        }

        public String getId() {
            return id;
        }

        public void setId( String id ) {
            this.id = id;
        }

    }

    /**
     * Stays null outside a ServletApplication, so no toolbar entry is added there.
     */
    private Toolbar toolbar;

    /**
     * The root of the tree that Copy, ToClipboard, BackToDocument and Invert all flatten; it is
     * replaced by each showDocument and showCollection call.
     */
    private MenuEntry topEntry;

    /**
     * Set only by showCollection; BackToDocument acts only while the current view is this view.
     */
    private View viewOfCollection;

    private Pastable pastable;

    /**
     * The no-argument constructor passes null, which leaves the action and toolbar unset until
     * setApplication is called.
     */
    public NavigatorMenuPlugin( Application application ) {

        super( null, "Navigate document" );

        setCaption( new LocalizedString( "System", "Navigate document" ) );
        setImage( "tree_i1_16.gif" );

        setExpandable( true );

        if( application != null ) {
            setApplication( application );
        }

    }

    public NavigatorMenuPlugin() {
        this( null );
    }

    /**
     * Looks up the menu action and, in a servlet application only, creates the toolbar with this
     * menu as the listener for its buttons.
     */
    public void setApplication( Application application ) {

        super.setApplication( application );

        setAction(
            application.getActionManager()
                .getActionOldStyle( "menu.NavigatorMenu" ) );

        if( application instanceof ServletApplication ) {
            toolbar =
                new Toolbar(
                    (ServletApplication) application,
                    this );
        }

    }

    public void click() {
        Document document = application.getCurrentDocument();
        showDocument( document );
    }

    /**
     * A null document leaves the menu empty and not expandable. Otherwise the toolbar comes first,
     * then a single root DocumentMenuPlugin with showType true, and both are expanded.
     */
    public void showDocument( Document document ) {

        clear();

        if( document != null ) {

            if( toolbar != null ) {
                add( toolbar );
            }

            topEntry =
                new DocumentMenuPlugin(
                    application,
                    null,
                    new DocumentLink( document ),
                    true );
            add( topEntry );
            setExpanded( true );
            topEntry.setExpanded( true );

        }
        setExpandable( size() > 0 );

    }

    public boolean hasAction() {
        return true;
    }

    public void actionPerformed( ActionEvent e ) {

        if( e.getActionCommand().equals( "Copy" ) ) {

            // The clipboard is cleared only when something is selected, so a Copy with no
            // selection keeps the old contents.
            List copied = MenuUtils.getSelected( MenuUtils.getFlatList( topEntry ) );

            if( copied != null && copied.size() > 0 ) {

                ValueList clipboard = application.getClipboard();
                clipboard.clear();
                for( int i = 0; i < copied.size(); i++ ) {
                    MenuEntry entry = (MenuEntry) copied.get( i );

                    // Document nodes add their link. Link nodes with no link add a Value built
                    // from the DOCUMENT_LINK type, so each selected node of these two kinds adds
                    // exactly one value. Other selected entries are ignored.
                    if( entry instanceof DocumentMenuPlugin ) {
                        clipboard.add( new Value( ((DocumentMenuPlugin) entry).getDocument() ) );
                    } else if( entry instanceof DocumentLinkMenuPlugin ) {
                        DocumentLink documentLink =
                            ((DocumentLinkMenuPlugin) entry).getDocumentLink();
                        if( documentLink == null ) {
                            clipboard.add( new Value( Value.DOCUMENT_LINK ) );
                        } else {
                            clipboard.add( new Value( documentLink ) );
                        }
                    }
                }

            }

        } else if( e.getActionCommand().equals( "ToClipboard" ) ) {

            List copied = MenuUtils.getSelected( MenuUtils.getFlatList( topEntry ) );

            if( copied != null && copied.size() > 0 ) {

                // Unlike Copy, this appends to the personal clipboard without clearing it first.
                ValueList clipboard = application.getPersonalClipboard().getEntries();

                for( int i = 0; i < copied.size(); i++ ) {

                    MenuEntry entry = (MenuEntry) copied.get( i );

                    if( entry instanceof DocumentMenuPlugin ) {
                        clipboard.add( new Value( ((DocumentMenuPlugin) entry).getDocument() ) );
                    } else if( entry instanceof DocumentLinkMenuPlugin ) {
                        DocumentLink documentLink =
                            ((DocumentLinkMenuPlugin) entry).getDocumentLink();
                        if( documentLink == null ) {
                            clipboard.add( new Value( Value.DOCUMENT_LINK ) );
                        } else {
                            clipboard.add( new Value( documentLink ) );
                        }
                    }

                }

            }

            // The save runs even when nothing was selected.
            application.getPersonalClipboard().save();

        } else if( e.getActionCommand().equals( "BackToDocument" ) ) {

            // Does nothing unless the user is still on the view that opened the collection, so
            // selections are never pasted into another view.
            if( viewOfCollection == application.getCurrentView() ) {

                List copied = MenuUtils.getSelected( MenuUtils.getFlatList( topEntry ) );
                ValueList result = new ValueList();

                for( int i = 0; i < copied.size(); i++ ) {

                    MenuEntry entry = (MenuEntry) copied.get( i );

                    if( entry instanceof DocumentMenuPlugin ) {
                        result.add( new Value( ((DocumentMenuPlugin) entry).getDocument() ) );
                    } else if( entry instanceof DocumentLinkMenuPlugin ) {
                        DocumentLink documentLink =
                            ((DocumentLinkMenuPlugin) entry).getDocumentLink();
                        if( documentLink == null ) {
                            result.add( new Value( Value.DOCUMENT_LINK ) );
                        } else {
                            result.add( new Value( documentLink ) );
                        }
                    }

                }

                // The whole selection is handed to the Pastable stored by showCollection as one
                // ValueList.
                pastable.paste( result );

            }

        } else if( e.getActionCommand().equals( "Invert" ) ) {
            // Every entry under topEntry is toggled, so selected entries become unselected and the
            // others become selected.
            List inverted = MenuUtils.getFlatList( topEntry );
            for( int i = 0; i < inverted.size(); i++ ) {
                MenuEntry entry = (MenuEntry) inverted.get( i );
                entry.setSelected( !entry.getSelected() );
            }
        }

    }

    /**
     * Displays a collection in the menu.
     *
     * @param view the view from which this method is called
     * @param caption caption of the menu
     * @param pastable OLD STYLE
     * @param collection a collection of Values
     */
    public void showCollection(
        View view,
        String caption,
        Pastable pastable,
        ValueList collection ) {

        // The view and pastable are stored before the document check, so they are kept even when
        // the view has no document and the menu stays empty.
        clear();

        this.viewOfCollection = view;

        this.pastable = pastable;

        Document document = view.getDocument();

        if( document != null ) {

            if( toolbar != null ) {
                add( toolbar );
            }

            // The collection node is created with this menu as its first argument, as
            // DocumentMenuPlugin does for its nested collections.
            topEntry =
                new CollectionMenuPlugin(
                    this,
                    application,
                    new LocalizedString( null, caption ),
                    collection,
                    false );
            add( topEntry );
            setExpanded( true );
            topEntry.setExpanded( true );

        }

    }

}
