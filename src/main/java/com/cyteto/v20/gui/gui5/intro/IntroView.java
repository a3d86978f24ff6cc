/*
 * Runs the home view of the GUI5 client: a list of tabs, each holding columns of portlet refs,
 * kept in one JSON file per client and user under data/settings. Reading the "tabs" field calls
 * load(), which fills the tabs from a forced user or group template, from that file, or from the
 * older per-tab configuration. prepare() then builds the views of each loaded tab into the current
 * reply and stores the tab structure as JSON in non-persistent fields. Client actions in
 * performAction change tabs and portlets and then call save(), which rewrites the file and, by
 * default, runs prepare() again. The portlets map, keyed by ref string, is shared by addPortlet,
 * prepare, updateStructure and closePortlet.
 */
package com.cyteto.v20.gui.gui5.intro;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.views.GenericView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.portal.CustomizeFlag;
import com.cyteto.v20.gui.portal.PortalConfig;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.PortletManager;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.intro.base.PortletTabConfig;
import com.cyteto.v20.intro.my.PluginRegistry;
import com.cyteto.v20.intro.templates.IntroTemplates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.opensymphony.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The persistent document holds the "tabs" value and the "active" tab index. Each tab's column
 * structure lives in a non-persistent field named by that tab's portal id.
 */
public class IntroView extends Gui5StandardView {
    
    
    /**
     * Ref of this view, passed to createActions when load() and loadTemplateForce() resend the
     * toolbar.
     */
    public static final Gui5Ref REF = new Gui5Ref( "Intro" );
    
    
    
    /**
     * Delegates to the String overload, using the name of the portlet class's factory class as the
     * entity to match.
     */
    public static int findFreeInstanceIndex(
        Gui5Application application,
        PortletClass portletClass
    ) {
        return findFreeInstanceIndex(
            application,
            portletClass.getFactoryClass().getName()
        );
    }
    
    
    
    /**
     * Collects the instance numbers of every portlet ref, in every tab of the application's intro
     * view, whose entity equals className, and returns the lowest non-negative number not among
     * them. For example, if instances 0, 1 and 3 are used, the result is 2. It reads the tabs of
     * application.getIntroView(), not those of any other IntroView object.
     */
    public static int findFreeInstanceIndex(
        Gui5Application application,
        String className
    ) {
        Set<Integer> usedIndexes = new HashSet<Integer>();
        IntroView view = application.getIntroView();
        for ( Tab tab : view.tabs ) {
            for ( Column column : tab.getColumns() ) {
                for ( Portlet portlet: column.getPortlets() ) {
                    Gui5Ref ref = new Gui5Ref( portlet.ref );
                    if ( J.equal( className, ref.getEntity() ) ) {
                        usedIndexes.add( Value.toInt( ref.getInstance() ) );
                    }
                }
            }
        }
        int i;
        // The loop has an empty body: it only counts up from 0 until it reaches the first gap.
        for ( i = 0; usedIndexes.contains( i ); i++ );
        return i;
    }
    
    
    
    
    // Portlet definitions
    public List<Tab> tabs = new ArrayList<Tab>();
    
    
    
    
    /**
     * Maps a ref string to the live portal portlet behind it. addPortlet fills it, prepare reads
     * titles from it, updateStructure copies state out of it, and closePortlet removes entries.
     */
    private Map<String, com.cyteto.v20.gui.portal.Portlet> portlets =
            new HashMap<String, com.cyteto.v20.gui.portal.Portlet>();
    
    /**
     * Built once, on first use, and then cached. The access checks inside getToolbar therefore run
     * only when the toolbar is first built.
     */
    private Toolbar toolbar;
    
    private PortletManager portletManager;
    
    private Map<String, PortletClass> portletClasses;
    
    /**
     * A do-nothing flag handed to every PortalView created here: set discards its argument and get
     * always returns false.
     */
    private CustomizeFlag customizeFlag;
    
