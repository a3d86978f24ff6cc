/*
 * Holds the state behind the navigation top bar: the ACL flags for search, document creation and
 * query logic, the menu pane, and the values from the last quick search. The flags are read once
 * in the constructor, so later ACL changes do not reach an existing instance. The main menu and
 * ribbons are looked up from the application on first use and cached. Document types, creatable
 * types and clipboard entries are fetched fresh from the application on each call.
 */
package com.cyteto.v20.gui.topbar;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.datastore.util.WordQueryType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.MenuPaneTag;
import com.cyteto.v20.gui.menubar.MainMenu;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;

public class TopBar extends InteractiveGuiEntity {


    /**
     * The three keys sit under GuiAcl.TOP_BAR, and each one is checked only once, when a TopBar is
     * constructed.
     */
    public static final AccessControlKey SEARCH =
        new SimpleKey( GuiAcl.TOP_BAR, "search",
            new LocalizedString( "ACL", "Search functionality" ) );


    public static final AccessControlKey CREATE =
        new SimpleKey( GuiAcl.TOP_BAR, "create",
            new LocalizedString( "ACL", "Create new document" ) );


    public static final AccessControlKey LOGIC =
        new SimpleKey( GuiAcl.TOP_BAR, "logic",
            new LocalizedString( "ACL", "Query logic" ) );



    private MenuPaneTag menuTile;

    private boolean searchEnabled;
    private boolean createEnabled;
    private boolean logicEnabled;

    private MainMenu mainMenu;

    /**
     * Values from the previous search, kept between calls; they change only through their setters.
     */
    private String lastQuicksearch;
    private String lastDocumentType;

    private Ribbons ribbons;
    private boolean lastQueryLogic;



    public TopBar( ServletApplication application, MenuPaneTag menu, AccessControlList acl ) {
        super( application, "navigation", ServletApplication.LATE_PERFORMER );
        this.menuTile = menu;
        searchEnabled = acl.enabledOrNull( SEARCH, true );
        createEnabled = acl.enabledOrNull( CREATE, true );
        logicEnabled = acl.enabledOrNull( LOGIC, true );
    }



    public MenuPaneTag getMenu() {
        return menuTile;
    }



    public Iterator<Value> getDocumentTypes() {
        return application.getAvailableDocumentTypesForSearch().iterator();
    }



    public Iterator<Value> getCreatableTypes() {
        NewDocumentsCreatable newDocumentsCreatable = application.getComponentOfType(NewDocumentsCreatable.class);
        // checkForUpdate is called before every iteration, not only once.
        newDocumentsCreatable.checkForUpdate();
        return newDocumentsCreatable.iterator();
    }



    public Iterator<Value> getClipboardEntries() {
        return application.getPersonalClipboard().iterator();
    }



    public WordQueryType getWordQueryTypes() {
        return application.getComponentOfType( WordQueryType.class );
    }



    /**
     * Document links are shown by the caption the application resolves for them, passing true; all
     * other values use toString.
     */
    public String getCaption( Value value ) {

        // Type 8: document link
        if( value.getType() == Value.DOCUMENT_LINK )
            return application.getCaption(value.documentLinkValue(), true );
        else
            return value.toString();

    }



    public boolean getSearchEnabled() {
        return searchEnabled;
    }



    public boolean getCreateEnabled() {
        return createEnabled;
    }



    public boolean getLogicEnabled() {
        return logicEnabled;
    }



    /**
     * Looked up on first call and cached; if the lookup returns null, it is tried again on the
     * next call.
     */
    public MainMenu getMainMenu() {
        if( mainMenu==null )
            mainMenu = application.getComponentOfType( MainMenu.class );
        return mainMenu;
    }



    public String getLastQuicksearch() {
        return lastQuicksearch;
    }



    public void setLastQuicksearch( String lastQuicksearch ) {
        this.lastQuicksearch = lastQuicksearch;
    }



    public String getLastDocumentType() {
        return lastDocumentType;
    }



    public void setLastDocumentType( String lastDocumentType ) {
        this.lastDocumentType = lastDocumentType;
    }



    /**
     * Same lazy lookup as getMainMenu; a null result is not cached.
     */
    public Ribbons getRibbons() {
        if( ribbons==null )
            ribbons = application.getComponentOfType( Ribbons.class );
        return ribbons;
    }



    public boolean getLastQueryLogic() {
        return lastQueryLogic;
    }



    public void setLastQueryLogic( boolean lastQueryLogic ) {
        this.lastQueryLogic = lastQueryLogic;
    }


}
