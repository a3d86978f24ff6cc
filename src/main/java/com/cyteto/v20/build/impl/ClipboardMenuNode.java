/*
 * Builds the clipboard submenu from the current user's personal clipboard document. The child list
 * is rebuilt only when the clipboard's change timestamp reports expiry; otherwise the list built
 * last time is returned. The list always starts with the clipboard-as-view node, then gets one
 * document entry per document-link value among the first MAX_SIZE clipboard entries, and ends with
 * a "more entries" node when the clipboard holds more than MAX_SIZE values. getChild and
 * hasChildren work from this same cached list.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.standards.StandardActions;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.time.TimestampClient;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ClipboardMenuNode implements BuildNode, SelectedAction {
    
    /**
     * The number of clipboard positions inspected for entries; positions whose value is skipped
     * still count toward this limit.
     */
    public static final int MAX_SIZE = 15;
    
    public static final BuildKey        CLIPBOARD_KEY        = new SimpleBuildKey ( StandardApplicationBuilder.MAIN_MENU_KEY, "clipboard" );
    public static final BuildKey        CLIPBOARD_AS_VIEW_KEY = 
        new SimpleBuildKey ( CLIPBOARD_KEY, "clipboardasview" );
    public static final BuildKey        MORE_CLIPBOARD_ENTRIES_KEY = 
        new SimpleBuildKey ( CLIPBOARD_KEY, "moreclipboardentries" );
    /**
     * These two nodes are static, so every ClipboardMenuNode instance adds the same two objects to
     * its child list.
     */
    public static final ActionBuildNode CLIPBOARD_AS_VIEW_NODE = 
        new ActionBuildNode ( CLIPBOARD_AS_VIEW_KEY, 
                              StandardActions.CLIPBOARD_AS_VIEW_ACTION );
    public static final ActionBuildNode MORE_CLIPBOARD_ENTRIES_NODE = 
        new ActionBuildNode ( MORE_CLIPBOARD_ENTRIES_KEY, 
                              StandardActions.MORE_CLIPBOARD_ENTRIES_ACTION );
    
    private Application application;
    
    /**
     * Built by getChildren and then reused; it stays null until getChildren has run at least once.
     */
    private List<Browseable> children;
    
    private String selectedAction;
    
    
    public ClipboardMenuNode ( Application application ) {
        this.application = application;
    }

    public BuildKey getKey () {
        return CLIPBOARD_KEY;
    }

    public String getName () {
        return CLIPBOARD_KEY.getName ();
    }
    

    public String getIcon () {
        return "fulltray";
    }

    
    public LocalizedString getCaption () {
        return new LocalizedString ( "Document", "Clipboard" );
    }

    
    public AccessControlKey getAccessControlKey () {
        return StaticAccessKey.ALL_RIGHTS_KEY;
    }

    /**
     * Created on the first getChildren call from the clipboard's last-change value and kept for
     * later calls.
     */
    private TimestampClient clipboardHasChanged;
    
    /**
     * Rebuilds the list only when the timestamp client reports expiry. Entry nodes are named by
     * their clipboard index, so if index 1 is not a document link, the names go "0", "2", and so
     * on.
     */
    public List<Browseable> getChildren () {
        ClipboardDocument clipboardDocument = application.getPersonalClipboard ();
        ValueList clipboard = clipboardDocument.getEntries ();
        if ( clipboardHasChanged == null ) clipboardHasChanged = new TimestampClient ( clipboardDocument.getLastChange () );
        if ( clipboardHasChanged.hasExpired ( true ) ) {
            children = new ArrayList<Browseable> ();
            children.add ( CLIPBOARD_AS_VIEW_NODE );
            // Example: with 20 entries, only indexes 0 to 14 are inspected, and the more-entries
            // node is added because 20 > 15.
            for ( int i = 0; i < clipboard.size () && i < MAX_SIZE; i++ ) {
                Value value = clipboard.get ( i ); 
                // only document link values are listed
                if ( !value.isNull() && value.getType () == Value.DOCUMENT_LINK ) {
                    children.add ( new DocumentBuildAction ( application, value.documentLinkValue(), CLIPBOARD_KEY, "" + i ) );
                }
            } 
            if ( clipboard.size () > MAX_SIZE ) {
                children.add ( MORE_CLIPBOARD_ENTRIES_NODE );
            }
        }
        return children;
    }

    
    /**
     * Searches the list from the last getChildren call without rebuilding it, so getChildren must
     * have run before this is called.
     */
    public Browseable getChild ( String name ) {
        for ( Browseable child : children ) {
            if ( ( ( BuildNode )child ).getKey ().getName ().equals ( name ) ) {
                return child;
            }
        }
        return null;
    }

    /**
     * This node has no action of its own; only its children carry actions.
     */
    public Action getAction () {
        return null;
    }

    
    public void setSelectedAction ( String selectedAction ) {
        this.selectedAction = selectedAction;
    }
    
    
    public String getSelectedAction () {
        return selectedAction;
    }
    
    
    private boolean highlight = false;
    
    
    @Override
    public boolean getHighlight () {
        return highlight;
    }
    
    
    public void setHighlight ( boolean highlight ) {
        this.highlight = highlight;
    }
    
    
    public boolean isSeparator () {
        return false;
    }
    
    
    public Color getBackgroundColor () {
        return null;
    }
    
    
    public boolean isNewLine () {
        return false;
    }
    
    
    public String getGroup () {
        return null;
    }
    
    
    /**
     * Calls getChildren, so a clipboard change can trigger a rebuild here; the count is never
     * zero, because the view node is always added.
     */
    public boolean hasChildren () {
        return getChildren ().size () > 0;
    }
    
    
    private boolean ajax = false;
    
   
    public boolean getAjax () {
        return ajax;
    }
    
    public void setAjax ( boolean ajax ) {
        this.ajax = ajax;
    }

}