    private IntroAccessManager introAccessManager;
    
    
    
    
    /**
     * Sets up shared managers and registers "tabs" as an empty string value and "active" as 0, so
     * both fields exist before any load.
     */
    public IntroView( Application application ) {
        super( application, REF );
        setIcon( "home" );
        setActionListener( new ActionListenerHelper( this ) );
        setCloseOnLogout( false );
        portletManager = PortletManager.getInstance( application );
        portletClasses = PluginRegistry.getInstance( application ).
                getPortletClasses();
        customizeFlag = new CustomizeFlag() {
            
            @Override
            public void set( boolean flag ) {
                // ignored
            }
            
            
            @Override
            public boolean get() {
                // ignored
                return false;
            }
        };
        introAccessManager = IntroAccessManager.getInstance( application );
        getDocument().addValue( "tabs", new Value( Value.STRING ) );
        getDocument().addValue( "active", new Value( 0 ) );
    }
    
    
    
    
    /**
     * Puts the toolbar into the reply under the given ref. With a null reply nothing is sent, and
     * the toolbar is not built.
     */
    @Override
    public void createActions(
        Gui5Application application,
        Gui5Ref ref,
        Reply reply
    ) {
        if ( reply != null ) {
            reply.getValues().addValue( ref, getToolbar() );
        }
    }
    
    
    
    
    /**
     * Adds one "addPortlet" action for each registered portlet class, with the class id as its
     * "value" parameter. Then come a filler and a separator, followed by the add-tab and
     * remove-tab actions, each only if the access manager allows it. The manage action is always
     * added.
     */
    private Toolbar getToolbar() {
        if ( toolbar == null ) {
            toolbar = new Toolbar();
            
            Map<String, PortletClass> classes =
                    PluginRegistry.getInstance( application ).
                    getPortletClasses();
            for ( PortletClass portletClass : classes.values() ) {
                toolbar.addAction(
                    createAction( "addPortlet", portletClass.getIcon(),
                    false, portletClass.getDisplayName(),
                    new Value( portletClass.getId() ) )
                );
            }
            
            toolbar.addFiller();
            
            toolbar.addSeparator();
            
            if ( introAccessManager.getActionAllowed( "AddTab" ) ) {
                toolbar.addAction( createAction( "addTab", "fff_application_add",
                    true, Loc.system( "Add tab" ), null ) );
            }
            
            if ( introAccessManager.getActionAllowed( "RemoveTab" ) ) {
                Action removeTab = createAction( "removeTab", "fff_application_delete",
                    true, Loc.system( "Remove tab" ), null );
                // Removing a tab asks the client to confirm first, using the localized
                // really-delete text.
                removeTab.setConfirm(true);
                removeTab.setConfirmText(
                        Phrase.reallyDelete( Loc.name( "Tabs" ) ).
                        toString( application ) );
                toolbar.addAction( removeTab );
            }
            
            Action manageTabs = createAction( "manageTabs", "fff_wrench",
                    true, Loc.capital( Phrase.manage(
                    Loc.name( 2, "IntroTemplate" ) ) ), null );
            toolbar.addAction( manageTabs );
        }
        return toolbar;
    }
    
    
    
    
    /**
     * Wraps a non-null param in a map under the key "value", which performAction reads for
     * addPortlet. A null param gives an action string with no parameters. The caption is the
     * localized tooltip text.
     */
    private Action createAction(
            String name, String icon, boolean iconOnly,
            LocalizeableObject toolTip, Value param) {
        Map<String, Value> params = null;
        if ( param != null ) {
            params = new HashMap<String, Value>();
            params.put( "value", param );
        }
        Action action = new Action( ActionString.viewAction( getRef(),
                name, params ) );
        action.setIcon( GUI5.iconUrl( icon, false ) );
        action.setCaption( toolTip.toString( application ));
        action.setIconOnly( iconOnly );
        return action;
    }
    
    
    
    
    /**
     * Actions that need no tab index are handled first. Every other action, including unknown ones
     * passed on to the superclass, reads the "tab" parameter as an int before branching, so the
     * client must send "tab" with them.
     */
    @Override
    public void performAction(
        Gui5Application application,
        String action, Gui5Ref ref,
        String fieldName, Map<String, Value> params, Reply reply
    ) {
        if ( action.equals( "update" ) ) {
            // "update" either carries the whole structure as JSON in "data", or a single tab's
            // columns in "tab" and "items".
            Value data = params.get( "data" );
            if ( !J.isNull( data ) ) {
                try {
                    JSONArray json = new JSONArray( data.stringValue() );
                    List<Tab> newStructure = new ArrayList<Tab>();
                    // The tabs are parsed from the client JSON. updateStructure then overwrites
                    // each portlet's title, config and collapsed state with values from the live
                    // portlets.
                    Pojos.readJsonArrayIntoCollection( json, newStructure, Tab.class, null );
                    updateStructure( newStructure );
                    // save(false) writes the file without preparing the tabs again, since the
                    // client sent this structure itself.
                    save( false );
                } catch ( Exception ex ) {
                    application.log( ex, "Could not parse Intro structure" );
                }
            } else if ( params.containsKey( "tab" ) ) {
                actionUpdate( params.get( "tab" ).stringValue(),
                        params.get( "title" ).stringValue(),
                        params.get( "items" ).stringValue());
            }
        } else if ( action.equals( "addTab" ) ) {
            // addTab makes the new tab active, and prepare(null) resends every tab, including the
            // new one. The file is not written here.
            addTab();
            prepare( null );
        } else if ( action.equals( "introAdd" ) ) {
            // Places the given view ref in a newly created tab, then saves and prepares all tabs
            // again.
            String viewRef = params.get("ref").stringValue();
            addView( viewRef );
            save();
        } else if ( action.equals( "configure" ) ) {
            try {
                // "configure" switches a portlet into customize mode. Calling getView rebuilds its
                // view, and invalidate resends only the tab that contains it. Refs that do not
                // resolve to a portal portlet are ignored.
                Gui5EnabledView view = application.getView(
                    new Gui5Ref( params.get("ref").stringValue() ), false );
                if ( view instanceof com.cyteto.v20.gui.portal.Portlet ) {
                    com.cyteto.v20.gui.portal.Portlet portlet =
                        (com.cyteto.v20.gui.portal.Portlet) view;
                    portlet.setCustomize( true );
                    
                    // force recreation of view
                    portlet.getView();
                    
                    invalidate( view );
                }
            } catch ( BsmException ex ) {
                application.log( ex );
            }
        } else if ( action.equals( "refresh" ) ) {
            try {
                Gui5EnabledView view = application.getView(
                    new Gui5Ref( params.get("ref").stringValue() ), false );
                if ( view instanceof com.cyteto.v20.gui.portal.Portlet ) {
                    com.cyteto.v20.gui.portal.Portlet portlet =
                        (com.cyteto.v20.gui.portal.Portlet) view;
                    // Same pattern as "configure", except the portlet reloads its content instead
                    // of entering customize mode.
                    portlet.reloadPortlet();
                    
                    // force recreation of view
                    portlet.getView();
                    
                    invalidate( view );
                }
            } catch ( BsmException ex ) {
                application.log( ex );
            }
        } else if ( action.equals( "close" ) ) {
            String closeRef = params.get("ref").stringValue();
            // removeView closes the portlet. prepare(null) then resends all tabs so the client
            // drops it.
            removeView( closeRef );
            prepare( null );
        } else {
            int tab = params.get( "tab" ).intValue();
            if ( action.equals( "setTitle" ) ) {
                String title = params.get( "title" ).stringValue();
                if ( J.notEmpty( title ) ) {
                    // Blank titles are ignored. The index comes straight from the client and is
                    // used as it is.
                    tabs.get( tab).title = title;
                    save();
                }
            } else if ( action.equals( "addPortlet" ) ) {
                String portletId = params.get("value").stringValue();
                // Adds the portlet class given in "value" to the tab at this index, then saves and
                // prepares again.
                addPortlet( tab, portletId );
                save();
            } else if ( action.equals( "removeTab" ) ) {
                removeTab( tab);
                prepare( null );
            } else if ( action.equals( "selectTab") ) {
                // Only changes the active tab and may load it. The file is not written.
                selectTab( tab );
            } else if ( action.equals( "manageTabs" ) ) {
                manageTabs();
            } else {
                super.performAction( application, action, ref, fieldName, params, reply );
            }
        }
    }
    
    
    
    
    /**
     * Replaces the columns of the tab whose portal id matches tabId. An unknown id returns without
     * change. The string is parsed into a JSONArray before the columns are cleared, so malformed
     * JSON leaves the existing columns untouched. Each failure type is logged, never thrown.
     */
    private void actionUpdate( String tabId, String title, String data ) {
        try {
            JSONArray json = new JSONArray( data );
            Tab tab = findTabById( tabId );
            if ( tab == null ) {
                return;
            }
            List<Column> columns = tab.getColumns();
            columns.clear();
            Pojos.readJsonArrayIntoCollection( json, columns, Column.class, null );
            save( false );
        } catch ( JSONException e ) {
            application.log( e, "Could not parse Intro structure" );
        } catch ( SecurityException e ) {
            application.log( e );
        } catch ( IllegalArgumentException e ) {
            application.log( e );
        } catch ( UnsupportedValueTypeException e ) {
            application.log( e );
        } catch ( InstantiationException e ) {
            application.log( e );
        } catch ( IllegalAccessException e ) {
            application.log( e );
        } catch ( NoSuchFieldException e ) {
            application.log( e );
        } catch ( InvocationTargetException e ) {
            application.log( e );
        }
    }
    
    
    
    
    @Override
    public Value getFieldValue( String name ) {
        // Reading "tabs" runs load(), which also prepares every tab. Reading a tab field whose
        // stored value starts with "-" first rebuilds all tabs, so the value returned is the one
        // read after prepare.
        if ( "tabs".equals( name ) ) {
            load();
        } else if ( name.startsWith( "tab_" ) ) {
            Value value = super.getFieldValue( name );
            if ( !value.isNull() && value.toString().startsWith( "-") ) {
                prepare( null );
            }
        }
        return super.getFieldValue( name );
    }
    
    
    
    
    /**
     * Tabs are filled only while the list is empty. In order, it tries a forced template, the JSON
     * file, the older configuration, and then the template again. Whatever the outcome, it ends by
     * preparing all tabs and resending the toolbar in the current transaction.
     */
    private void load() {
        if ( tabs.size() == 0 ) {
            User user = application.getUser();
            Group group = null;
            Integer role = user.getDefaultRole();
            if ( role != null ) {
                group = application.getAccessManager().getGroupById(
                    application.getClientId(), role );
            }
            // A forced user template takes precedence over a forced group template. The group
            // comes from the user's default role, if there is one.
            boolean useUserTemplate =
                user.getForceIntroTemplate() &&
                J.notEmpty( user.getIntroTemplate() );
            boolean useGroupTemplate =
                group != null &&
                group.getForceIntroTemplate() &&
                J.notEmpty( group.getIntroTemplate() );
            String templateName = null;
            if ( useUserTemplate ) {
                templateName = user.getIntroTemplate();
            } else if ( useGroupTemplate ) {
                templateName = group.getIntroTemplate();
            }
            
            if ( J.notEmpty( templateName ) ) {
                loadTemplateForce( templateName, null );
                // A template that yields tabs is written to the file at once, so the file-loading
                // step below is skipped.
                if ( tabs.size() > 0 ) {
                    save( false );
                }
            }
            
            if ( tabs.size() == 0 ) {
                // try loading from JSON file
                try {
                    File file = createFile();
                    if ( file.exists() ) {
                        String source = FileUtils.readFile( file );
                        JSONObject json = JSONParser.parse( source );
                        // Fills this object's fields from the {"tabs": [...]} object that save
                        // writes.
                        Pojos.readJson( json, this, null );
                        // Duplicate instance numbers are renumbered before portal views are
                        // created for each tab.
                        fixPortletInstances( tabs );
                        
                        loadTabs( tabs );
                    } else if ( IntroConfiguration.userHasConfig(
                            application ) ) {
                        // The older configuration is used only when no JSON file exists and the
                        // user has that configuration.
                        tabs = loadOld();
                    }
                } catch ( Exception ex ) {
                    throw new RuntimeException( ex );
                }
            }
            
            // Runs only when a template was named but neither the first template attempt nor the
            // stored settings produced any tabs.
            if ( tabs.size() == 0 && J.notEmpty( templateName ) ) {
                loadTemplateForce( templateName, null );
                if ( tabs.size() > 0 ) {
                    save( false );
                }
            }
        }
        prepare( null );
        Gui5Application gui5App = (Gui5Application) application;
        createActions( gui5App, REF, gui5App.getCurrentTransaction() );
    }
    
    
    
    
    /**
     * Within each entity, a ref whose instance number was already seen gets the lowest number not
     * yet taken. Trace: X/0, X/0, X/1 becomes X/0, X/1, X/2, because renumbering the second ref to
     * 1 pushes the third ref to 2. Refs without an instance are skipped. The file is rewritten
     * only if something changed.
     */
    private void fixPortletInstances( List<Tab> tabs ) {
        boolean update = false;
        Map<String, Set<Integer>> portlets =
                new HashMap<String, Set<Integer>>();
        for ( Tab tab : tabs ) {
            for ( Column column : tab.getColumns() ) {
                for ( Portlet portlet : column.getPortlets() ) {
                    Gui5Ref ref = new Gui5Ref( portlet.ref );
                    if ( ref.hasInstance() ) {
                        Set<Integer> ids = portlets.get( ref.getEntity() );
                        if ( ids == null ) {
                            ids = new HashSet<Integer>();
                            portlets.put( ref.getEntity(), ids );
                        }
                        int id = Value.toInt( ref.getInstance() );
                        if ( !ids.add( id ) ) {
                            update = true;
                            
                            for ( int i = 0;; i++ ) {
                                if ( ids.add( i ) ) {
                                    portlet.ref = new Gui5Ref(
                                        ref.getEntity(), "" + i ).toString();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if ( update ) {
            save( false );
        }
    }
    
    
    
    
    /**
     * The first time a tab is selected, its portlets are loaded and only that tab is prepared. An
     * index out of range skips loading but is still stored as "active".
     */
    private void selectTab( int index ) {
        if ( index < tabs.size() ) {
            Tab tab = tabs.get( index );
            if ( !tab.getLoaded() ) {
                loadTab( tab );
                prepare( tab.getPortalId() );
            }
        }
        getDocument().setValue( "active", index );
    }
    
    
    
    
    /**
     * Portal positions are matched to the tab's saved portlets by column index x and row index y.
     * Empty positions are skipped, but y still advances, so both stay aligned. Each found
     * portlet's view is registered and committed through addPortlet, and the tab is then marked as
     * loaded.
     */
    private void loadTab( Tab tab ) {
        PortalView tabView = tab.getPortal();
        CommitBuffer commitBuffer = ((Gui5Application)
                application).getCommitBuffer();
        tabView.reloadPortlets();
        int x = 0;
        for ( Column column : tab.getColumns() ) {
            int y = 0;
            for ( Portlet portlet : column.getPortlets() ) {
                com.cyteto.v20.gui.portal.Portlet element =
                        tabView.getPortlet( x, y );
                if ( element != null ) {
                    Gui5Ref ref =
                            new Gui5Ref(
                            element.getFactoryClass(),
                            "" + element.getInstanceIndex() );
                    addPortlet( element, portlet, ref, commitBuffer );
                }
                y++;
            }
            x++;
        }
        tab.setLoaded( true );
    }
    
    
    
    
    /**
     * Creates a PortalView for each tab from its stored columns. It does not mark tabs as loaded;
     * that happens on selectTab.
     */
    private void loadTabs( List<Tab> tabs ) {
        for ( Tab tab : tabs ) {
            // create PortletTabConfig for tab
            PortalConfig tabConfig = Gui5PortletTabConfig.load( this, tab );
            
            // create PortalView to add and manage portlets
            PortalView tabView = new PortalView( application,
                    tabConfig, portletManager, portletClasses, null,
                    customizeFlag );
            tab.setPortal( tabView );
        }
    }
    
    
    
    
    /**
     * Reads the older configuration of the current user.
     */
    private List<Tab> loadOld() {
        IntroConfiguration config = IntroConfiguration.getInstance(application);
        return loadOld( config );
    }
    
    
    
    
    /**
     * Converts the older configuration, reading its tabs from index 2 up to getTabCount. A column
     * is created only when its first portlet is found, so columns without portlets are dropped and
     * later columns move left. Each portlet ref is built from the factory class and instance
     * index.
     */
    private List<Tab> loadOld( IntroConfiguration config ) {
        List<Tab> tabs = new ArrayList<Tab>();
        UserPreferences userPref = UserPreferences.getInstance(application);
        for ( int i = 2; i < config.getTabCount(); i++ ) {
            
            // create PortletTabConfig to load portlet list for tab
            PortletTabConfig tabConfig = PortletTabConfig.load( userPref, i );
            
            // create PortalView to add and manage portlets
            PortalView tabView = new PortalView( application,
                    tabConfig, portletManager, portletClasses, null,
                    customizeFlag );
            
            Tab tab = new Tab( config.getTabCaption( i ) );
            tab.setPortal( tabView );
            
            for ( int x = 0; x < tabView.getColumnCount(); x++ ) {
                Column column = null;
                for ( int y = 0; y < tabView.getColumnLength( x ); y++ ) {
                    com.cyteto.v20.gui.portal.PortletConfig portletConfig =
                            tabView.getPortalConfig().getPortletConfig( x, y );
                    if ( portletConfig != null ) {
                        if ( column == null ) {
                            column = tab.addColumn();
                        }
                        
                        Gui5Ref ref =
                                new Gui5Ref(
                                portletConfig.getFactoryClass(),
                                "" + portletConfig.getInstanceIndex() );
                        
                        // add portlet reference to column
                        Portlet portlet = column.addPortlet( ref.toString() );
                        portlet.config = portletConfig.getExtraConfig();
                    }
                }
            }
            tabs.add( tab );
        }
        return tabs;
    }
    
    
    
    
    /**
     * Copies title, extra config and collapsed state (the inverse of expanded) from the live
     * portlet into the saved entry. It then gives the view its ref, keeps it open across logout,
     * makes this view its parent, commits it to the client, and records it in the portlets map.
     */
    private void addPortlet(
        com.cyteto.v20.gui.portal.Portlet element,
        Portlet portlet,
        Gui5Ref ref,
        CommitBuffer commitBuffer
    ) {
        // persist title and extra config
        portlet.title = element.getTitle();
        portlet.config = element.getExtraConfig();
        portlet.collapsed = !element.getExpanded();
        
        // set reference for future use
        View view = element.getView();
        view.setRef( ref );
        view.setCloseOnLogout( false );
        view.setParentView( this );
        
        // commit view to make it available to the client
        commitBuffer.put( view );
        
        portlets.put( ref.toString(), element );
    }
    
    
    
    
    public void invalidate( Gui5EnabledView view ) {
        // A view that belongs to no tab is ignored.
        Tab tab = findTab( view.getRef().toString() );
        if ( tab != null ) {
            // force recreation of view structure
            ( (View) view ).setGui5Json( null );
            
            // send tab field to client
            String name = tab.getPortalId();
            prepare( name );
            com.cyteto.v20.gui.gui5.protocol.Value v =
                new com.cyteto.v20.gui.gui5.protocol.Value();
            // The rebuilt tab field is added to the current transaction, so the client gets the
            // new column structure in this reply.
            v.name = name;
            v.value = getFieldValue( name ).stringValue();
            
            ((Gui5Application) application).getCurrentTransaction().getValues().
                addValue( getRef(), v );
        }
    }
    
    
    
    
    /**
     * The element type of the "tabs" field JSON: each tab's title and portal id, in tab order.
     */
    public class TabInfo {
        public String title;
        public String id;
        
        public TabInfo( Tab tab ) {
            title = tab.title;
            id = tab.getPortalId();
        }
    }
    
    
    
    
    /**
     * Creates structure to represent current state of portlets. Stores the
     * structure as non-persistent field.
     * @param tabId null to create all tabs, Tab.getPortalId() for only one tab
     */
    private void prepare( String tabId ) {
        // Views are built only for loaded tabs, and only for the one tab when tabId is given.
        // Every tab still gets a TabInfo and a call to setFieldValue; for an unloaded tab that
        // call passes null, which leaves the field's existing value unchanged.
        Gui5Application app = (Gui5Application) application;
        Reply reply = app.getCurrentTransaction();
        List<TabInfo> tabInfos = new ArrayList<TabInfo>();
        for ( Tab tab : tabs ) {
            boolean prepareTab = tab.getLoaded() &&
                ( tabId == null || tabId.equals( tab.getPortalId() ) );
            if ( prepareTab ) {
                for ( Column column : tab.getColumns() ) {
                    for ( Portlet portlet : column.getPortlets() ) {
                        try {
                            Gui5EnabledView view = app.getView(
                                new Gui5Ref( portlet.ref ), true );
                            view.setParentView( this );
                            // A title that is not yet set comes from the live portlet in the map
                            // when there is one, and otherwise from the view's caption.
                            portlet.type = view.getType();
                            if ( portlet.title == null ) {
                                if ( portlets.containsKey( portlet.ref ) ) {
                                    portlet.title =
                                        portlets.get( portlet.ref ).getTitle();
                                } else {
                                    portlet.title = view.getCaption( true );
                                }
                            }
                            Gui5ViewJson json =
                                view.getGui5Json( false );
                            // A view without its own GUI5 structure gets a generic one, which is
                            // stored on the view and reused.
                            if ( json == null ) {
                                json = GenericView.createGenericStructure(
                                    (View) view );
                                ((View) view).setGui5Json( json );
                            }
                            json.addToReply( reply );
                        } catch ( BsmException ex ) {
                            application.log( ex, "Could not create portlet view '" +
                                    portlet.ref + "'" );
                        }
                    }
                }
            }
            tabInfos.add( new TabInfo( tab ) );
            setFieldValue( tab.getPortalId(),
                    tab.getLoaded() ? tab.getColumns() : null );
        }
        // The "tabs" list is rewritten only when all tabs were prepared, so preparing a single tab
        // never sends a partial tab list.
        if ( tabId == null ) {
            setFieldValue( "tabs", tabInfos );
        }
    }
    
    
    
    
    /**
     * Creates the field as a string value in the non-persistent document if it is missing. A
     * collection is serialized as a JSON array and any other object through Pojos.createJson. A
     * null object leaves the current value as it is.
     */
    private void setFieldValue( String name, Object pojo ) {
        if ( name != null ) {
            if ( !hasField( name ) ) {
                getNonPersistentDocument().addValue( name, new Value( Value.STRING ) );
            }
            if ( pojo != null ) {
                if ( pojo instanceof Collection<?> ) {
                    super.setFieldValue( name, new Value(
                            Pojos.createJson( (Collection<?>) pojo ).
                            toString() ) );
                } else {
                    super.setFieldValue( name, new Value(
                            Pojos.createJson( pojo ).toString() ) );
                }
            }
        }
    }
    
    
    
    
    /**
     * The client sends "tabs" as an ordered array of {id, title}. Tabs are rebuilt in that order,
     * each keeping its old title when the new one is empty, and ids with no matching tab are
     * skipped. Example: [{id:B},{id:A,title:X}] gives B then A, with A renamed X. Tabs missing
     * from the array drop out of the list. The result is saved, and all tabs are prepared again.
     */
    @Override
    public void setFieldValue( String name, Value value ) {
        if ( "tabs".equals( name ) ) {
            try {
                JSONArray order = new JSONArray( value.stringValue() );
                int len = order.length();
                List<Tab> tabs = new ArrayList<Tab>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject item = order.getJSONObject( i );
                    if (item != null) {
                        Tab tab = findTabById( item.getString( "id" ) );
                        if ( tab != null ) {
                            tab.title = J.onEmpty( item.getString( "title" ), tab
                                    .title );
                            tabs.add( tab );
                        }
                    }
                }
                this.tabs = tabs;
                save();
            } catch ( JSONException e ) {
                application.log( e );
            }
        } else {
            super.setFieldValue( name, value );
        }
    }
    
    
    
    
    private void save() {
        save( true );
    }
    
    
    
    
    /**
     * Overwrites the file with {"tabs": [...]}, indented by 2. With update set, it also prepares
     * all tabs again. Any failure, including an I/O error, is rethrown as a RuntimeException.
     */
    protected void save( boolean update ) {
        try {
            JSONEntity json = Pojos.createJson( this.tabs );
            JSONObject tabs = new JSONObject();
            tabs.put( "tabs", json );
            File file = createFile();
            FileWriter out = new FileWriter( file );
            out.write( tabs.toString( 2 ) );
            out.close();
            
            if ( update ) {
                // update structure
                prepare( null );
            }
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }
    
    
    
    
    /**
     * Each portlet ref in the new structure must have an entry in the portlets map, because its
     * title, config and collapsed state are taken from that live portlet. The new list then
     * replaces the old one.
     */
    private void updateStructure( List<Tab> structure ) {
        for ( Tab tab : structure ) {
            for ( Column column : tab.getColumns() ) {
                for ( Portlet portlet : column.getPortlets() ) {
                    com.cyteto.v20.gui.portal.Portlet element =
                            portlets.get( portlet.ref );
                    portlet.title = element.getTitle();
                    portlet.config = element.getExtraConfig();
                    portlet.collapsed = !element.getExpanded();
                }
            }
        }
        this.tabs = structure;
    }
    
    
    
    
    /**
     * Acts only on the first portlet with this ref. Returning at once also stops the loops after
     * the lists have been changed. A column left with no portlets is removed from the tab.
     */
    private void removeView( String ref ) {
        for ( Tab tab : tabs ) {
            for ( Column column : tab.getColumns() ) {
                for ( Portlet portlet : column.getPortlets() ) {
                    if ( portlet.ref.equals( ref ) ) {
                        column.removePortlet( ref );
                        
                        // remove reference to portlet view
                        closePortlet( ref );
                        
                        // delete empty column
                        if ( column.getPortlets().size() < 1 ) {
                            tab.getColumns().remove( column );
                        }
                        tab.getPortal().closePortlet( ref );
                        return;
                    }
                }
            }
        }
    }
    
    
    
    
    /**
     * Returns the first tab that contains a portlet with this ref, or null.
     */
    private Tab findTab( String ref ) {
        for ( Tab tab : tabs ) {
            for ( Column column : tab.getColumns() ) {
                for ( Portlet portlet : column.getPortlets() ) {
                    if ( portlet.ref.equals( ref ) ) {
                        return tab;
                    }
                }
            }
        }
        return null;
    }
    
    
    
    
    /**
     * Looks a tab up by its portal id, or returns null.
     */
    private Tab findTabById( String id ) {
        for ( Tab tab : tabs ) {
            if ( tab.getPortalId().equals( id ) ) {
                return tab;
            }
        }
        return null;
    }
    
    
    
    
    /**
     * The file name joins the client id and the user id. For example, client 3 and user 7 give
     * intro-3-7.json in the data/settings directory resolved by Fullname.
     */
    private File createFile() {
        String fileName = "intro-" + application.getClientId() + "-" +
                application.getUserId() + ".json";
        File path = new File( Fullname.fullname( "data/settings" ) );
        return new File( path, fileName );
    }
    
    
    
    
    /**
     * Add a view (by ref) to a newly created tab.
     */
    public void addView( String ref ) {
        // addTab makes the new tab active. Nothing is saved here; the "introAdd" branch calls save
        // afterwards.
        Tab tab = addTab();
        tab.getPortlet( ref, true );
    }
    
    
    
    
    /**
     * The title counts the new tab. With 2 tabs present, it becomes "Intro 3". The new tab gets
     * its own PortalView with this view as parent, and its index is stored as "active". Nothing is
     * saved.
     */
    private Tab addTab() {
        Tab tab = new Tab( "Intro " + ( tabs.size() + 1 ) );
        PortalView portal = new PortalView( application,
                Gui5PortletTabConfig.load( this, tab), portletManager,
                portletClasses, null, customizeFlag);
        portal.setParentView( this );
        tab.setPortal( portal );
        tabs.add( tab );
        getDocument().setValue( "active", tabs.size() - 1 );
        return tab;
    }
    
    
    
    
    /**
     * Builds the template dialog row by row with Geometry: a save-as row, then one row per
     * template with load and, optionally, delete buttons. The dialog's ActionListenerHelper routes
     * its "actionEvent:" strings to this view.
     */
    private void manageTabs() {
        View dialog = new View( application );
        
        Geometry g = new Geometry();
        LocalizeableObject title = Loc.capital( Phrase.manage(
                Loc.name( 2, "IntroTemplate") ) );
        dialog.setCaption( title );
        dialog.addLabel( g, " " );
        g = g.newLine();
        
        if ( introAccessManager.getActionAllowed("SaveAsTemplate" ) ) {
            //add dialog for entering name of new template
            dialog.addLabel( g, Loc.system( "Save as" ) );
            g = g.next();
            dialog.addField( g, "NewName" );
            g = g.next();
            dialog.addButton( g, null, "save_i1_16.gif",
                    Loc.name( "Save" ).toString( application ),
                    "actionEvent:SaveNewTemplate" );
        } else {
            dialog.addLabel( g, Phrase.notAllowed( Loc.name( "Save" ) ) );
        }
        g = g.newLine();
        dialog.addLabel( g, " " );
        g = g.newLine();
        dialog.addLabel( g, Loc.capital( Loc.name( 2, "IntroTemplate") ) );
        
        if ( introAccessManager.getActionAllowed( "LoadFromTemplate" ) ) {
            for ( final String templateName :
                    IntroTemplates.getNames( application, true ) ) {
                
                //add dialog for loading a template
                g = g.newLine();
                dialog.addLabel( g, templateName );
                g = g.next();
                dialog.addButton(
                        g,
                        Phrase.load( Loc.name( "IntroTemplate" ) ).toString(
                        application), null, null,
                        "actionEvent:LoadTemplate_" + templateName );

                // The delete button is only reachable inside the load branch, so it appears only
                // when loading templates is also allowed.
                if ( introAccessManager.getActionAllowed( "DeleteTemplate" ) ) {
                    //add dialog for deleting a template
                    g = g.next();
                    dialog.addButton( g, null, "delete_document_i1_16.gif",
                            Loc.name( "Delete" ).toString(application),
                            "actionEvent:DeleteTemplate_"+templateName);
                }
            }
        } else {
            dialog.addLabel( g, Phrase.notAllowed( Loc.name( "Load" ) ) );
        }
        
        g = g.newLine();
        dialog.addLabel( g, " " );
        dialog.setActionListener( new ActionListenerHelper( this ) );
        application.showDialog( dialog );
    }
    
    
    
    
    /**
     * When a template with this name already exists, the user must confirm the overwrite, and only
     * YES saves. Otherwise it saves at once.
     */
    public void saveNewTemplate( final ActionEvent actionEvent,
            final View dialog) throws IOException {
        final String templateName = dialog.getDocument().stringValue("NewName");
        if ( IntroTemplates.templateExists(application, templateName,true) ){
            BSM.answer(application,
                    Phrase.overwrite(Loc.name("IntroTemplate").
                    append(templateName)), new AnswerListener(){
                        @Override
                        public void afterAnswer(BSM.Answer answer) {
                            if ( answer == BSM.Answer.YES ) {
                                saveNewTemplateForce(templateName, dialog);
                            }
                        }
                    }, BSM.Answer.YES, BSM.Answer.CANCEL);
        } else {
            saveNewTemplateForce(templateName, dialog);
        }
    }

    
    
    
    /**
     * Saves the current tabs under the name, shows a confirmation bubble and closes the dialog.
     * Failures are rethrown as a RuntimeException.
     */
    private void saveNewTemplateForce(String templateName, View dialog) {
        try {
        IntroTemplates.saveNew(application,tabs,templateName);
        application.bubble(Phrase.wasSaved(templateName));
        application.close(dialog);
        } catch ( Exception ex ) {
            throw new RuntimeException(ex);
        }
    }
    
    
    
    
    /**
     * After the user confirms with YES, the template replaces the tabs. The file is written only
     * if that produced at least one tab.
     */
    public void loadTemplate( final ActionEvent actionEvent,
            final View dialog, final String templateName) throws
            IOException, SecurityException, IllegalArgumentException,
            UnsupportedValueTypeException, JSONException, NoSuchFieldException,
            IllegalAccessException, InstantiationException,
            InvocationTargetException {
        BSM.answer(application,
                Phrase.overwrite(Loc.name("Settings")),
                new AnswerListener(){
                    @Override
                    public void afterAnswer(BSM.Answer answer) {
                        if ( answer == BSM.Answer.YES ) {
                            loadTemplateForce(templateName, dialog);
                            if ( tabs.size() > 0 ) {
                                save( false );
                            }
                        }
                    }
        }, BSM.Answer.YES, BSM.Answer.CANCEL);
    }
    
    
    
    
    /**
     * A new-format template is loaded and given portal views by loadTabs. An old-format one is
     * converted through loadOld, which creates its own portal views, and then stored in the new
     * format. The tabs are then prepared and the toolbar resent. The dialog is closed only when
     * one was given; load() passes null.
     */
    private void loadTemplateForce( String templateName, View dialog ) {
        try {
            List<Tab> oldTabs = tabs;
            if (IntroTemplates.templateExists(application, templateName, true)) {
                tabs = IntroTemplates.loadNew(application, templateName);
                loadTabs(tabs);
            } else if (IntroTemplates.templateExists(application, templateName, false)) {
                IntroConfiguration config = IntroTemplates.load(application, templateName);
                tabs = loadOld(config);
                IntroTemplates.saveNew(application, tabs, templateName);
            }

            prepare(null);
            Gui5Application gui5App = (Gui5Application) application;
            createActions(gui5App, REF, gui5App.getCurrentTransaction());

            if (dialog != null) {
                application.bubble(Phrase.wasLoaded(templateName));
                application.close(dialog);
            }
            
            // The old list is closed only when it differs from the new one. If no template was
            // found, tabs still refers to the same list, and its portlets stay open.
            if ( oldTabs != tabs && oldTabs.size() > 0 ) {
                for ( Tab tab : oldTabs) {
                    for ( Column column : tab.getColumns() ) {
                        for ( Portlet portlet : column.getPortlets() ) {
                            closePortlet( portlet.ref );
                        }
                    }
                }
            }
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }
    
    
    
    
    /**
     * Deletes the template in both the new and the old format, but only after a YES answer.
     */
    public void deleteTemplate( final ActionEvent actionEvent, final View dialog,
            final String templateName) {
        BSM.answer(application, Phrase.reallyDelete(Loc.name(
                "IntroTemplate").append(templateName)),new AnswerListener(){
                    @Override
                    public void afterAnswer(BSM.Answer answer) {
                        if ( answer == BSM.Answer.YES ) {
                            IntroTemplates.deleteNew(application,templateName);
                            IntroTemplates.delete(application,templateName);
                            application.bubble(Phrase.wasDeleted(templateName));
                            application.close(dialog);
                        }
                    }
        }, BSM.Answer.YES, BSM.Answer.CANCEL);
    }
    
    
    
    
    /**
     * Closes every portlet of the removed tab and removes their configs from the portlet manager.
     * It then clears and saves the tab's portal config. The intro file is not written here. If the
     * active index falls past the end it moves back one: with 3 tabs and active 2, removing a tab
     * leaves active at 1.
     */
    private void removeTab( int tab ) {
        Tab t = tabs.remove( tab );
        for ( Column column : t.getColumns() ) {
            for ( Portlet portlet : column.getPortlets() ) {
                closePortlet( portlet.ref );
            }
        }
        t.getColumns().clear();
        PortalConfig portalConfig = t.getPortal().getPortalConfig();
        for ( PortletConfig portletConfig : portalConfig.getPortletConfigs() ) {
            if ( portletConfig != null ) {
                portletManager.removePortlet( portletConfig );
            }
        }
        portalConfig.clearPortlets();
        portalConfig.save();
        int active = getDocument().intValue( "active" );
        if ( active >= tabs.size() ) {
            getDocument().setValue( "active",
                    active > 0 ? active - 1 : 0 );
        }
    }
    
    
    
    
    private void addPortlet( int tab, String portletId ) {
        // With no tabs at all, a new tab is created and the index is ignored. Every added portlet
        // gets a new column of its own at the end of the tab.
        Tab t = tabs.isEmpty() ? addTab() : tabs.get( tab );
        PortalView portal = t.getPortal();
        PortletConfig portletConfig = portal.addPortlet( portletId );
        try {
            com.cyteto.v20.gui.portal.Portlet element =
                    portletConfig.getPortlet( true, portletManager, portal );
            Gui5Ref ref = new Gui5Ref( element.getFactoryClass(),
                    "" + element.getInstanceIndex() );
            Portlet portlet = t.addColumn().addPortlet( ref.toString() );
            addPortlet(element, portlet, ref, ((Gui5Application)
                    application).getCommitBuffer());
        } catch ( Exception e ) {
        }
    }
    
    
    
    
    /**
     * Closes the view with this ref. If the ref was still in the portlets map, its config is also
     * removed from the portlet manager.
     */
    private void closePortlet( String ref ) {
        application.close( ref );
        com.cyteto.v20.gui.portal.Portlet portlet = portlets.remove( ref );
        if ( portlet != null ) {
            portletManager.removePortlet( portlet.getConfig() );
        }
    }
    
    
    
    
    /**
     * Always returns false, whatever the field name.
     */
    @Override
    public boolean isDirty( String name ) {
        return false;
    }
    
    
    
    
    /**
     * Opens the document linked by the currently opened entry; a null link does nothing. It shows
     * in a dialog when the system property gui5.intro.OpenInDialog is true, and as a normal view
     * otherwise. Any failure is shown to the user.
     */
    public void openDialog( ActionEvent actionEvent, View view ) {
        Application application = view.getApplication();
        Value value = CurrentlyOpenedEntry.getValue( application );

        // open the document if it exists
        DocumentLink link = value.documentLinkValue();

        if ( link != null ) {
            try {
                Document document = application.getDocument( link );
                View documentView =
                    application. createDocumentView( document );

                Gui5Application gui5Application =
                        (Gui5Application) application;

                if( Value.toBoolean(System.getProperty(
                        "gui5.intro.OpenInDialog", "false" ) ) ) {
                    gui5Application.showDialog( documentView, true );
                } else {
                    gui5Application.show( documentView );
                }
            } catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }
    
    
}
