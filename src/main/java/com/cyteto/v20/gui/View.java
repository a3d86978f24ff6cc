/*
 * Holds one document together with the layout components that display it. Components are kept in
 * two maps: one keyed by position (x, y, table, tab), one keyed by tab plus name. The add and
 * createViewComponent overloads pick a target tab, build the component for a type code and install
 * it once per target tab. Installing temporarily selects each tab, because the selected tab of the
 * shared tabs object is what install, get, getAll and remove treat as the current tab. Messages,
 * logs and dialogs go either into the current GUI5 reply as problems or into local dialog and log
 * fields. For GUI5, field access delegates to the document (with four pseudo-fields), and
 * performAction routes command strings to save, reload, delete, list and toolbar handlers.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.action.RegisteredCallback;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.action.listener.ClosureActionListener;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Clipboard;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.cache.LifetimeContainer;
import com.cyteto.v20.cache.SimpleLifetimeContainer;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.forum.ForumUtils;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.ViewController;
import com.cyteto.v20.gui.cgi.impl.ViewControllerImpl;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.GroupAction;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedListConfig;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.documenttoolbar.ToolbarAction;
import com.cyteto.v20.gui.documenttoolbar.ToolbarTag;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.json.GridData;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.views.DialogView;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SaveView;
import com.cyteto.v20.gui.impl.RenderableViewComponent;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.list.ListComponent;
import com.cyteto.v20.gui.menubar.MenuBar;
import com.cyteto.v20.gui.multiselect.MultiSelect;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.portal.PortalComponent;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.tree.TreeComponent;
import com.cyteto.v20.gui.velocity.entity.IsolatedPane;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.BrowseComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.ContainerComponent;
import com.cyteto.v20.gui.view.EmptyComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.HypergridComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.RegionTable;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.TabsComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.gui.view.VelocityComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedSorting;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.ExtendedLogView;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.gauge.GaugeComponent;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.image.ImageUtils;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import groovy.lang.Closure;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class View implements Views, Gui5EnabledView {

    /**
     * Owning application, used throughout for logging, running view actions and choosing between
     * the GUI5 path (instanceof Gui5Application or gui5()) and the older dialog and log path.
     */
    public Application application;
    /**
     * Document shown by the view. Every constructor sets it, and setDocument replaces a null
     * argument with a fresh Document, so it starts out non-null.
     */
    public Document document;
    
    /**
     * Components keyed by position, created on first use by components(). While it is null no
     * component is installed, and the read-only methods test the field directly so that a lookup
     * does not allocate the map. clear() sets it back to null.
     */
    protected Map<Location,ViewComponent> _components;
    /**
     * Second index over the same components, keyed by (tab, name). install and removeComponent
     * update it together with the position map, so the two stay in step.
     */
    protected Map<ComponentName,ViewComponent> _componentsByName;

    /**
     * Receives redisplay and clearValidity requests. While it is null, the non-GUI5 part of
     * redisplay and clearValidity does nothing.
     */
    protected ViewListener viewListener;
    /**
     * Five layout regions: the centre and the four borders.
     */
    public enum Region {
        CENTER,
        NORTH,
        SOUTH,
        EAST,
        WEST
    }
    
    protected boolean changeInProgress = false;

    // cache of action listener so that the view preserves the state
    protected ExtendedActionListener actionListener;

    // a pool of dialogs which are shown to the user
    private ViewDialog viewDialog;
    /**
     * GUI5 wrapper around the last dialog passed to showDialog; getDialogValue reads from it when
     * the application runs in GUI5 mode.
     */
    private DialogView dialogView;

    // The view's log view
    protected LogView logView;
    
    // A transient view is deleted, when the user moves to another view
    protected boolean transientView        = false;

    // A volatile view will be re-created if the user moves back to this view from another view
    protected boolean volatileView         = false;

    /**
     * Tabs of the view, built lazily by getTabs. Its selected tab is the current tab that install,
     * get, getAll and removeComponent key by, and add switches that selection temporarily.
     */
    protected Tabs            tabs;
    protected Object   data; // arbitrary data

    // Indicates wether the user can edit the view or not
    private boolean editMode = true;

    /**
     * Accumulated geometry of all components in table "0", grown by install. It is null until the
     * first such install and again after clear; total() creates it on demand.
     */
    private Geometry totalGeometry;
 
    private String lastAction;
    
    private String quickSearch;
    
    /**
     * Names handed out by createTemporaryCollection; finalize removes each of them from the
     * application's collection manager.
     */
    private Set<String> _temporaryCollections;
    
    private boolean focusExpired = false;
    
    /**
     * On-return actions keyed by tag id, created on first registration. clearOnReturnActions drops
     * the whole map.
     */
    private Map<String, OnReturnAction> _onReturnActions;

    // A tag referring to one of the view's form fields
    private String focusTag;
    
    /**
     * Number of grid columns and rows covered by positions in table "0". install only ever
     * increases them: a component at x=4 raises columns to at least 5.
     */
    private int                   rows = 0, columns = 0;

    private DocumentValidity viewValidity;

    /**
     * Gate for hasUnsavedData: while false, that method reports no unsaved data for this view,
     * whatever the document holds.
     */
    private boolean warnUnsavedData = false;
    
    private LifetimeContainer<Callback> _callbacksContainer;
    
    /**
     * Extra document context; setExtraContext stores the result of clean() on the given link, not
     * the link itself.
     */
    private DocumentLink extraContext = null;
    
    /**
     * Filtered search results per field name, filled by performFilterList. An entry is dropped
     * when a filter arrives as null or when resetFilteredList is called.
     */
    private Map<String,SearchResult> filteredLists = new HashMap<>();

    private static final String DEFAULT_TAB = "0";

    /**
     * Rendered tags cached by (tab, component name). reloadColumnConfiguration evicts single
     * entries and clear drops the whole cache.
     */
    private Map<TagKey, RedisplayableTag> _redisplayableTags;

    /**
     * Three states: null means not yet computed, otherwise the cached result of hasTabs(). setTabs
     * and clear reset it to null so the next call recomputes it.
     */
    private Boolean hasTabs;

    private ViewController _controller;

    /**
     * Callbacks per type, kept in registration order. Duplicates are allowed and fireCallback
     * calls each one.
     */
    private Map<ViewCallbackType, List<ViewCallback>> _callbacks;

    /**
     * Edit list views keyed by the component that shows them. redisplay(true, ...) clears this
     * cache so that lists are rebuilt.
     */
    private Map<ViewComponent,EditListView> _listViewCache;

    private String icon;

    /**
     * Parent of a row view. It is set by createEditRowView, and getTopLevelParent follows this
     * link upward.
     */
    private Gui5EnabledView parentView;

    private String lastFocus;

    /**
     * Expanded or collapsed state per index. getExpanded returns null for an index that was never
     * stored, so a caller can tell "unknown" apart from false.
     */
    private Map<Integer, Boolean> _expandedStates;

    /**
     * Filled by keepReference and not read anywhere else here, so the objects in it stay reachable
     * for as long as the view is.
     */
    private List<Object> references;
    

    /**
     * Builds the view as the two-argument constructor does, then overrides the document-based ref
     * with the given one. setRef stores a fresh UidRef when J.isNull holds for the ref passed in.
     */
    public View( Application application, Gui5Ref ref ) {
        this( application, new Document( application ));
        setRef( ref );
    }
    

    /**
     * Starts with an empty document belonging to the application.
     */
    public View( Application application ) {
        this( application, new Document( application ));
    }
    

    /**
     * Takes the application from the document, so the document must not be null here.
     */
    public View( Document document ) {
        this( document.getApplication(), document );
    }
    

    /**
     * Fields are assigned before setRef because the default Gui5Ref is built from the document.
     * The view is not registered with the view manager here; only setDocument does that.
     */
    public View( Application application, Document document ) {
        this.application = application;
        this.document = document;
        setName( "NEW_VIEW" ); // can be overwritten
        setCaption( "" );
        setRef( new Gui5Ref( document ));
    }


    /**
     * Creates a view component and adds it the view.
     * 
     * @param type
     *            Component type.
     * @param x
     *            X position in columns.
     * @param y
     *            Y position in columns.
     * @param columns
     *            Number of columns.
     * @param rows
     *            Number of rows.
     */
    public ViewComponent createViewComponent( byte type, String name, int x, int y, int columns, int rows ) {
        // Geometry takes the size first and the position second, so x and y are passed after
        // columns and rows.
        return add( type, name, new Geometry( columns, rows, x, y ), null, null );
    }


    public ViewComponent createViewComponent( byte type, String name, int x, int y, int columns, int rows,
            String tab ) {
        return add( type, name, new Geometry( columns, rows, x, y ), null, tab );
    }


    public ViewComponent createViewComponent( byte type, String name, int x, int y, int columns, int rows, String tab,
            String table ) {
        // This overload takes tab before table, while add expects table before tab, which is why
        // the two are swapped in the call.
        return add( type, name, new Geometry( columns, rows, x, y ), table, tab );
    }


    public ViewComponent add( byte type, Geometry geometry, String table ) {
        // With a null name, add derives a default name from geometry, table and tab.
        return add( type, null, geometry, table, null );
    }


    public ViewComponent add( byte type, Geometry geometry, String table, String tab ) {
        return add( type, null, geometry, table, tab );
    }


    public ViewComponent add( byte type, Geometry geometry, TableComponent table ) {
        // A null table component means the component belongs to no named table.
        return add( type, null, geometry, table == null ? null : table.getName(), null );
    }


    public EmptyComponent addSpace( Geometry geometry ) {
        return addSpace( geometry, (String) null );
    }


    public EmptyComponent addSpace( Geometry geometry, String table ) {
        // The cast holds because the EMPTY type code always builds an EmptyComponent in add.
        return (EmptyComponent) add( EMPTY, null, geometry, table, null );
    }


    public EmptyComponent addSpace( Geometry geometry, TableComponent table ) {
        return addSpace( geometry, table == null ? null : table.getName() );
    }


    /**
     * Adds a label to the view.
     * 
     * @return the new label
     */
    public LabelComponent addLabel( Geometry geometry, String caption ) {
        return addLabel( geometry, caption, (String) null );
    }


    public LabelComponent addLabel( Geometry geometry, LocalizeableObject caption ) {
        return addLabel( geometry, caption, (String) null );
    }


    /**
     * Adds a label to the view.
     * 
     * @return the new label
     */
    public LabelComponent addLabel( Geometry geometry, String caption, String table ) {
        return addLabel( geometry, caption, null, table );
    }


    /**
     * Adds a label to the view.
     * 
     * @return the new label
     */
    public LabelComponent addLabel( Geometry geometry, String caption, TableComponent table ) {
        return addLabel( geometry, caption, table == null ? null : table.getName() );
    }


    public LabelComponent addLabel( Geometry geometry, LocalizeableObject caption, String table ) {
        return addLabel( geometry, caption, null, table );
    }


    public LabelComponent addLabel( Geometry geometry, LocalizeableObject caption, TableComponent table ) {
        return addLabel( geometry, caption, table == null ? null : table.getName() );
    }
    
    public HtmlComponent addHtml(  Geometry geometry, String html, String table ) {
    	// The component is installed first and receives its HTML afterwards; the raw markup is
    	// stored as given.
    	HtmlComponent c = (HtmlComponent) add( HTML, null, geometry, table, null );
    	c.setRawHTML( html );
    	return c;
    }


    /**
     * Adds a label to the view.
     * 
     * @return the new label
     */
    public LabelComponent addLabel( Geometry geometry, String caption, String image, String table ) {
        // A plain string caption is wrapped as a localized string in the "Document" category
        // before conversion.
        return addLabel( geometry, new LocalizedString( "Document", caption ), image, table );
    }


    /**
     * Adds a label to the view.
     * 
     * @return the new label
     */
    public LabelComponent addLabel( Geometry geometry, LocalizeableObject caption, String image, String table ) {
        // The caption is localized once, when the label is added. A later change of language does
        // not update a label that already exists.
        LabelComponent c = (LabelComponent) add( LABEL, null, geometry, table, null );
        c.setCaption( caption.toString( application ));
        c.setImage( image );
        return c;
    }


    /**
     * Adds a container to the view.
     * 
     * @return the new container
     */
    public ContainerComponent addContainer( Geometry geometry, Object data, String table ) {
        ContainerComponent c = (ContainerComponent) add( CONTAINER, null, geometry, table, null );
        // The data object is attached after installation and is stored as given.
        c.setData( data );
        return c;
    }


    public WebPageComponent addWebPage( Geometry geometry, WebPage webPage, String table ) {
        WebPageComponent c = (WebPageComponent) add( WEB_PAGE, null, geometry, table, null );
        c.setWebPage( webPage );
        return c;
    }


    /**
     * Adds a field component.
     * 
     * @param geometry
     *            Position and size of the field.
     * @param name
     *            The field name.
     */
    public FieldComponent addField( Geometry geometry, String name ) {
        return addField( geometry, name, (String) null );
    }


    public FieldComponent addField( Geometry geometry, String name, String table ) {
        return (FieldComponent) add( FIELD, name, geometry, table, null );
    }


    public FieldComponent addField( Geometry geometry, String name, TableComponent table ) {
        return addField( geometry, name, table == null ? null : table.getName() );
    }


    public ButtonComponent addButton( Geometry geometry, String caption, String image, String toolTip,
            String onAction ) {
        return addButton( geometry, caption, image, toolTip, onAction, (String) null );
    }


    public ButtonComponent addButton( Geometry geometry, String caption, String image, String toolTip,
            String onAction, String table ) {
        // The caption is looked up in the "Document" category and the tooltip in the "Tooltip"
        // category.
        return addButton( geometry, new LocalizedString( "Document", caption ), image, new LocalizedString(
                "Tooltip", toolTip ), onAction, table );
    }
    
    
    public ButtonComponent addButton( Geometry geometry, String caption, String image, String toolTip,
            RegisteredCallback onAction, String table ) {
        // The registered callback is turned into its action string with format(); the button
        // stores only that string.
        return addButton( geometry, new LocalizedString( "Document", caption ), image, new LocalizedString(
                "Tooltip", toolTip ), onAction.format(), table );
    }    


    /**
     * Adds a button to the view.
     */
    public ButtonComponent addButton( Geometry geometry, LocalizeableObject caption, String image,
            LocalizeableObject toolTip, RegisteredCallback onAction, String table ) {
        return addButton( geometry, caption, image, toolTip, onAction.format(), table );
    }
    
    
    /**
     * Adds a button to the view.
     */
    public ButtonComponent addButton( Geometry geometry, LocalizeableObject caption, String image,
            LocalizeableObject toolTip, String onAction, String table ) {
        // Caption and tooltip can both set the button's captions category. When both are localized
        // strings the tooltip's category wins, because it is set last. For example, a caption in
        // "Document" and a tooltip in "Tooltip" leave the button with "Tooltip".
        ButtonComponent c = (ButtonComponent) add( BUTTON, null, geometry, table, null );
        if( caption != null ) {
            c.setCaption( caption.toString( application ));
            if( caption instanceof LocalizedString )
                c.setCaptionsCategory( ((LocalizedString) caption).getCaptionCategory() );
        }
        c.setImage( image );
        if( toolTip != null ) {
            c.setToolTip( toolTip.toString( application ));
            if( toolTip instanceof LocalizedString )
                c.setCaptionsCategory( ((LocalizedString) toolTip).getCaptionCategory() );
        }
        c.setOnAction( onAction );
        return c;
    }


    /**
     * Adds a button to the view.
     */
    public ButtonComponent addButton( Geometry geometry, String caption, String image, String toolTip,
            String onAction, TableComponent table ) {
        return addButton( geometry, caption, image, toolTip, onAction, table == null ? null : table.getName() );
    }


    public VelocityComponent addVelocity( Geometry geometry, String name, String templateName, String table ) {
        // The template name is set after installation; the velocity component is looked up by the
        // name given here.
        VelocityComponent c = (VelocityComponent) add( VELOCITY, name, geometry, table, null );
        c.setTemplateName( templateName );
        return c;
    }


    /**
     * Adds a table to the view.
     * 
     * @return the new table.
     */
    public TableComponent addTable( String name, Geometry geometry, String table ) {
        // This path passes no tab, so add falls back to a region-table tab or the current tab when
        // the view has tabs.
        return (TableComponent) add( TABLE, name, geometry, table );
    }


    /**
     * Adds a table to the view.
     * 
     * @return the new table.
     */
    public TableComponent addTable( String name, Geometry geometry, TableComponent table ) {
        return addTable( name, geometry, table == null ? null : table.getName() );
    }


    public TableComponent addTable( String name, Geometry geometry, String table, String tab ) {
        return (TableComponent) add( TABLE, name, geometry, table, tab );
    }


    public TableComponent addTable( String name, Geometry geometry, TableComponent table, String tab ) {
        return addTable( name, geometry, table == null ? null : table.getName(), tab );
    }


    /**
     * Adds a table to the view.
     * 
     * @return the new table.
     */
    public TableComponent addTable( String name, Geometry geometry ) {
        return addTable( name, geometry, (String) null );
    }


    public ViewComponent add( byte type, String name, Geometry geometry, String table ) {
        return add( type, name, geometry, table, null );
    }


    /**
     * Resolves the target tab, names and builds the component for the type code, then installs it.
     * The fallback only applies when the tabs field already exists; it does not trigger lazy tab
     * creation.
     */
    public ViewComponent add( byte type, String name, Geometry geometry, String table, String tab ) {

        if( StringUtils.isEmpty( tab ) && tabs != null ) {
            if( table != null ) {
                TableComponent tableComponent = getTable( table );
                // Example: adding a field into a RegionTable named "north" with no tab gives tab
                // "*", so the field is installed on every tab.
                if( tableComponent != null && tableComponent instanceof RegionTable ) {
                    // A table inside a region table gets by default all tabs to ensure it always gets visible
                    tab = "*";
                }
            }
            // A tab that is empty but not null stays as it is here; the empty-tab path of add then
            // installs the component on the current tab anyway.
            if( tab == null )
                tab = getCurrentTab();
        }

        // The default name depends on geometry, table and tab, so two unnamed components at the
        // same place on the same tab get the same name.
        if( name == null ) name = AbstractViewComponent.defaultName( geometry, table, tab );
        ViewComponent viewComponent = null;

        // Each supported type code maps to exactly one concrete class. Any other code throws a
        // RuntimeException. A sub-view component receives this view as its parent.
        if( type == BROWSE )
            viewComponent = new BrowseComponent( name, geometry, null );
        else if( type == EMPTY )
            viewComponent = new EmptyComponent( name, geometry );
        else if( type == LABEL )
            viewComponent = new LabelComponent( name, geometry );
        else if( type == HYPERGRID )
            viewComponent = new HypergridComponent( name, geometry );
        else if( type == CONTAINER )
            viewComponent = new ContainerComponent( name, geometry );
        else if( type == TOOLBAR )
            viewComponent = new ToolbarComponent( name, geometry );
        else if( type == WEB_PAGE )
            viewComponent = new WebPageComponent( name, geometry );
        else if( type == BUTTON )
            viewComponent = new ButtonComponent( name, geometry );
        else if( type == FIELD )
            viewComponent = new FieldComponent( name, geometry );
        else if( type == SUB_VIEW )
            viewComponent = new SubViewComponent( name, geometry, this );
        else if( type == TABLE )
            viewComponent = new TableComponent( name, geometry );
        else if( type == VELOCITY )
            viewComponent = new VelocityComponent( name, geometry );
        else if( type == HTML )
            viewComponent = new HtmlComponent( name, geometry );            
        else if( type == TABS )
            viewComponent = new TabsComponent( name, geometry );
        else if( type == GAUGE )
            viewComponent = new GaugeComponent( name, geometry );
        else if( type == TREE )
            viewComponent = new TreeComponent( name, geometry );
        else if( type == LIST )
            viewComponent = new ListComponent( name, geometry );
        else if( type == PORTAL )
            viewComponent = new PortalComponent( name, geometry );
        else
            throw new RuntimeException( "Cannot create generic component of type '" + type + "'" );

        // Installation is shared with add(ViewComponent, String, String), which handles the tab
        // list.
        add( viewComponent, table, tab );
        return viewComponent;
    }


    /**
     * Adds an existing ViewComponent to the View
     */
    public void add( ViewComponent viewComponent, String table, String tab ) {
        // The table must be set before install, because install builds the Location key from
        // c.getTable().
        viewComponent.setTable( table );
        // With no tab given, the component goes onto whichever tab is currently selected.
        if( StringUtils.isEmpty( tab )) {
            install( viewComponent );
        } else {
            // getTabs() can build the tabs lazily. If the view has no tabs but a tab name was
            // given, the component is not installed at all.
            if( getTabs() != null ) {
                tab = tab.trim(); // remove whitespaces
                Set<String> targetTabs = new HashSet<String>();
                // "*" expands to every tab name, so the component is installed once per tab under
                // each tab's key.
                if( tab.equals( "*" )) {
                    for( Tab current : tabs )
                        targetTabs.add( current.getName() );
                } else {
                    // A comma-separated list is split and trimmed: " Main , Details" gives
                    // {"Main", "Details"}. Names that match no tab are ignored.
                    StringTokenizer i = new StringTokenizer( tab, "," );
                    while( i.hasMoreElements() ) {
                        targetTabs.add( i.nextToken().trim() );
                    }
                }
                // The selection is saved by index and restored afterwards, because selecting a tab
                // is how install learns which tab to key the component under.
                int savedSelectedTab = tabs.getSelectedTabIndex();
                for( Tab current : tabs ) {
                    String currentName = current.getName();
                    if( targetTabs.contains( currentName )) {
                        tabs.select( currentName );
                        install( viewComponent );
                    }
                }
                tabs.select( savedSelectedTab );
            }
        }
    }


    /**
     * Adds a renderable component in the GUI.
     */
    public RenderableViewComponent addRenderable( String name, Geometry geometry, String table, String tab,
            IsolatedPane guiEntity ) {
        // The default name is the Location's string form with spaces and double quotes turned into
        // underscores.
        if( name == null ) name = new Location( geometry, table, tab ).toString().replace( ' ', '_' ).replace( '"',
                '_' );
        RenderableViewComponent viewComponent = new RenderableViewComponent( name, geometry, guiEntity );
        viewComponent.setTable( table );
        if( StringUtils.isEmpty( tab )) {
            install( viewComponent );
        } else {
            if( getTabs() != null ) {
                int savedSelectedTab = tabs.getSelectedTabIndex();
                // Each listed tab name installs the component on the first tab with exactly that
                // name. A name listed twice installs it twice on the same tab.
                StringTokenizer tokens = new StringTokenizer( tab, "," );
                while( tokens.hasMoreTokens() ) {
                    String currentTab = tokens.nextToken().trim();
                    for( int i = 0; i < tabs.getTabCount(); i++ ) {
                        if( tabs.getTabName( i ).equals( currentTab )) {
                            tabs.select( i );
                            install( viewComponent );
                            break;
                        }
                    }
                }
                tabs.select( savedSelectedTab );
            }
        }
        return viewComponent;
    }


    /**
     * Sets the document, which the view edits.
     * 
     * @param document
     *            The Document.
     */
    public void setDocument( Document document ) {
        // Name and caption follow the new document's type and display name, and the view is
        // registered with the view manager under a link to that document.
        if( document == null ) document = new Document( application );
        this.document = document;
        setName( document.getType() );
        setCaption( document.getDisplayName() );
        application.getViewManager().registerViewForDocument( this, new DocumentLink( document ));
    }


    /**
     * Returns the document, for which the view has been created.
     */
    public Document getDocument() {
        return document;
    }


    /**
     * The create flag is ignored; this returns the same as getDocument().
     */
    public Document getDocument( boolean create ) {
        return getDocument();
    }


    public void redisplay() {
        redisplay( false );
    }


    /**
     * Redisplays without rebuilding list structure; only the edit list cache flag is passed on.
     */
    public void redisplay( boolean reloadEditLists ) {
        redisplay( reloadEditLists, false );
    }


    /**
     * Redisplays the view
     */
    public void redisplay( boolean reloadEditLists, boolean updateStructure ) {

        // The listener path and the GUI5 path are independent, so a view with a listener in a GUI5
        // application triggers both. Clearing the list view cache first makes the listener's
        // redisplay rebuild edit lists.
        if( viewListener != null ) {
            if( reloadEditLists ) {
                clearListViewCache();
            }
            viewListener.redisplay();
        }

        // GUI5 redisplay can be switched off per view with setAllowRedisplay(false).
        if( application instanceof Gui5Application && getAllowRedisplay()) {
            Gui5Application.redisplay( this, updateStructure );
        }
    }


    public void clearValidity() {
        if( viewListener != null ) {
            viewListener.clearValidity();
        }
    }


    /**
     * Installs a generic component to the current view.
     */
    public void install( ViewComponent c ) {

        // Keys the component by its position and name on the current tab and stores it in both
        // maps. When the current tab already holds a component at the same place with the same
        // name, the new component replaces it in both maps.
        String name = c.getName();

        Location location = new Location( c.getX(), c.getY(), c.getTable(), getCurrentTab() );

        ComponentName componentName = createName( getCurrentTab(), name );

        ViewComponent byLocation = components().get( location );
        ViewComponent byName = componentsByName().get( componentName );
        // Free position but taken name: an error is logged and the name key gets the location
        // appended, for example "Save" becomes "Save_" followed by the location text. Only the map
        // key changes; the component object keeps its own name.
        if( byLocation == null && byName != null ) {
            application.logError( "Assertion failed:\nCannot add component:\n" + c.debug() + " at " + location
                    + ".\nDuplicate name. Conflicting component:\n" + byName.debug() + "\nWe continue with name "
                    + "changed to " + name + "_" + location );
            name += "_" + location.toString();
            componentName = createName( getCurrentTab(), name );
        }
        // Taken position but free name is refused with a NullPointerException that describes both
        // components.
        if( byLocation != null && byName == null ) {
            throw new NullPointerException( "Assertion failed: Cannot add component:\n" + c.debug() + " at "
                    + location + ".\nDuplicate location. Conflicting component:\n" + byLocation.debug() );
        }
        components().put( location, c );
        componentsByName().put( componentName, c );
        
        // Only components of table "0" count toward the grid size and total geometry. Example: a
        // component at x=4, y=2 with columns=3 and rows=1 raises them to columns=5 and rows=3.
        if( location.getTable().equals( "0" )) {
            if( location.getX() > columns - 1 )
                columns = location.getX() + 1;
            if( location.getY() > rows - 1 )
                rows = location.getY() + 1;
            // The total geometry is grown by this component's geometry through Geometry.add.
            totalGeometry = total().add( c.getGeometry() );
        }
    }


    /**
     * Creates a zero geometry on first use, so getTotalGeometry never returns null.
     */
    private Geometry total() {
        if( totalGeometry == null )
            totalGeometry = new Geometry( 0, 0, 0, 0 );
        return totalGeometry;
    }


    public void remove( String name ) {
        // get(name) searches the current tab first and then other tabs, so this can remove a
        // component that lives on another tab.
        remove( get( name ));
    }


    public void remove( ViewComponent component ) {
        removeComponent( component );
    }


    public void removeComponent( ViewComponent component ) {

        // Resolves the tab the component actually lives on, then removes it. When the current tab
        // has nothing under this name, the first entry with the same name that the map yields
        // supplies the tab and a notice is logged. A debug level above ERROR logs it with a stack
        // trace.
        String name = component.getName();
        String tab = getCurrentTab();

        if( getFromTab( tab, name ) == null ) {
            Map<Location,ViewComponent> map = getForName( name );
            for( Map.Entry<Location,ViewComponent> entry : map.entrySet() ) {

                Location location = entry.getKey();
                tab = location.getTab();

                String message = "Using remove*() without a tab definition is deprecated. "
                        + "Found component '" + name + "' on different tab '" + location.getTab() + "'. "
                        + "Use getFromTab(...).";

                if( application.debug() > Application.ERROR ) {
                    application.log( new RuntimeException( message ));
                } else {
                    application.log( message );
                }
                break;
            }
        }

        removeComponent( component, tab );
    }


    /**
     * Removes both keys, built from the component's present x, y, table and name. These must match
     * the values it had when it was installed, or the keys are not found and nothing is removed. A
     * null tab is treated as "0", as in getCurrentTab.
     */
    public void removeComponent( ViewComponent component, String tab ) {

        if( _components == null )
            return;

        Location location = new Location( component.getX(), component.getY(), component.getTable(), tab == null
                ? "0" : tab );
        ComponentName componentName = createName( tab, component.getName() );

        components().remove( location );
        componentsByName().remove( componentName );

    }


    public void removeComponent( String name, String tab ) {
        // Looks the component up only on the given tab and then removes it by the same tab.
        ViewComponent component = getFromTab( tab, name );

        removeComponent( component, tab );
    }


    /**
     * Gets the view component at a geometry.
     * 
     * @param table
     *            the table it is living in
     * @param x
     *            The x position in columns.
     * @param y
     *            The y position in columns.
     * @return The component or null, if not available
     */
    public ViewComponent get( String table, int x, int y ) {

        // Uses the currently selected tab; components installed on other tabs at the same place
        // are not found.
        return get( table, getCurrentTab(), x, y );
    }


    public ViewComponent get( String table, String tab, int x, int y ) {
        if( _components == null )
            return null;
        // A null table means the default table "0", the same key install uses for table-less
        // components.
        if( table == null )
            table = "0";
        Location location = new Location( x, y, table, tab );
        return components().get( location );
    }


    /**
     * Scans every position on every tab and returns all components with exactly this name. The
     * result is a fresh map, empty when nothing matches or no component exists.
     */
    public Map<Location,ViewComponent> getForName( String name ) {

        Map<Location,ViewComponent> forName = new HashMap<Location,ViewComponent>();

        if( _components != null ) {
            for( Map.Entry<Location,ViewComponent> entry : components().entrySet() ) {

                ViewComponent component = entry.getValue();
                if( component.getName().equals( name )) {
                    forName.put( entry.getKey(), component );
                }
            }
        }
        return forName;
    }


    /**
     * Returns the component with a name.
     * 
     * @return The component or null, if not available
     */
    public ViewComponent get( String name ) {
        return get( name, null );
    }


    /**
     * Tries the current tab first. Only when that fails does it scan all tabs, keep entries whose
     * table matches when a table is given, take the first one and log a notice. The table argument
     * does not narrow the current-tab lookup.
     */
    public ViewComponent get( String name, String table ) {

        String currentTab = getCurrentTab();

        ComponentName componentName = createName( currentTab, name );

        ViewComponent component = componentsByName().get( componentName );

        if( component == null ) {
            // component not found on current tab
            // search all other tabs for backward compatibility
            Map<Location,ViewComponent> map = getForName( name );
            for( Map.Entry<Location,ViewComponent> entry : map.entrySet() ) {

                Location location = entry.getKey();

                if( !StringUtils.isEmpty( table )) {
                    if( !StringUtils.equal( location.getTable(), table, true, true, false )) {
                        continue;
                    }
                }

                String message = "Using get(name,table) is deprecated. "
                        + "Found component '" + name + "' on different tab '" + location.getTab() + "'. "
                        + "Current tab is '" + currentTab + "'. Use getFromTab(...).";

                // With a debug level above WARN the notice carries a stack trace, which shows the
                // caller that still relies on the cross-tab lookup.
                if( application.debug() > Application.WARN ) {
                    application.log( new RuntimeException( message ));
                } else {
                    application.log( message );
                }
                component = entry.getValue();
                break;
            }
        }
        return component;
    }
    

    /**
     * Returns all components in the given table.
     * 
     * @param type
     *            the components' type. -1 selects all types
     * @param table
     *            The table. null will select all tables.
     * @return List with components.
     */
    public List<ViewComponent> getAll( byte type, String table ) {
        return getAll( type, null, table );
    }


    public List<ViewComponent> getAll( byte type, String name, String table ) {
        return getAll( type, name, table, null );
    }


    /**
     * Returns all components in the given table.
     * 
     * @param type
     *            the components' type. -1 selects all types
     * @param table
     *            The table. null will select all tables.
     * @return List with components.
     */
    public List<ViewComponent> getAll( byte type, String name, String table, String tab ) {
        // Filters in order by type (-1 for all), name (null for all), table (null for all) and
        // tab. The tab filter always applies: an empty tab means the current one, and entries
        // stored without a tab match any tab. Example: getAll(BUTTON, "Save", null, "Main")
        // returns every Save button on tab Main in any table.
        List<ViewComponent> result = new ArrayList<ViewComponent>();

        if( _components == null ) {
            return result;
        }

        if( StringUtils.isEmpty( tab )) {
            tab = getCurrentTab();
        }

        for( Map.Entry<Location,ViewComponent> entry : components().entrySet() ) {

            Location location = entry.getKey();

            ViewComponent c = entry.getValue();
            if( type == -1 || c.getType() == type ) {
                if( name == null || c.getName().equals( name )) {
                    if( table == null || location.getTable().equals( table )) {
                        if( (location.getTab() == null) || (location.getTab().equals( tab )) ) {
                            result.add( c );
                        }

                    }
                }
            }
        }
        return result;
    }
    

    /**
     * Removes all ViewComponents from this view.
     */
    public void clear() {

        // Drops components, geometry, tab state and cached tags. Tabs and hasTabs are recomputed
        // on next use.
        _components = null;
        _componentsByName = null;

        totalGeometry = null;
        hasTabs = null;
        tabs = null;
        clearRedisplayableTags();
    }


    /**
     * Default implementation does nothing.
     */
    public void reload() throws AccessException {
    }


    /**
     * Finds out the user-written actionlistener registered for the view.
     * 
     * If there is one, it is remembered and reused for each action that occurs on
     * the view.
     */
    public void findActionListener() {
        // Looks the listener up at most once while one is cached. The class is resolved from the
        // document and the view name and instantiated through its no-argument constructor. If
        // instantiation fails the exception is logged, the field stays null and the next call
        // tries again.
        if( actionListener == null ) {
            String viewName = getName();
            if( viewName != null ) {
                Class<ExtendedActionListener> c = application.getActionListenerManager().getViewActionListener(
                        getDocument( true ), viewName );
                if( c != null ) {
                    try {
                        actionListener = c.newInstance();
                    } catch( Exception ex ) {
                        application.log( ex );
                    }
                }
            }
        }
    }
    

    /**
     * Returns the application, to which this view belongs.
     */
    public Application getApplication() {
        return application;
    }


    /**
     * Gets the user application.
     */
    public WebBasedApplication getUserApplication() {
        return (WebBasedApplication) application;
    }


    /**
     * Initializes the view. The default implementation calls the onInit() function.
     */
    public void init() throws ApplicationException {
        // Runs the onInit action when one is set. An ApplicationException propagates unchanged;
        // any other exception is logged and wrapped, so callers only need to handle
        // ApplicationException.
        String onInit = getOnInit();
        if( onInit != null ) {
            try {
                application.performViewAction( this, onInit );
            } catch( ApplicationException ex ) {
                throw ex;
            } catch( Exception ex ) {
                application.log( ex );
                throw new ApplicationException( ex );
            }
        }
    }


    /**
     * Same contract as init, for the onExit action.
     */
    public void exit() throws ApplicationException {
        String onExit = getOnExit();
        if( onExit != null ) {
            try {
                application.performViewAction( this, onExit );
            } catch( ApplicationException ex ) {
                throw ex;
            } catch( Exception ex ) {
                application.log( ex );
                throw new ApplicationException( ex );
            }
        }
    }


    public void setViewListener( ViewListener viewListener ) {
        this.viewListener = viewListener;
    }


    /**
     * Gets the action listener for this view
     */
    public ExtendedActionListener getActionListener() {
        return actionListener;
    }


    /**
     * Sets the action listener for this view.
     * 
     * @param c
     *            The action listener
     */
    public void setActionListener( ExtendedActionListener c ) {
        actionListener = c;
    }


    /**
     * Shows a dialog over this view.
     * 
     * The dialogobject will be filled with the result. The caller can query the
     * change value from this object.
     */
    public void showDialog( ViewDialog dialog ) {
        // The dialog is linked back to this view first. GUI5 shows a DialogView at once and leaves
        // viewDialog unchanged; the other GUIs only keep the dialog for getDialog().
        dialog.setView( this );
        if( application instanceof Gui5Application ) {
            dialogView = new DialogView( application, dialog );
            ((Gui5Application) application).showDialog( dialogView );
        } else {
            // other GUIs pick up the dialog via getDialog()
            viewDialog = dialog;
        }
    }


    public void removeDialog() {
        viewDialog = null;
        dialogView = null;
    }


    /**
     * Gets a dialog over this view
     */
    public ViewDialog getDialog() {
        return viewDialog;
    }


    /**
     * The field read depends on gui5(), so a dialog must have been shown through showDialog in the
     * same mode before this is called.
     */
    public Value getDialogValue() {
        if( application.gui5() ) {
            return dialogView.getValue();
        } else {
            return viewDialog.getValue();
        }
    }
    

    public void showError( LocalizeableObject message ) {
        showMessage( ViewDialog.ERROR, message );
    }

    public void showError( LocalizeableObject message, Throwable ex ) {
        showMessage( ViewDialog.ERROR, message, ex );
    }

    /**
     * The caption is fetched from the given category before it is shown as an error.
     */
    public void showError( String captionCategory, String message ) {
        showError( application.getCaption( captionCategory, message ));
    }

    
    public void showError( String message ) {
        // The cast selects the (Throwable, String) overload, which turns into a GUI5 problem
        // rather than a dialog.
        showError( (Throwable) null, message );
    }


    public void showError( Throwable ex, String message ) {
        showMessage( ViewDialog.ERROR, ex, message );
    }


    public void showWarning( String message ) {
        showMessage( ViewDialog.WARNING, message );
    }
    

    public void showWarning( LocalizeableObject message ) {
        showMessage( ViewDialog.WARNING, message );
    }
    

    public void showWarning( String captionCategory, String message ) {
        showMessage( ViewDialog.WARNING, application.getCaption( captionCategory, message ));
    }

    
    public void showInfo( String message ) {
        showMessage( ViewDialog.INFO, message );
    }
    

    public void showInfo( LocalizeableObject message ) {
        showMessage( ViewDialog.INFO, message );
    }
    

    public void showInfo( String captionCategory, String message ) {
        showMessage( ViewDialog.INFO, application.getCaption( captionCategory, message ));
    }
    

    public void showMessage( String message ) {
        showMessage( ViewDialog.INFO, message );
    }
    

    public void showMessage( LocalizeableObject message ) {
        // The message is converted to a plain string first, so under GUI5 it goes through
        // showDialog as a DialogView and not as a problem. showMessage(byte, LocalizeableObject)
        // takes the problem route instead.
        showMessage( ViewDialog.INFO, message.toString( application ));
    }
    

    public void showMessage( byte type, String message ) {
        // Under GUI5 showDialog wraps this into a DialogView; no problem is added to the reply.
        showDialog( new ViewDialog( type, message, null ));
    }
    

    /**
     * GUI5 turns the message into an untranslated problem on the current reply; the other GUIs
     * show a dialog that carries the exception.
     */
    public void showMessage( byte type, Throwable ex, String message ) {

        if( application instanceof Gui5Application ) {
            showProblem( (Gui5Application) application, Loc.untranslated( message ), ex, type );

        } else {
            ViewDialog dialog = new ViewDialog( type, message, null );
            dialog.setException( ex );
            showDialog( dialog );
        }
    }


    public void showMessage( byte type, LocalizeableObject message ) {
        showMessage( type, message, null );
    }


    /**
     * Same split as the string variant; here the localizable message is handed to showProblem
     * without translating it first.
     */
    public void showMessage( byte type, LocalizeableObject message, Throwable ex ) {

        if( application instanceof Gui5Application ) {
            showProblem( (Gui5Application) application, message, ex, type );

        } else {
            ViewDialog dialog = new ViewDialog( type, message.toString( application ), null );
            dialog.setException( ex );
            showDialog( dialog );
        }
    }


    /**
     * Maps ERROR to Severity.Error and WARNING to Severity.Warning; any other type gives Info.
     * With an exception, the problem is built from the exception and the severity is not passed.
     * The problem is added to the current transaction under this view's ref.
     */
    public void showProblem( Gui5Application app, LocalizeableObject message, Throwable ex, byte type ) {

        Severity severity = type == ViewDialog.ERROR ? Severity.Error
                : type == ViewDialog.WARNING ? Severity.Warning : Severity.Info;
        Problem problem = ex == null ? new Problem( message.toString( app ), getRef(), severity )
                : new Problem( message.toString( app ), ex, getRef(), app );
        app.getCurrentTransaction().addProblem( problem );
    }


    public void show( BsmException ex, LocalizeableObject message ) {
        // A message that is already a chain is appended to in place, so the caller's chain object
        // ends up holding the exception text as well.
        LocalizeableChain messageChain = null;
        if( message instanceof LocalizeableChain ) {
            messageChain = (LocalizeableChain) message;
        } else {
            messageChain = new SimpleLocalizeableChain( message );
        }
        messageChain.append( ex.getMessageObject() );
        showDialog( new ViewDialog( ViewDialog.ERROR, messageChain.toString( application ), null ));
    }


    /**
     * Shows an exception as flat error message.
     */
    public void show( BsmException ex ) {
        // Shows the exception's own localized message as an error dialog, with no extra context.
        showDialog( new ViewDialog( ViewDialog.ERROR, ex.getLocalizedMessage( application ), null ));
    }


    /**
     * Runs this view's cleanup, then unregisters the sub-views of parent components on every tab,
     * skipping a parent whose sub-view is this view itself.
     */
    public void unregister() throws Throwable {
        finalize();
        Collection<ViewComponent> components = getAllComponents( false ).values();
        for( ViewComponent component : components ) {
            if( component instanceof ParentComponent ) {
                View subView = ((ParentComponent) component).getSubView();
                if( subView != null && subView != this ) {
                    //Careful: Endless recursion then can exist. 
                    subView.unregister();
                }
            }
        }
    }

    
    /**
     * Cleans up.
     */
    protected void finalize() throws Throwable {

        // Closes multi-selects, removes this view's temporary collections and unregisters the
        // view-document link. As a finalize override it can also be run by the JVM before the
        // object is collected.
        closeMultiSelects();

        if( _temporaryCollections != null ) {
            CollectionManager collectionManager = application.getCollectionManager();
            for( String collectionName : _temporaryCollections ) {
                collectionManager.remove( collectionName );
            }
        }
        application.getViewManager().unregisterViewForDocument( this, new DocumentLink( getDocument() ));
    }


    /**
     * Only servlet applications keep a multi-select pane. The view's own list is not emptied
     * afterwards.
     */
    public void closeMultiSelects() {

        if( _multiSelects != null ) {
            if( application instanceof ServletApplication ) {
                // only Servlet Applications have a multiselect repository
                MultiSelectPane multiSelectPane = ((ServletApplication) application).getMultiSelectPane();
                for( MultiSelect multiSelect : _multiSelects ) {
                    multiSelectPane.remove( multiSelect );
                }
            }
        }
    }
    

    /**
     * Specifies wether the view is kept in the memory during navigation through other views.
     */
    public void setTransient( boolean isTransient ) {
        transientView = isTransient;
    }


    public boolean isTransient() {
        return transientView;
    }
    

    /**
     * Specifies that the view will get newly created, when the user returns to this view.
     * 
     * Volatile views won't transfer form data, but new versions from the database.
     */
    public void setVolatile( boolean isVolatile ) {
        volatileView = isVolatile;
    }


    public boolean isVolatile() {
        return volatileView;
    }
    

    /**
     * "0" when no tabs object exists or it holds no tabs. This reads the field directly, so asking
     * for the current tab never builds tabs lazily.
     */
    protected String getCurrentTab() {
        return tabs == null || tabs.getTabCount() == 0 ? "0" : tabs.getSelectedTabName();
    }


    public void setData( Object data ) {
        this.data = data;
    }


    public Object getData() {
        return data;
    }


    /**
     * Gets a tabs object, which represents the currently installed tabs.
     * 
     * If the view has no tabs, the method returns null.
     */
    public Tabs getTabs() {
        // Builds tabs from the document template and a standard layout only when hasTabs() says
        // so. Otherwise it returns null, and later calls check again because the tabs field stays
        // null.
        if( tabs == null ) {
            if( hasTabs() ) {
                Document document = getDocument();
                tabs = ViewFactory.createTabs( this, document, document.getTemplate(), new StandardLayout( document ));
            }
        }
        return tabs;
    }
    

    /**
     * Gets the tabs for the current view.
     */
    public static Tabs createTabs( View view, Document layoutDefinition ) {
        // Builds tabs from an explicit layout document, unlike getTabs which uses the view's own
        // document.
        return ViewFactory.createTabs( view, layoutDefinition, layoutDefinition.getTemplate(),
                new StandardLayout( layoutDefinition ));
    }


    /**
     * Gets, wether the view uses tabs or not.
     * 
     * @return boolean Flag, if has tabs.
     */
    public boolean hasTabs() {
        // Cached after the first call. An existing tabs object counts as having tabs without
        // looking at the document.
        if( hasTabs == null ) {
            if( tabs != null ) {
                hasTabs = true;
            } else {
                hasTabs = hasTabs( this, getDocument( true ));
            }
        }
        return hasTabs;
    }
    

    /**
     * Gets, wether the view uses tabs or not.
     * 
     * @param document
     *            The document of the view
     * @return boolean Flag, if has tabs.
     */
    public static boolean hasTabs( View view, Document document ) {
        // Has a side effect: view-defined tabs are written into the document's "Tabs" property, so
        // later checks on that document find the property directly.
        Boolean hasTabs = null;
        // If the "Tabs" property is set, the view uses tabs
        if( document.getProperty( "Tabs" ) != null ) {
            hasTabs = true;
        } else
        // otherwise a view-defined tab state is copied to the document
        if( J.notNull( view.viewDefinedTabs )) {
            document.setProperty( "Tabs", view.viewDefinedTabs );
            hasTabs = true;
        }
        if( hasTabs == null ) hasTabs = false;
        return hasTabs;
    }


    /**
     * Sets wether the view can be edited.
     */
    public void setEditMode( boolean edit ) {
        // The flag is passed to sub-views of parent components, but getAll only returns components
        // of the current tab, so sub-views on other tabs keep their old mode.
        editMode = edit;
        List<ViewComponent> v = getAll( (byte) -1, null );
        for( int i = 0; v != null && i < v.size(); i++ ) {
            ViewComponent c = v.get( i );
            if( c instanceof ParentComponent && ((ParentComponent) c).getSubView() != null )
                ((ParentComponent) c).getSubView().setEditMode( edit );
        }
    }


    /**
     * Gets wether the view can be edited.
     */
    public boolean getEditMode() {
        return editMode;
    }


    /**
     * Writes one block per component as key=value lines, each block starting with a blank line.
     * The order follows the position map's iteration, and only labels get a caption line.
     */
    public String createRav() {

        StringBuffer rav = new StringBuffer();
        if( _components != null ) {
            for( Iterator<ViewComponent> e = components().values().iterator(); e.hasNext(); ) {
                ViewComponent component = e.next();
                rav.append( "\n" );
                rav.append( "name=" + component.getName() + "\n" );
                rav.append( "x=" + component.getX() + "\n" );
                rav.append( "y=" + component.getY() + "\n" );
                rav.append( "type=" + component.getType() + "\n" );
                rav.append( "columns=" + component.getColumns() + "\n" );
                rav.append( "rows=" + component.getRows() + "\n" );
                if( component instanceof LabelComponent )
                    rav.append( "caption=" + ((LabelComponent) component).getCaption() + "\n" );
                rav.append( "table=" + component.getTable() + "\n" );
            }
        }
        return rav.toString();
    }
    

    /**
     * Returns the total geometry of the document view.
     * 
     * This is the minimum rectangle which this document view needs. It covers all components assigned to the default
     * table. Components of sub tables are not contained.
     */
    public Geometry getTotalGeometry() {
        return total();
    }


    /**
     * Gets a string with information about the view.
     */
    public String debug() {
        // Renders a text tree of tabs, tables and components for diagnostics.
        StringWriter result = new StringWriter();
        String indent = "";
        PrintWriter out = new PrintWriter( result );
        debug( out, indent );
        return result.toString();
    }


    /**
     * A view with tabs dumps each tab in turn; otherwise a single pseudo tab named "_notab_" is
     * dumped.
     */
    private void debug( PrintWriter out, String indent ) {

        if( hasTabs() ) {
            Iterator<Tab> i = getTabs().getTabs();
            while( i.hasNext() ) {
                Tab tab = i.next();
                debugTab( tab, indent, out );
            }
        } else {
            debugTab( null, indent, out );
        }
    }


    private void debugTab( Tab tab, String indent, PrintWriter out ) {

        String tabName = tab == null ? "_notab_" : tab.getName();
        out.println( indent + "TAB " + tabName );

        Grid<ViewComponent> grid = new Grid<ViewComponent>();
        // Without a tab, getAll uses the current tab, which is "0" for a view without tabs.
        for( ViewComponent table : getAll( TABLE, null, null, tab == null ? null : tab.getName() ) ) {
            grid.put( table.getGeometry(), table );
        }
        for( ViewComponent table : grid.values() ) {
            debugTable( tab, table, indent + "  ", out );
        }
    }


    private void debugTable( Tab tab, ViewComponent table, String indent, PrintWriter out ) {

        out.println( indent + "TABLE " + table.getName() );

        // Components of this table are put into a Grid keyed by geometry and printed in the Grid's
        // entry order. An empty line marks each move to a larger y.
        Grid<ViewComponent> grid = new Grid<ViewComponent>();
        for( ViewComponent component : getAll( (byte) -1, null, table.getName(), tab == null ? null : tab.getName() ) ) {
            grid.put( component.getGeometry(), component );
        }
        int row = 0;
        for( Map.Entry<Geometry,ViewComponent> entry : grid.entrySet() ) {
            Geometry g = entry.getKey();
            ViewComponent component = entry.getValue();
            if( g.getY() > row ) {
                row = g.getY();
                out.println( indent + "\n" );
            }
            debugComponent( tab, component, indent + "  ", out );
        }
    }


    private void debugComponent( Tab tab, ViewComponent component, String indent, PrintWriter out ) {

        // Tables recurse, sub-views dump themselves with deeper indentation, labels appear in
        // double quotes, fields as _name_, buttons as [name], and anything else by name.
        if( component.getType() == TABLE ) {
            debugTable( tab, component, indent, out );
        } else if( component.getType() == SUB_VIEW ) {
            View subView = ((SubViewComponent) component).getSubView();
            if( subView == null ) {
                out.println( indent + "No SubView" );
            } else {
                subView.debug( out, indent + "  " );
            }
        } else if( component.getType() == LABEL ) {
            out.println( indent + "\"" + ((LabelComponent) component).getCaption() + "\"" );
        } else if( component.getType() == FIELD ) {
            out.println( indent + "_" + component.getName() + "_" );
        } else if( component.getType() == BUTTON ) {
            out.println( indent + "[" + component.getName() + "]" );
        } else {
            out.println( indent + component.getName() );
        }
    }
    

    /**
     * Saves the last action on this view.
     */
    public void setLastAction( String action ) {
        lastAction = action;
    }


    public String getLastAction() {
        return lastAction;
    }


    public void setQuickSearch( String quickSearch ) {
        this.quickSearch = quickSearch;
    }


    public String getQuickSearch() {
        return quickSearch;
    }


    /**
     * Shows a log in the view.
     * 
     * @param log
     *            The log, which will be shown.
     */
    public void showLog( Log log ) {
        showLog( log, true, false );
    }


    /**
     * Shows a log in the view.
     */
    public void showLog( Log log, boolean closeButton ) {
        showLog( log, closeButton, false );
    }


    public void showLog( Log log, boolean closeButton, boolean isTransient ) {
        showLog( log, closeButton, isTransient, LogView.Type.Simple );
    }

    /**
     * Shows a log in the view.
     * 
     * @param log
     *            The log, which will be shown.
     */
    public void showLog( MemoryLog log ) {
        showLog( log, true, false );
    }


    /**
     * Shows a log in the view.
     */
    public void showLog( MemoryLog log, boolean closeButton ) {
        showLog( log, closeButton, false );
    }


    public void showLog( MemoryLog log, boolean closeButton, boolean isTransient ) {
        showLog( log, closeButton, isTransient, LogView.Type.Simple );
    }

    /**
     * Under GUI5 every log message becomes a problem on the current reply, and closeButton,
     * isTransient and type are not used. Otherwise a simple log becomes this view's log view,
     * while an extended log is shown as a separate view and logView is left unchanged.
     */
    public void showLog( MemoryLog log, boolean closeButton, boolean isTransient, LogView.Type type  ) {
    
        if( application.gui5() ) {
            Gui5Application gui5Application = (Gui5Application) application;
            Reply reply = gui5Application.getCurrentTransaction();
            for( LogMessage entry : log ) {
                Problem problem = new Problem( entry, application, getRef() );
                reply.addProblem( problem );
            }

        } else {
            if( type == LogView.Type.Simple ) {
                this.logView = new SimpleLogView( application, log, closeButton, 15 );
                this.logView.setTransient( isTransient );
            } else {
                application.show( new ExtendedLogView( application, log, closeButton, null ));
            }
        }
    }


    /**
     * Gets wether the view has a log.
     */
    public boolean hasLog() {
        // Under GUI5 this asks the current transaction for problems under this view's ref;
        // otherwise a log view counts as having a log.
        if( application.gui5() ) {
            return ((Gui5Application) application).getCurrentTransaction().hasProblems( ref );
        } else {
            return logView != null;
        }
    }


    /**
     * Creates the view's log view.
     */
    public void createLogView( Log log ) {
        showLog( log );
    }


    public void createLogView( Log log, boolean closeButton ) {
        showLog( log, closeButton, false );
    }


    public void createLogView( Log log, boolean closeButton, boolean transient_ ) {
        showLog( log, closeButton, transient_ );
    }


    /**
     * Adds a log to the view's log view.
     */
    public void addLog( Log log ) {
        addLog( log, true, false );
    }


    /**
     * The first log creates the log view; later logs are appended to it with the given
     * close-button setting.
     */
    public void addLog( Log log, boolean closeButton, boolean transient_ ) {
        if( logView == null ) {
            showLog( log, closeButton, transient_ );
        } else {
            logView.append( log, closeButton );
        }
    }


    /**
     * Adds a log to the view's log view.
     */
    public void addLog( MemoryLog log, boolean closeButton, boolean transient_ ) {
        if( logView == null ) {
            showLog( log, closeButton, transient_ );
        } else {
            logView.append( log, closeButton );
        }
    }


    public LogView getLogView() {
        return logView;
    }


    public void removeLog() {
        logView = null;
    }
    

    /**
     * True as soon as any field of this view's document has the EditorGrid list style; otherwise
     * the sub-views are checked the same way, non-top-level.
     */
    public boolean hasEditorGrid( boolean isTopLevel ) {
        Document document = getDocument();
        if( document != null ) {
            for( DocumentField field : document.getFields() ) {
                if( field.getListStyle() == ListStyle.EditorGrid ) {
                    return true;
                }
            }
        }
        for( View subView : getSubViews(isTopLevel) ) {
            if( subView.hasEditorGrid( false )) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns whether there are changed edit lists.
     */
    public boolean hasUnsavedData( boolean isTopLevel ) {
        // Sub-views are asked first, each with its own warn flag, and then the document's needSave
        // decides. A view with the warning off, without document or without datastore always
        // answers false.
        Document document = getDocument();
        if( warnUnsavedData && document != null && document.getDatastore() != null ) {
            for( View subView : getSubViews( isTopLevel )) {
                if( subView.hasUnsavedData( false )) {
                    return true;
                }
            }
            return document.needSave();
        } else {
            return false;
        }
    }
    

    /**
     * Gets the sub-view of a view.
     */
    public Collection<View> getSubViews( boolean isTopLevel ) {

        // GUI5 top-level views take their sub-views from the commit buffer children of their ref,
        // skipping refs that cannot be found; these must be View instances because of the cast. In
        // every other case the parent components on all tabs are walked recursively, so nested
        // sub-views are returned too.
        Collection<View> subViews = new ArrayList<View>();

        if( application.gui5() && isTopLevel ) {
            Gui5Application gui5Application = (Gui5Application) application;
            Set<Gui5Ref> children = gui5Application.getCommitBuffer().getChildren( getRef() );
            if( children != null ) {
                for( Gui5Ref ref : children ) {
                    try {
                        Gui5EnabledView view = gui5Application.getView( ref, false );
                        if( view != null ) {
                            subViews.add( (View) view );
                        }
                    } catch( BsmException ex ) {
                        // ignore views which cannot be found
                    }
                }
            }
        } else if( _components != null ) {

            for( ViewComponent component : components().values() ) {
                View subView = null;
                if( component instanceof ParentComponent ) {
                    subView = ((ParentComponent) component).getSubView();
                    if( subView != null ) {
                        subViews.add( subView );
                        subViews.addAll( subView.getSubViews( false ));
                    }
                }
            }
        }
        return subViews;
    }
    

    /**
     * Sets whether the view should warn the user about unsaved data.
     */
    public void setWarnUnsavedData( boolean warn ) {
        warnUnsavedData = warn;
    }


    public boolean getWarnUnsavedData() {
        return warnUnsavedData;
    }


    public Grid<ViewComponent> getComponents() {
        return getComponents( "0" );
    }


    /**
     * Components of one table on the current tab, placed by a geometry rebuilt from each
     * component. Nested tables are left out.
     */
    public Grid<ViewComponent> getComponents( String table ) {
        Grid<ViewComponent> grid = new Grid<ViewComponent>();
        List<ViewComponent> v = getAll( (byte) -1, table );
        for( int i = 0; v != null && i < v.size(); i++ ) {
            ViewComponent c = v.get( i );
            Geometry geometry = new Geometry( c.getColumns(), c.getRows(), c.getX(), c.getY() );
            if( c.getType() != TABLE ) grid.put( geometry, c );
        }
        return grid;
    }


    public RedisplayableTag getTagFromCache( TagKey cachingKey ) {
        if( _redisplayableTags == null ) return null;
        return _redisplayableTags.get( cachingKey );
    }


    public void putTagIntoCache( TagKey cachingKey, RedisplayableTag tag ) {
        if( _redisplayableTags == null ) _redisplayableTags = new HashMap<TagKey, RedisplayableTag>();
        _redisplayableTags.put( cachingKey, tag );
    }


    /**
     * Creates a RapidView from an external rav file.
     */
    protected RapidView getRapidView( Object caller, String filename, Set<String> definitions ) {
        // An IOException is logged and rethrown as a RuntimeException that names the file and the
        // reason.
        RapidView rapidView = null;
        try {
            rapidView = new RapidView( application, caller, filename, definitions );
        } catch( IOException ex ) {
            application.log( ex );
            throw new RuntimeException( "Cannot load rav file: " + filename + ". Reason: " + ex.getMessage() );
        }
        return rapidView;
    }


    /**
     * Checks equality.
     */
    public boolean equals( Object o ) {

        // Views are equal only when their classes are identical and both have documents. The same
        // document object is enough. Two unsaved documents (no keys, no primary key) are compared
        // by their refs. Otherwise the links must be equal and both documents persistent.
        Document document = getDocument();

        // trivial...
        if( this == o ) return true;

        if( !(o instanceof View) ) return false;

        View otherView = (View) o;
        if( !getClass().equals( otherView.getClass() )) return false;
        Document otherDocument = otherView.getDocument();

        // check for null values
        if( document == null || otherView.getDocument() == null ) {
            return false;
        }

        // check, wether documents are the same objects
        if( document == otherDocument )
            return true;

        // check for equality, if documents are persistent already
        DocumentLink link1 = document.createDocumentLink();
        DocumentLink link2 = otherDocument.createDocumentLink();

        if( link1.getKeyCount() == 0 && link2.getKeyCount() == 0
                && (link1.getPrimaryKey() == null && link2.getPrimaryKey() == null) ) {

            if( J.isNull( ref ) || J.isNull( otherView.getRef() )) {
                // we can't distinguish between non persistent views...
                return false;
            } else
                return J.equal( ref, otherView.getRef() );
        } else {
            if( link1.equals( link2 ) ) {
                return !(document.getChangeState().notPersistent() || otherDocument.getChangeState().notPersistent());
            } else
                return false;
        }
    }
    

    public String createTemporaryCollection( String fieldName ) {

        // Example: field "Items" in a view with id X gives "Temp_X_Items". Asking twice returns
        // the same name, and the set keeps it once; finalize later removes it.
        String collectionName = "Temp_" + id() + "_" + fieldName;

        if( _temporaryCollections == null )
            _temporaryCollections = new HashSet<String>();

        _temporaryCollections.add( collectionName );

        return collectionName;
    }


    /**
     * The id is drawn once from a generator shared by every view and then kept.
     */
    private String id() {
        if( _id == null ) {
            _id = idGenerator.newId();
        }
        return _id;
    }


    public void reloadColumnConfiguration( String fieldName ) {

        if( _components == null )
            return;

        // Reloads once for each tab on which a field component with this name is installed.
        for( Map.Entry<Location,ViewComponent> entry : components().entrySet() ) {
            ViewComponent component = entry.getValue();
            if( component.getType() == FIELD && J.equal( component.getName(), fieldName )) {
                Location location = entry.getKey();
                reloadColumnConfiguration( location.getTab(), fieldName );
            }
        }
    }


    /**
     * Reload column configuration for the given field.
     */
    public void reloadColumnConfiguration( String tab, String fieldName ) {

        // Without a template, one is built from the document and the name of its datastore, or of
        // the default datastore. The cached tag for this tab and field is then evicted so the next
        // render rebuilds it with the new columns.
        ColumnConfigContainer columnConfigContainer = application.getComponentOfType( ColumnConfigContainer.class );

        Document document = getDocument();
        DocumentTemplate template = document.getTemplate();
        if( template == null ) {
            Datastore datastore = document.getDatastore();
            if( datastore == null ) {
                datastore = application.getDefaultDatastore();
            }
            template = new DocumentBasedTemplate( document, datastore.getName(), true );
        }
        columnConfigContainer.reloadColumnConfiguration( template, fieldName );

        if( _redisplayableTags != null ) {
            _redisplayableTags.remove( new TagKey( tab, fieldName ));
        }
    }
    

    /**
     * Built lazily and kept for the life of the view.
     */
    public ViewController getController() {
        if( _controller == null ) {
            _controller = new ViewControllerImpl( application, this );
        }
        return _controller;
    }


    public String getTileId() {
        // The class name serves as tile id, so all views of one class share it.
        return getClass().getName();
    }


    /**
     * Callbacks of a type run in registration order; registering the same callback twice makes it
     * run twice.
     */
    public void addCallback( ViewCallbackType callbackType, ViewCallback viewCallback ) {

        if( _callbacks == null ) {
            _callbacks = new HashMap<ViewCallbackType, List<ViewCallback>>();
        }
        List<ViewCallback> callbacksForType = _callbacks.get( callbackType );
        if( callbacksForType == null ) {
            callbacksForType = new ArrayList<ViewCallback>();
            _callbacks.put( callbackType, callbacksForType );
        }
        callbacksForType.add( viewCallback );
    }


    public void fireCallback( ViewCallbackType callbackType ) {

        if( _callbacks == null )
            return;

        List<ViewCallback> callbacksForType = _callbacks.get( callbackType );
        if( callbacksForType != null ) {
            for( ViewCallback callback : callbacksForType ) {
                callback.callBack( callbackType, this );
            }
        }
    }
    
    
    /**
     * Gets the cached list view for a component, if any.
     */
    public EditListView getListView( ViewComponent c ) {
        if( _listViewCache == null ) return null;
        return _listViewCache.get( c );
    }


    public void clearListViewCache() {
        _listViewCache = null;
    }


    public void cacheListView( ViewComponent c, EditListView listView ) {
        if( _listViewCache == null ) {
            _listViewCache = new HashMap<ViewComponent, EditListView>();
        }
        _listViewCache.put( c, listView );
    }


    public Collection<EditListView> getListViews() {
        if( _listViewCache == null ) {
            return Collections.emptyList();
        }
        return _listViewCache.values();
    }
    

    /**
     * The first non-null result is cached. The template icon wins, then the document's "Icon"
     * property. A null result is not cached, so it is looked up again on the next call.
     */
    public String getIcon() {

        if( icon != null ) {
            return icon;
        }

        Document document = getDocument();
        if( document != null ) {
            if( document.getTemplate() != null ) {
                icon = document.getTemplate().getIcon();
            } else {
                Value iconProperty = document.getProperty( "Icon" );
                icon = iconProperty == null ? null : iconProperty.stringValue();
            }
        }
        return icon;
    }


    public void setIcon( String icon ) {
        this.icon = icon;
    }


    public boolean getFocusExpired() {
        return focusExpired;
    }


    public void setFocusExpired( boolean focusExpired ) {
        this.focusExpired = focusExpired;
    }

    
    /**
     * A second registration for the same tag id replaces the first.
     */
    public void registerOnReturnAction( String tagId, OnReturnAction onReturnAction ) {
        if( _onReturnActions == null )
            _onReturnActions = new HashMap<String, OnReturnAction>();
        _onReturnActions.put( tagId, onReturnAction );
    }


    /**
     * Gets the 'OnReturn' action for the current focus field, if any.
     */
    public OnReturnAction getOnReturnAction( String currentFocusField ) {
        if( _onReturnActions == null )
            return null;
        return _onReturnActions.get( currentFocusField );
    }


    public void clearOnReturnActions() {
        _onReturnActions = null;
    }


    /**
     * Returns the parent view, if any.
     */
    public Gui5EnabledView getParentView() {
        return parentView;
    }


    /**
     * Sets the parent view, if this is a document row view.
     */
    public void setParentView( Gui5EnabledView parentView ) {
        this.parentView = parentView;
    }


    /**
     * Gets the view in row view hierachy.
     * 
     * Either me, if I have no parent, or my parents top level parent.
     */
    public Gui5EnabledView getTopLevelParent() {
        // Follows parent links recursively until a view without a parent is reached.
        if( parentView == null ) {
            return this;
        } else {
            return parentView.getTopLevelParent();
        }
    }


    public void setFocusTag( String focusTag ) {
        this.focusTag = focusTag;
    }


    public String getFocusTag() {
        return focusTag;
    }

    /**
     * Shared by all views to hand out view ids; createUidRef uses the separate generator below.
     */
    private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();

    private static SimpleFastIdGenerator uniqueRef = new SimpleFastIdGenerator();

    private String _id;

    /**
     * Multi-selects registered with addMultiSelect; closeMultiSelects removes them from the
     * servlet's pane.
     */
    private List<MultiSelect> _multiSelects;

    private Map<String, Object> _dataMap;

    private Color backgroundColor;

    private Color foregroundColor;

    private String caption;

    private String viewName;

    private int componentSpacing = 0;

    private String onInit;

    private String onExit;

    private boolean reuseParentTable;

    private boolean opaque;

    /**
     * Tab definition set with setTabs; hasTabs copies it into the document's "Tabs" property.
     */
    private String viewDefinedTabs;    
    
    public String getLastFocus() {
        return lastFocus;
    }


    public void setLastFocus( String lastFocus ) {
        this.lastFocus = lastFocus;
    }


    /**
     * A one-element list holding a link to the document, or an empty list without document.
     */
    public List<Value> getValues() {
        Document document = getDocument();
        if( document != null ) {
            return Collections.singletonList( new Value( document.createDocumentLink() ));
        } else {
            return Collections.emptyList();
        }
    }
    
    
    /**
     * Null means no state was ever stored for this index.
     */
    public Boolean getExpanded( int index ) {
        if( _expandedStates == null ) {
            return null;
        } else {
            return _expandedStates.get( new Integer( index ));
        }
    }


    public void setExpanded( int index, boolean state ) {
        if( _expandedStates == null ) {
            _expandedStates = new HashMap<Integer, Boolean>();
        }
        _expandedStates.put( new Integer( index ), new Boolean( state ));
    }


    public String toString() {
        // String concatenation turns a missing document into "null" instead of throwing.
        return "" + getDocument();
    }
    
    
    public void keepReference( Object object ) {
        if( references == null ) {
            references = new ArrayList<Object>();
        }
        references.add( object );
    }
        

    public int getComponentSpacing() {
        return componentSpacing;
    }


    public void setComponentSpacing( int componentSpacing ) {
        this.componentSpacing = componentSpacing;
    }


    public void setName( String name ) {
        viewName = name;
    }


    public String getOnInit() {
        return onInit;
    }


    public void setOnInit( String action ) {
        this.onInit = action;
    }


    public void setOnExit( String action ) {
        this.onExit = action;
    }


    public String getOnExit() {
        return onExit;
    }


    public void setCaption( String caption ) {
        this.caption = caption;
    }


    /**
     * Localized once, at the moment it is set.
     */
    public void setCaption( LocalizeableObject caption ) {
        setCaption( caption.toString( application ));
    }


    public void setBackgroundColor( Color color ) {
        backgroundColor = color;
    }


    public void setForegroundColor( Color color ) {
        foregroundColor = color;
    }


    public Color getBackgroundColor() {
        return backgroundColor;
    }


    public Color getForegroundColor() {
        return foregroundColor;
    }


    public void setTabs( String tabs ) {
        this.viewDefinedTabs = tabs;
        // An already built tabs object is kept, so hasTabs() still answers true from it.
        this.hasTabs = null; // re-calculate hasTabs; this will happen now lazily when getTabs() is called 
    }
    

    public void setReuseParentTable( boolean reuseParentTable ) {
        this.reuseParentTable = reuseParentTable;
    }


    public boolean getReuseParentTable() {
        return reuseParentTable;
    }


    public String getName() {
        return viewName;
    }
    

    public boolean getOpaque() {
        return opaque;
    }


    public void setOpaque( boolean opaque ) {
        this.opaque = opaque;
    }


    /**
     * With update set, the caption is refreshed from the display name, but only when the
     * document's change state is Saved.
     */
    public String getCaption( boolean update ) {

        if( update ) {
            Document document = getDocument();
            if( document.getChangeState() == ChangeState.Saved ) {
                setCaption( document.getDisplayName() );
            }
        }

        return caption;
    }


    /**
     * Without a log view, the single message is wrapped in a new memory log and shown; otherwise
     * it is appended to the existing log view.
     */
    public void addLogMessage( LogMessage message, boolean closeButton, boolean transientView ) {
        if( logView == null ) {
            MemoryLog log = new MemoryLog( application );
            log.log( message );
            showLog( log, closeButton, transientView );
        } else {
            logView.append( message );
        }
    }
    

    public String getId() {
        return id();
    }


    public void addMultiSelect( MultiSelect multiSelect ) {
        if( _multiSelects == null ) {
            _multiSelects = new ArrayList<MultiSelect>();
        }
        _multiSelects.add( multiSelect );
    }
    

    public DocumentValidity getViewValidity() {
        return viewValidity;
    }


    public void setViewValidity( DocumentValidity viewValidity ) {
        this.viewValidity = viewValidity;
    }


    /**
     * The map is created on first write; keys are plain strings and a later write replaces the
     * earlier value.
     */
    public <T> void putData( String key, T value ) {
        if( _dataMap == null ) {
            _dataMap = new HashMap<String, Object>();
        }

        _dataMap.put( key, value );
    }


    /**
     * Null until the first putData call.
     */
    public Map<String, Object> getDataCache() {
        return _dataMap;
    }


    /**
     * The cast is unchecked, so asking for a different type than was stored fails with a
     * ClassCastException at the caller's assignment.
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getData( String key ) {
        if( _dataMap == null ) {
            return null;
        }
        return (T) _dataMap.get( key );
    }


    public void clearRedisplayableTags() {
        _redisplayableTags = null;
    }


    public Collection<String> getRegions() {
        
        // "center" is always present; the regions of tables on every tab are added once each.
        Collection<String> regions = new HashSet<String>();
        
        // Every view has a center table
        regions.add("center");
        
        for( TableComponent component : getAllTables( false ).values() ) {
            String region = component.getRegion();
            if( region != null ) {
                regions.add( region );
            }
        }
        return regions;
    }
    
    
    public boolean hasRegion( String region ) {
        return getRegions().contains( region );
    }


    /**
     * Collects table components, either from all tabs or only from those whose tab equals the
     * current tab according to StringUtils.equal.
     */
    public Map<Location, TableComponent> getAllTables( boolean onlyCurrentTab ) {
        Map<Location, TableComponent> tables = new HashMap<Location, TableComponent>();
        if( _components == null ) {
            return tables;
        }
        String currentTab = getCurrentTab();
        for( Map.Entry<Location,ViewComponent> entry : components().entrySet() ) {
            ViewComponent component = entry.getValue();
            Location location = entry.getKey();
            if( component.getType() == TABLE ) {
                if( onlyCurrentTab ) {
                    if( StringUtils.equal( location.getTab(), currentTab, true, true, false )) {
                        tables.put( location, (TableComponent) component );
                    }
                } else {
                    tables.put( location, (TableComponent) component );
                }
            }
        }
        return tables;
    }
    
    
    /**
     * Without the tab filter, this returns the internal map itself, so changes to it change the
     * view. An empty result is the immutable empty map.
     */
    public Map<Location, ViewComponent> getAllComponents( boolean onlyCurrentTab ) {
        
        if( _components == null ) {
            return Collections.emptyMap();
        }
        if( !onlyCurrentTab ) {
            return components();
        } else {
            
            Map<Location, ViewComponent> result = new HashMap<Location, ViewComponent>();
            String currentTab = getCurrentTab();
            for( Map.Entry<Location,ViewComponent> entry : components().entrySet() ) {
                ViewComponent component = entry.getValue();
                if( onlyCurrentTab ) {
                    Location location = entry.getKey();
                    if( StringUtils.equal( location.getTab(), currentTab, true, true, false )) {
                        result.put( location, component );
                    }
                }
            }
            return result;
        }
    }


    public TableComponent getTable( String name ) {
        // get(name) may fall back to other tabs. A name that belongs to a component other than a
        // table fails with a ClassCastException.
        return (TableComponent) get( name );
    }

    
    public SubViewComponent addSubView( Geometry geometry, View subView, TableComponent table, String tab ) {
        return addSubView( geometry, subView, table == null ? null : table.getName(), tab );
    }
    
    
    /**
     * Installs a sub-view component through add and then attaches the sub-view to it.
     */
    public SubViewComponent addSubView( Geometry geometry, View subView, String table, String tab ) {
        SubViewComponent c = (SubViewComponent) add( SUB_VIEW, null, geometry,
                table == null ? null : table, tab );
        c.setSubView( subView );
        return c;
    }
    
    

    /**
     * Only the tabs field is replaced; the hasTabs cache is left as it is.
     */
    public void setTabsObject( Tabs tabs ) {
        this.tabs = tabs;
    }
    
    
    public boolean getSupportGui4() {
        // Every level except THREE counts as supporting GUI4.
        return guiLevel != GuiLevel.THREE;
    }

    
    public void setSupportGui4( boolean supportGui4 ) {
        guiLevel = supportGui4 ? GuiLevel.FOUR : GuiLevel.THREE;
    }

    /**
     * Map key made of tab and component name. A null tab becomes "0", matching getCurrentTab's
     * default and the Location used in removeComponent.
     */
    private class ComponentName extends SimpleCompoundKey {

        private ComponentName( String tab, String name ) {
            super( tab == null ? "0" : tab, name );
        }
    }


    private ComponentName createName( String tab, String name ) {
        return new ComponentName( tab, name );
    }

    private boolean supportNewTabs = false;
    
    private Set<String> cssClasses;

    
    public boolean getSupportNewTabs() {
        return supportNewTabs;
    }


    public void setSupportNewTabs( boolean supportNewTabs ) {
        this.supportNewTabs = supportNewTabs;
    }
    
    
    /**
     * Looks only on the given tab, with no fallback to other tabs, unlike get(name).
     */
    public ViewComponent getFromTab( String tab, String name ) {
        
        if( _componentsByName == null ) {
            return null;
        }
        
        ComponentName componentName = createName( tab, name );
        return componentsByName().get( componentName );
    }
    
    
    /**
     * Returns a unique id for storing the active tab state.
     */
    public String getTabStateId() {
        // The document link as text, or "" without document, so every document keeps its own
        // active-tab state.
        Document document = getDocument();
        if( document == null ) {
            return "";
        } else {
            return document.createDocumentLink().toString();
        }
    }


    public Integer getInitialTab() {
        // Requires a servlet application; the selected tab comes from its GUI state object.
        return ((ServletApplication) application).getGuiStateObject().getSelectedTab( getTabStateId() );
    }
    
    
    public void close() {
        application.close(this);
    }
    
    public void clearTable( TableComponent table ) {
        clearTable( table.getName() );
    }
        
    public void clearTable( String tableName ) {
        // Removes every component of the table on the current tab. Each removal resolves the
        // component's tab again through remove.
        for( ViewComponent component : J.iterable( getAll((byte) -1, tableName))) {
            remove( component );
        }
    }
    
    public void addCssClass( String className ) {
        if( cssClasses == null ) cssClasses = new HashSet<String>();
        cssClasses.add( className );
    }
    

    public Set<String> getCssClasses() {
        return cssClasses;
    }

    private GuiLevel guiLevel = GuiLevel.FOUR;


    public GuiLevel getGuiLevel() {
        return guiLevel;
    }


    public void setGuiLevel( GuiLevel guiLevel ) {
        this.guiLevel = guiLevel;
    }
    

    // This view is set by the New Document function and is never opened through overview/dock
    private boolean newDocumentView = false;

    private String extPlugin;

    private String extPluginId;

    private Gui5ViewJson json;

    private Gui5Ref ref;

    private SimpleObjectAdapter<Folder> _folder;

    public boolean isNewDocumentView() {
        return newDocumentView;
    }


    public void setNewDocumentView( boolean newDocumentView ) {
        this.newDocumentView = newDocumentView;
    }


    /**
     * Re-displays a single component.
     */
    public void redisplayComponent( String componentName, String tab ) {
        // Only components whose tag was cached during rendering can be redisplayed; any other
        // component only produces a warning.
        RedisplayableTag redisplayableTag = getTagFromCache( new TagKey( tab, componentName ));
        if( redisplayableTag == null ) {
            BsmLogger.logger.warn( "Component '" + componentName + "' on tab '" + tab + "' is not redisplayable." );
        } else {
            redisplayableTag.redisplay();
        }
    }
    
    
    public void show( Message message ) {
        showDialog( new ViewDialog( application, message ));
    }


    /**
     * The view-defined tab text wrapped as a Value.
     */
    public Value getViewDefinedTabs() {
        return new Value( viewDefinedTabs );
    }


    @Override
    public boolean isFieldVisible( String fieldName ) {
        
        boolean visible = false;
        
        // True when any field component with this name is visible, on any tab.
        for( ViewComponent viewComponent : getForName( fieldName ).values() ) {
            
            if( viewComponent instanceof FieldComponent ) {
                
                //TODO check tab that is currently displayed?
                if( viewComponent.getVisible() ) {
                    visible = true;
                    break;
                }
            }
        }
        
        return visible;
    }

    
    /**
     * Joins the document's change dump with the dumps of sub-views that report unsaved data, one
     * per line, for the unsaved-data prompt.
     */
    public String debugChanged( boolean isTopLevel ) {
        
        String debug = getDocument().debugChanged();
        
        for( View subView : getSubViews( isTopLevel )) {
            if( subView.hasUnsavedData( false )){
                debug += "\n" + subView.debugChanged( false );
            }
        }
        
        return debug;
    }
    
    
    /**
     * Created on first use and kept for the life of the view.
     */
    public LifetimeContainer<Callback> getCallbacks() {
        if( _callbacksContainer == null ) {
            _callbacksContainer = new SimpleLifetimeContainer<Callback>();

        }
        return _callbacksContainer;
    }

    
    public String getExtPlugin() {
        return extPlugin;
    }
    

    public void setExtPlugin( String extPlugin ) {
        this.extPlugin = extPlugin;
    }


    public String getExtPluginId() {
        return extPluginId;
    }


    public void setExtPluginId( String extPluginId ) {
        this.extPluginId = extPluginId;
    }


    public static boolean allowCreationOf( Document master, String fieldName ) {
        return BsmAccessLogic.allowCreateNewDocumentViaField(master, fieldName );
    }


    /**
     * Skips fields whose allowed document type differs from the link's type; fields with no
     * allowed type are always checked. Single-link fields must equal the link, and collection
     * fields must contain it.
     */
    public boolean containsDocument( DocumentLink link ) {
        
        Document document = getDocument();
        for( DocumentField field : document.getFields() ) {
            String documentType = field.getAllowedDocumentType();
            if( documentType != null && !documentType.equals( link.getDocumentType() )) {
                continue;
            }
            if( field.getType() == Value.DOCUMENT_LINK ) {
                DocumentLink value = document.documentLinkValue( field.getName() );
                if( value != null && value.equals( link )) {
                    return true;
                }
            } else if( field.getType() == Value.COLLECTION ) {
                ValueList values = document.collectionValue( field.getName() );
                if( values != null && values.contains( new Value( link ))) {
                    return true;
                }
            }
        }
        return false;
    }


    public DocumentLink getExtraContext() {
        return extraContext;
    }
    

    public void setExtraContext( DocumentLink extraContext ) {
        // The cleaned copy is stored, not the argument.
        this.extraContext = extraContext.clean();
    }


    /**
     * This returns true when JSON is set.
     */
    public boolean hasGui5Json() {
        return json != null;
    }

    
    /**
     * Creates an empty JSON holder only when asked to.
     */
    public Gui5ViewJson getGui5Json( boolean create ) {
        if( json == null && create ) {
            json = new Gui5ViewJson();
        }
        return json;
    }
    

    public void setGui5Json( Gui5ViewJson json ) {
        this.json = json;
    }


    /**
     * Returns the GUI5 reference used for the view.
     */
    public Gui5Ref getRef() {
        return ref;
    }


    /**
     * Sets the reference for this view.
     */
    public void setRef( Gui5Ref ref ) {
        // When J.isNull holds for the given ref, a fresh UidRef is stored instead.
        if( J.isNull( ref )) {
            ref = new UidRef();
        }
        this.ref = ref;
    }
    
    private String type = "custom";

    private Boolean showInTimeline;
    
    /**
     * Builds the GUI5 toolbar for this view: the toolbar tag computes buttons and menus, and each
     * becomes a protocol action in the reply under this view's ref. Main buttons show only icons.
     * Extra buttons follow a separator, and drop menus with no top entries are left out.
     */
    @Override
    public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {
        
        // The method returns early depending on the J.isNull check applied to the toolbar
        // components of the current tab.
        if( J.isNull( getAll( TOOLBAR, null))) {
            return;
        }

        Flyer flyer = (Flyer) application.getModule("Flyer");
        ViewTag viewTag = null;
        VisualConfig visualConfig = VisualConfig.getInstance( application );
        ConditionManager conditionManager = ConditionManager.getInstance();
        AccessControlList acl = application.getAcl();
        StateFlowManager stateFlowManager = StateFlowManager.getInstance();
        DocumentActionAccessManager documentActionAccessManager = application.getComponentOfType( DocumentActionAccessManager.class );
        CollectionManager collectionManager = application.getCollectionManager();
        boolean dropDownEnabled = true;
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        ToolbarTag toolbarTag = new ToolbarTag( getDocument(), application, "dummyId", this, viewTag, flyer, true,
                visualConfig, conditionManager, acl, stateFlowManager, documentActionAccessManager,
                application, application.getClientId(), collectionManager, dropDownEnabled, folder(), directoryService );
        
        // update() fills the tag's buttons, extra buttons and menu bar, which are read below.
        toolbarTag.update();

        Values values = reply.getValues();
        Toolbar toolbar = new Toolbar();
        values.addValue( ref, toolbar ); // Tie toolbar to the ref of this view
        
        for( ToolbarAction toolbarAction : toolbarTag.getButtons() ) {
            Action action = createAction(application, toolbarAction, true);
            toolbar.addAction(action);
        }
        
        Collection<ToolbarAction> extraButtons = toolbarTag.getExtraButtons();
        if( !extraButtons.isEmpty() ) {
            toolbar.addSeparator();
            for( ToolbarAction toolbarAction : extraButtons ) {
                Action action = createAction(application, toolbarAction, true);
                toolbar.addAction(action);
            }
        }
        
        MenuBar menuBar = toolbarTag.getMenuBar();
        Collection<Browseable> menus = menuBar.getBrowseable().getChildren();
        // A single separator goes before all menus, and only if there is at least one.
        if (menus.size() > 0) {
            toolbar.addSeparator();
        }
        for (Browseable browseable : menus) {
            DropMenuModel dropMenu = (DropMenuModel)browseable;
            if (dropMenu.getTopChildren().isEmpty()) {
                continue;
            }
            Menu menu = toolbar.addMenu();

            menu.setCaption( dropMenu.getCaption().toString( application ) );

            for (Browseable childEntry : dropMenu.getTopChildren()) {
                createActions(application, dropMenu, childEntry, menu);
            }
        }
    }

    /**
     * Created once; performFlyer drops it so the next toolbar build starts with a new folder
     * adapter.
     */
    private SimpleObjectAdapter<Folder> folder() {
        if( _folder == null ) {
            _folder = new SimpleObjectAdapter<Folder>();
        }
        return _folder;
    }
    
    /**
     * ToolbarAction entries become menu actions that show captions. Any other Browseable becomes a
     * submenu with an icon under "images/" and is filled recursively from the drop menu's children
     * of that entry.
     */
    private void createActions(Application application, DropMenuModel dropMenu, Browseable entry, Menu parentMenu) {
        if (entry instanceof ToolbarAction) {
            Action action = createAction(application, (ToolbarAction)entry,false);
            parentMenu.addAction(action);
        } else if (entry instanceof Browseable) {
            Menu menu = parentMenu.addMenu();
            menu.setCaption(entry.getCaption().toString( application ));
            menu.setIcon("images/" + ImageUtils.imageFromIcon(entry.getIcon()));
            for (Browseable childEntry : dropMenu.getChildrenOf(entry)) {
                createActions(application, dropMenu, childEntry, menu);
            }
        } else {
            BsmLogger.logger.fatal("Unknown menu entry type " + entry + " of class " + entry.getClass());
        }
    }

    /**
     * The command string comes from ActionString.viewAction with this view's ref and the toolbar
     * action's name. Icon, caption and the frontend confirmation flag are copied over.
     */
    private Action createAction( Application application, ToolbarAction toolbarAction, boolean iconOnly) {
        Action action = new Action( ActionString.viewAction( getRef(), toolbarAction.getName() ));
        
        action.setIcon( GUI5.iconUrl( toolbarAction.getIcon(), false ));
        action.setCaption( toolbarAction.getCaption().toString( application ));
        action.setConfirm( toolbarAction.getConfirmOnFrontend());
        if(iconOnly) {
            action.setIconOnly(true);
        }
        return action;
    }

    @Override
    public String getCaptionsCategory( String fieldName ) {
        
        // A category on the field component wins when it passes J.notEmpty; otherwise the document
        // field's category is used.
        String captionsCategory = null;

        FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
        if( fieldComponent != null ) {
            captionsCategory = fieldComponent.getCaptionsCategory();
            if( J.notEmpty( captionsCategory )) {
                return captionsCategory;
            }
        }
        
        // if no captions category from field component is known, we get the value from the document field
        return new DocumentBasedField( getDocument(), fieldName ).getCaptionsCategory();
    }


    @Override
    public LocalizeableObject getDisplayValue( String fieldName ) {
        
        // Four pseudo-fields come from the document itself: state, type name, description and
        // local description. Any other name must exist in the document or an
        // ArrayIndexOutOfBoundsException is thrown.
        if( fieldName.equals( "_state" )) {

            return getDocument().getStateValue();

        } else if( fieldName.equals( "_type" )) {

            return Loc.name( getDocument().getType() );

        } else if( fieldName.equals( "_description" )) {

            return getDocument().getDescription( false );

        } else if( fieldName.equals( "_localvalue" )) {

            return getDocument().getDescription( true );

        } else {
            int index = getDocument().getIndex( fieldName );
            if( index == -1 ) {
                throw new ArrayIndexOutOfBoundsException( "Field '" + fieldName + "' not found in document "
                        + getDocument() );
            } else {
                return getDocument().getDisplayValue( index );
            }
        }
    }


    @Override
    public Iterable<String> getFieldNames() {
        return getDocument().names();
    }


    @Override
    public Value getFieldValue( String name ) {
        
        // Pseudo-fields are turned into string values through makeValue; real fields return the
        // document's Value as it is.
        if( name.equals( "_state" )) {
            
            return makeValue( getDocument().getStateValue() );
            
        } else if( name.equals( "_type" )) {
            
            return makeValue( Loc.name( getDocument().getType() ));

        } else if( name.equals( "_description" )) {

            return makeValue( getDocument().getDescription( false ));
            
        } else if( name.equals( "_localvalue" )) {

            return makeValue( getDocument().getDescription( true ));

        } else {
            
            return getDocument().get( name );
        }
    }


	@Override
	public Value getFieldProperty(String name, String property) {
		return getDocument().getProperty(name, property);
	}

	
	@Override
	public Value getFieldProperty(String name, FieldProperty property) {
		return getDocument().getProperty(name, property);
	}

	
	@Override
	public Value getProperty(String property) {
		return getDocument().getProperty(property);	
	}

	private Value makeValue( LocalizeableObject value ) {
        
        // A missing display value becomes an empty Value of type STRING rather than null.
        if( value == null ) {
            return new Value( Value.STRING );
        }
        
        return new Value( value.toString( getDocument().getApplication() ));
    }


    @Override
    public ValueList getOptions( String fieldName ) {
        
        // The field component may be null; it is passed on to getAvailableValues either way.
        FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
        
        DocumentField field = new DocumentBasedField( getDocument(), fieldName );
        ValueList options = field.getAvailableValues( getDocument().getApplication(), getDocument(), fieldComponent );
        
        // The list is sorted in place with a localized comparator for the field's captions
        // category, unless the field's "Sorting" property is "No".
        if( options != null ) {
            Value sort = field.getProperty( "Sorting" );
            if( sort == null || !sort.stringValue().equals( "No" )) {
                String captionCategory = field.getCaptionsCategory();
                Comparator<Value> sorting = new LocalizedSorting( application, captionCategory ).getComparator( application );
                options.sort( sorting );
            }
        }
        return options;
    }

    
    @Override
    public DocumentValidity getValidity() {
        return getDocument().getValidity();
    }


    @Override
    public boolean hasField( String name ) {
        // Pseudo-fields count as fields even though the document does not hold them.
        return getDocument().has( name ) || isSpecialField( name );
    }

    
    private boolean isSpecialField( String name ) {
        // The four pseudo-field names handled specially by the field accessors.
        return name != null && (name.equals( "_state" ) || name.equals( "_type" ) || name.equals( "_description" ) 
                || name.equals( "_localvalue" ));
    }


    @Override
    public boolean hasOptions( String fieldName ) {

        // Pseudo-fields never offer options.
        if( isSpecialField( fieldName )) {
            return false;
        }
        
        boolean hasOptions = new DocumentBasedField( getDocument(), fieldName ).hasValueSelection();
        
        // Without a value selection on the field, the component can still supply options when its
        // collection or query passes J.notNull.
        if( !hasOptions ) {
            
            FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
            if( fieldComponent != null && (J.notNull( fieldComponent.getCollection() ) 
                    || J.notNull( fieldComponent.getQuery() ))) {
                hasOptions = true;
            }
        }
        return hasOptions;
    }

    
    public FieldComponent getFieldComponentImpl( String fieldName ) {
        
        // Returns the first field component with this name that the map yields, from any tab, or
        // null.
        Map<Location,ViewComponent> forNames = getForName( fieldName );
        
        for( ViewComponent component : forNames.values() ) {
            if( component instanceof FieldComponent ) {
                return (FieldComponent) component;
            }
        }
        return null;
    }


    @Override
    public boolean isDirty(String fieldName) {
        
        // multiselects (sel_x) should not be editable but are not considered here anyway
        
        if( !fieldName.startsWith( "sel_" )) {
            return getFieldValue( fieldName ).hasChanged();
        } else {
            return false;
        }
    }


    @Override
    public boolean isFieldEnabled( String fieldName ) {

        // Pseudo-fields are read-only; real fields follow the document's enabled state.
        if( isSpecialField( fieldName )) {
            
            // _ fields are readonly
            return false;
            
        } else {
        
            return getDocument().isEnabled( fieldName );
        }
    }
    
    
    @Override
    public boolean isNullAllowed( String fieldName ) {
        
        if( isSpecialField( fieldName )) {

            // _ fields are always "null", so we always need to allow it for their display; however there will be no
            // value for them and therefore cannot be changed
            return true;
            
        } else {
        
            // Any other field allows null exactly when the document does not require it.
            return !getDocument().isRequired( fieldName );
        }
    }
    
    
    @Override
    public DocumentSnapshot makeSnapshot() {
        // Null when change checking is off, so no snapshot is taken.
        return getCheckForChanges() ? new DocumentSnapshot( getDocument() ) : null;
    }


    /**
     * Routes an incoming GUI5 command. Row, group and field actions are matched by prefix first,
     * then buttons by name, then built-in command names, then further prefixes, and anything left
     * is run as a view action. Because buttons are checked before built-in names, a button named
     * "Save" replaces the built-in save.
     */
    @Override
    public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName,
            Map<String, Value> params, Reply reply ) {
        
        if( action.startsWith( "RowAction_" )) {
            
            // A missing row action does nothing. Any exception in the row branch becomes a problem
            // on the reply.
            ListConfig listConfig = getListConfig( fieldName );
            String rowActionName = J.after( action, "RowAction_" );
            RowAction rowAction = listConfig.getRowAction( rowActionName );
            try {
                Value entry = params.get( "ref" );
                if( rowAction != null ) {
                    String cmd = rowAction.getActionCommand();
                    // Example: command "open" and row ref R give "open_R", and command "open_"
                    // gives "open_R" too.
                    if( J.notNull( entry )) {
                        // append the row reference to the command
                        cmd = cmd.endsWith( "_" ) ? cmd + entry : cmd + "_" + entry;
                    }
                    
                    // The selection is applied before the command runs, so the action sees the
                    // selected rows.
                    Value selected = params.get( "selected" );
                    if( selected != null ) {
                        setSelection( fieldName, selected );
                    }

                    application.performViewAction( this, cmd );
                }
            } catch( Exception ex ) {
                reply.addProblem( new Problem( ex, application ));
            }
            
        } else if( action.startsWith( "GroupAction_" )) {
            
            ListConfig listConfig = getListConfig( fieldName );
            String groupActionName = J.after( action, "GroupAction_" );
            GroupAction groupAction = listConfig.getGroupAction( groupActionName );
            try {
                // The command is run on the group action's target view with the group field and
                // value appended: for command "show_", group field "Status" and group "Open" the
                // result is "show_Status=Open".
                application.performViewAction( groupAction.getTargetView(), 
                        groupAction.getActionCommand() + listConfig.getGroupField() + "=" + params.get( "Group" ) );
            } catch( Exception ex ) {
                reply.addProblem( new Problem( ex, application ));
            }

        } else if( action.startsWith( "FieldAction_" )) {

            String fieldActionName = J.after( action, "FieldAction_" );
            // The first action of the field whose name matches is taken. Without a match, or when
            // J.notNull does not hold for its command, nothing happens.
            Set<SimpleAction> actions = getDocument().getField( fieldName ).getActions();
            
            SimpleAction actionFound = null;
            for( SimpleAction simpleAction : actions ) {
                if( simpleAction.getName().equals( fieldActionName )) {
                    actionFound = simpleAction;
                    break;
                }
            }
            if( actionFound != null && J.notNull( actionFound.getActionCommand() )) {
                try {
                    application.performViewAction( this, actionFound.getActionCommand() );
                } catch( Exception ex ) {
                    reply.addProblem( new Problem( ex, application ));
                }
            }
            
        } else {
            
            // The button is searched on the current tab first and then on every tab.
            ButtonComponent button = findButton( action );
            if( button != null ) {
                try {
                    application.performViewAction( this, button.getOnAction() );
                } catch( Exception ex ) {
                    application.log( ex );
                    Problem problem = new Problem( ex, ref, application );
                    reply.addProblem( problem );
                }
            } else if( J.equal( "Save", action ) ) {
                // Saving with reopen makes a freshly inserted document come back in a new view
                // holding the stored values.
                performSave( application, ref, reply, true, true, false ); // save and reopen for insert
                afterToolbarAction();
            } else if( J.equal( "SaveNoReopen", action ) ) {
                performSave( application, ref, reply, false, true, false ); // save, no reopen
                afterToolbarAction();
            } else if( J.equal( "SaveAndClose", action ) ) {

                // Whether this is an insert is read before saving, because a successful save
                // changes the change state.
                boolean insert = getDocument().getChangeState().notPersistent();

                // The view is closed only when the save succeeded and the document is valid. Only
                // inserts touch the timeline here, since performSave already touches it for
                // updates.
                if( performSave( application, ref, reply, false, true, false ) && getDocument().isValid() ) {
                    Gui5Servlet.close( application, ref, false, false);
                    
                    if( insert && showInTimeline() ) {
                        application.getDock().touch( ActionString.open( getDocument().createDocumentLink() ));
                    }
                }
                afterToolbarAction();
            } else if( J.equal( "Duplicate", action ) ) {
                performDuplicate( application, ref, reply );
                afterToolbarAction();
            } else if( J.equal( "Reload", action ) ) {

                // A true "force" parameter skips the unsaved-data prompt. Otherwise, if
                // requestReload shows a prompt, it returns false, and the answer later sends
                // Reload again with force set.
                Value force = params.get( "force" );
                if( (force != null && force.booleanValue()) || requestReload( false, false ) ) {
                    performReload( application, ref, reply );
                }
                afterToolbarAction();
            } else if( J.equal( "Properties", action ) ) {
                performProperties( application, ref, reply );
                afterToolbarAction();
            } else if( J.equal( "EditLayout", action ) ) {
                performEditLayout();
                afterToolbarAction();
            } else if( J.equal( "Delete", action ) ) {
                performDelete( application, ref, reply );
                afterToolbarAction();
            } else if( J.equal( "ConfirmDelete", action ) ) {
                // Unlike the other toolbar commands, confirmed delete and the commands below it do
                // not run afterToolbarAction.
                performConfirmDelete( application, ref, reply );
            } else if( J.equal( "confirm", action ) ) {
                performConfirm( application, fieldName );
            } else if( J.equal( "Flyer", action ) ) {
                performFlyer( application, ref, reply );
            } else if( J.equal( "Mail", action ) ) {
                performMail( application );
            } else if( J.equal( "Forum", action ) ) {
                performForum( application, ref, reply );
            } else if( J.equal( "ToClipboard", action ) ) {
                performToClipboard( application, ref, reply );
                afterToolbarAction();
            } else if( J.equal( "FilterList", action ) ) {
                // A "pattern" parameter must be present; a null pattern value clears the field's
                // filter.
                performFilterList( application, ref, fieldName, params.get( "pattern" ).stringValue(), reply );
            } else if( J.equal( "Copy", action ) ) {
                performCopy( application, ref, reply );
            } else if( J.equal( "History", action ) ) {
                performHistory( application );
                afterToolbarAction();
            } else if( J.equal( "RecalculateFigures", action ) ) {
                performRecalculateFigures( application );
                afterToolbarAction();
            } else if( J.equal( "AdditionalInformation", action ) ) {
                performAdditionalInformation( application );
                afterToolbarAction();
            } else if( J.equal( "listOpen", action ) ) {
                Value isDialog = params.get( "isDialog" );
                performListOpen( application, fieldName, params.get( "entry" ), isDialog != null && isDialog.booleanValue() );
            } else if( J.equal( "addEntry", action ) ) {
                performAddEntry( application, fieldName );
                showDetailView( ref, params );
            } else if( J.equal( "remove", action ) ) {
                // A missing "cut" parameter counts as false.
                boolean cut = params.get( "cut" ) != null ? params.get( "cut" ).booleanValue() : false;
                performRemove( application, fieldName, cut );
            } else if( J.equal( "report", action ) ) {
                performReport( application, ref, reply, fieldName );
            } else if( J.equal( "New", action ) ) {
                performNew( application, fieldName );
                afterToolbarAction();
            } else if( J.equal( "EventLog", action ) ) {
                performEventLog();
                showDetailView( ref, params );
            } else if( J.equal( "RunningBallots", action ) ) {
                performRunningBallots();
            } else if( J.equal( "listToDock", action ) ) {
                performListToDock( application, reply );
            } else if( J.equal( "listToOverview", action ) ) {
                // Only shows this view when the call came from a dialog; there is nothing else to
                // do.
                showDetailView( ref, params );
            } else if( J.equal( "closeOverview", action ) ) {
                // nothing to do
            } else if( J.equal( "DeleteDocuments", action ) ) {
                performDeleteDocuments( application, fieldName );
            } else if( J.equal( "ShowAllStateChanges", action ) ) {
                Migration.showAllStateChanges( this, StateFlowManager.getInstance() );
            } else if( action.startsWith( "USERACTION" ) ) {
                action = J.after( action, "USERACTION" );
                Migration.performAction( action, false, this, application );
            } else if( action.startsWith( "UserAction_" ) ) {
                action = J.after( action, "UserAction_" );
                Migration.performAction( action, false, this, application );
            } else if( action.startsWith( "Referrer_" )) {

                action = J.after( action, "Referrer_" );
                // No menu bar is passed on; the referrer is resolved from the document alone.
                MenuBar menubar = null;
                Migration.referrer( action, application, getDocument(), menubar );
                showDetailView( ref, params );
            } else if( action.startsWith( "VELOCITYACTION" ) ) {
                action = J.after( action, "VELOCITYACTION" );
                Migration.performVelocityTemplate( action, this, application );
            } else {
                // Anything not recognised is treated as a view action command, and failures become
                // problems.
                try {
                    application.performViewAction( this, action );
                } catch( Exception ex ) {
                    reply.addProblem( new Problem( ex, application ));
                }
            }
        }
    }
    
    
    private void showDetailView( Gui5Ref ref, Map<String, Value> params ) {
        
        // For dialogs, we always show the details
        Value isDialog = params.get( "isDialog" );
        // The view is shown only when the "isDialog" parameter is true; otherwise nothing happens.
        if( isDialog != null && isDialog.booleanValue() ) {
            application.show( this );
        }
        
    }


    private void performListToDock( Gui5Application application, Reply reply ) {

        // Copies the document into a new saved collection of type "Collection" with the default
        // template, then adds it to the personal clipboard and to the dock as a favourite.
        // Failures are shown to the user.
        Document document = getDocument();
        
        try {
            document = new CollectionDocument( document );
            document.setDatastore( application.getDefaultDatastore() );
            document.setType( "Collection" );
            document.setTemplate( application.getTemplate( "Default", "Collection" ));
            document.save( true );
            
            application.getPersonalClipboard().addAndSave( document );
            application.getDock().addSuperFavorite( ActionString.open( document.createDocumentLink() ));
        } catch( Exception ex ) {
            application.show( ex );
        }
    }


    private void performDeleteDocuments( Gui5Application application, String fieldName ) {
        
        // The field name is kept in xxx for use inside the listener below.
        final String xxx = fieldName;
        ValueList toDelete = getDocument().collectionValue( fieldName ).getSelected();
        if( toDelete.size() > 0 ) {

            ExtendedActionListener afterDelete = new ExtendedActionListener() {
                
                @Override
                public void actionPerformed( ActionEvent e ) throws Exception {
                    
                    // Only an OK answer changes anything: the entries the dialog actually deleted
                    // are removed from the field's collection and the view is redisplayed.
                    if( e.getActionCommand().equals( "OK" ) ) {
                        DeleteSelectionDialog dialog = (DeleteSelectionDialog) e.getSource();

                        ValueList collection = getDocument().collectionValue( xxx );
                        ValueList deleted = dialog.getDeleted();
                        for( int i = 0; i < deleted.size(); i++ ) {
                            collection.remove( deleted.get( i ));
                        }
                        redisplay();
                    }
                }
            };
            ArchiveManagerContainer archives = application.getComponentOfType( ArchiveManagerContainer.class );
            application.show( new DeleteSelectionDialog( application, afterDelete, toDelete, archives ));
        } else {
            // With nothing selected, the user only gets a bubble asking for a selection.
            application.bubble( Phrase.pleaseSelect( Loc.name( 2, "Entry" )));
        }
    }


    /**
     * Returns the first button with this name, looking at the current tab first and then at each
     * tab in tab order. This can build the tabs lazily.
     */
    private ButtonComponent findButton( String name ) {
        
        List<ViewComponent> buttons = getAll( BUTTON, name, null, getCurrentTab() );
        if( buttons != null && !buttons.isEmpty() ) {
            return (ButtonComponent)buttons.get( 0 );
            
        } else {
                
            List<String> tabNames = new ArrayList<String>();
            Tabs tabs = getTabs();
            if( tabs != null ) {
                for( Tab tab : tabs ) {
                    tabNames.add( tab.getName() );
                }
            }
            
            for( String tabName : tabNames ) {
                buttons = getAll( BUTTON, name, null, tabName );
                if( buttons != null && !buttons.isEmpty() ) {
                    return (ButtonComponent)buttons.get( 0 );
                }
            }
        }
        
        return null;
    }


    /**
     * Uses the list config's new action when the field component has one; any error reported by
     * the create action is added as an Error problem.
     */
    private void performAddEntry( Gui5Application application, String fieldName ) {
        
        String newAction = null;
        FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
        if( fieldComponent != null ) {
            ListConfig listConfig = fieldComponent.getListConfig();
            if( listConfig != null ) {
                newAction = listConfig.getNewAction();
            }
        }

        LocalizeableObject error = ListUtils.performCreateNewAction( application, getDocument(), getDocument().getIndex( fieldName ), 
                newAction);
        if (error != null) {
            application.getCurrentTransaction().addProblem(new Problem(error.toString(application), Severity.Error));
        }
    }
    

    /**
     * Works only when something is selected and the field is enabled. If the field's
     * "DeleteDocuments" property is true and this is not a cut, a delete dialog opens without a
     * listener, so the collection is not updated here. Otherwise the selection goes to a cleared
     * clipboard with its source recorded, and under GUI5 any linked documents are dropped from the
     * commit buffer.
     */
    private void performRemove( Gui5Application application, String fieldName, boolean cut ) {

        Document document = getDocument();
        boolean actionAllowed = document.collectionValue(fieldName).anySelected() && document.isEnabled(fieldName);
        if( actionAllowed ) {
            // delete the selected documents after confirmation, or move the selected
            // entries to the clipboard

            boolean deleteDocuments = false;
            Value property = document.getProperty( fieldName, "DeleteDocuments" );
            if( property != null ) {
                deleteDocuments = property.booleanValue();
            }

            if( !cut && deleteDocuments ) {
                ValueList list = getDocument().collectionValue( fieldName ).getSelected();
                
                application.show( new DeleteSelectionDialog( application, null, list,
                        ArchiveManagerContainer.getInstance( application )));
                
            } else {
                ValueList list = document.collectionValue( fieldName ).getSelected( true );
                // The clipboard is cleared and refilled only when the selection list is not empty.
                if( list.size() > 0 ) {
                    Clipboard clipboard = application.getClipboard();
                    clipboard.clear(); // always clear
                    clipboard.addAll( list );
                    clipboard.setSource( list, document, fieldName );
                }

                if( application.gui5() ) {
                    for( Value element : list ) {
                        if( element.getType() == Value.DOCUMENT_LINK ) {
                            DocumentLink link = element.documentLinkValue();
                            if( link != null ) {
                                application.getCommitBuffer().remove( new Gui5Ref( link ) );
                            }
                        }
                    }
                }
            }
        }
    }
    

    /**
     * Returns at once when J.isNull holds for the value. The open action comes from the field's
     * list config, or failing that from its OpenAction property. The opened entry is remembered.
     * The custom action runs only for the current view, or when the intro view is current and is a
     * parent of this view in the commit buffer. Otherwise the linked document is opened.
     */
    private void performListOpen( Gui5Application application, String fieldName, Value value, boolean asDialog ) {
        
        if( J.isNull( value )) {
            return;
        }
        
        // Find open action of this field.
        String openAction = null;
        
        FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
        if( fieldComponent != null ) {
            ListConfig listConfig = fieldComponent.getListConfig();
            if( listConfig != null ) {
                openAction = listConfig.getOpenAction();
            }
        }
        
        if( openAction == null ) {
            Value property = getDocument().getProperty( fieldName, FieldProperty.OpenAction );
            if( J.notNull( property )) {
                openAction = property.stringValue();
            }
        }

        // Set the currently opened value
        Value fieldValue = getFieldValue( fieldName );
        if( fieldValue != null && fieldValue.getType() == Value.COLLECTION && !fieldValue.isNull() ) {

            CurrentlyOpenedEntry currentlyOpenedEntry = CurrentlyOpenedEntry.getInstance( application );
            ValueList collection = fieldValue.collectionValue();
            int index = collection.find( value );
            // The entry is remembered only when found in the field's collection; an unknown value
            // clears the remembered entry.
            if( index == -1 ) {
                currentlyOpenedEntry.setCurrentlyOpenedValue( null );
            } else {
                currentlyOpenedEntry.setCurrentlyOpenedValue( collection.get( index ));
            }
        }

        View current = application.getCurrentView();
        
        // If there is a user-defined open action, we execute it.
        // It is only necessary, however, to execute it either when the
        // list view of the current view is double clicked, or when
        // a row of main object is opened which is a subview.
        if( J.notNull( openAction ) && (current == this || (current.getRef().equals( IntroView.REF )
                && application.getCommitBuffer().isParentOf( current.getRef(), getRef() )))) {
            
            try {
                application.performViewAction( openAction );
            } catch( Exception ex ) {
                application.show( ex );
            }
            
        } else {
            
            try {
                // Values starting with "+." are not opened. Anything else is parsed as a document
                // link and needs at least read access, or an AccessException is shown.
                if( !value.toString().startsWith( "+." ) ) {

                    DocumentLink link = new DocumentLink( value.toString() );
                    Document document = application.getDocument( link );
                    if( document.getAccess() < Access.READ ) {
                        throw new AccessException( new LocalizedString( "Application", "AccessDenied" ));
                    }
                    if( asDialog ) {
                        application.showDialog( application.createDocumentView( document ), true );
                    } else {
                        application.show( document );
                    }
                }
            } catch( Exception ex ) {
                application.show( ex );
            }
        }
    }


    /**
     * Resolves the list config of a field from its component and its document field.
     */
    protected ListConfig getListConfig( String fieldName ) {
        FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
        Field field = new DocumentFieldWrapper( getDocumentField( fieldName ));
        return findListConfig( fieldComponent, field, getDocument(), fieldName, null );
    }


    /**
     * Precedence: the component's config, then the field's, then a config parsed from the
     * document's "List" property, then a template-based config. Null is returned only when no
     * document is given and neither component nor field has a config.
     */
    public static ListConfig findListConfig( FieldComponent fieldComponent, Field field,
            Document currentDocument, String fieldName, Buttons buttons ) {
        
        ListConfig listConfig = null;
        if( fieldComponent != null && fieldComponent.getListConfig() != null ) {
            listConfig = fieldComponent.getListConfig();
            
        } else {
            
            listConfig = field.getListConfig();
            if( listConfig == null && currentDocument != null ) {
                Value listProperty = currentDocument.getProperty( fieldName, "List" );
                if( J.notNull( listProperty )) {
                    // Has Gui4 style List properties, parse them.
                    listConfig = ListConfig.parseProperty_List(listProperty);
                }
            }

            if( listConfig == null && currentDocument != null) {
                listConfig = new TemplateBasedListConfig( currentDocument, fieldName, buttons );
            }
        }
        return listConfig;
    }


    /**
     * Resolves the view by ref, wraps its field collection in a collection document named after
     * the field caption, and shows a report selection view for it. Errors are shown to the user.
     */
    private void performReport( Gui5Application application, Gui5Ref ref, Reply reply, String fieldName ) {
        
        try {
            Gui5EnabledView view = application.getView( ref, false );
            if( view != null ) {
                ReportManager reportManager = ReportManager.getInstance( application );
                ValueList collection = view.getFieldValue( fieldName ).collectionValue();
                CollectionDocument documents = new CollectionDocument( application, view.getDocument().getCaption( fieldName ), collection );
                View reportSelectionView = reportManager.createReportSelectionView(
                        new DefaultReportSelection( reportManager, documents, OutputFormat.DEFAULT ), documents);
                application.show( reportSelectionView );
            }
        } catch( Exception ex ) {
            application.show( ex );
        }
    }


    private void performToClipboard( Gui5Application application, Gui5Ref ref, Reply reply ) {
        // Saves the document to the personal clipboard and adds this view's ref to the dock
        // favourites.
        application.getPersonalClipboard().addAndSave( getDocument() );
        application.getDock().addSuperFavorite( ActionString.open( ref ));
    }

    
    /**
     * Filters a list field and sends the result back. The first filter call snapshots the field's
     * entries into a cached search result that later calls filter again. Changes to the collection
     * after that are only seen once resetFilteredList is called.
     */
    private void performFilterList( Gui5Application application, Gui5Ref ref, String field, String filter, Reply reply ) {

        Value value = getFieldValue( field );
        
        SearchResult filteredList = filteredLists.get( field );
        // A null filter drops the cached result, but the local variable still holds it. The
        // previous result's unfiltered entries are then sent, and nothing is sent when no filter
        // was active.
        if( filter == null ) {
            filteredLists.remove( field );

        } else if( filteredList == null ) {

            if( value != null ) {

                ValueList entries = value.collectionValue();

                CollectionDocument collection = new CollectionDocument( application, "filtered list for " + field, entries );
                filteredList = new SearchResult( collection );

                Value autoTranslate = getFieldProperty( field, "AutoTranslate" );
                Value captionsCategory = null;
                // The captions category is applied only when AutoTranslate is missing or true.
                if( autoTranslate == null || autoTranslate.booleanValue() ) {
                    captionsCategory = getFieldProperty( field, "CaptionsCategory" );
                }
                if( captionsCategory != null ) {
                    filteredList.setCaptionsCategory( captionsCategory.stringValue() );
                }
                
                // Filter on the columns displayed in the grid
                List<String> colums = getGridColumns( field );
                filteredList.setDisplayedFields( colums );
                filteredList.filter( filter, true, application );
                // Remember the filtered list for this field
                filteredLists.put( field, filteredList );
            }
        } else {
            filteredList.filter( filter, true, application );
        }
        
        if( filteredList != null ) {

            // Filtered entries are sent while a filter is active and all entries once it is
            // cleared, together with the field's grid columns and grid data.
            Value list = new Value( filter != null ? filteredList.getFilteredEntries() : filteredList.getEntries() );
            com.cyteto.v20.gui.gui5.protocol.Value jsonValue = JSONMaker.createJSON(
                    this, field, list, reply, getRef(), getGridColumns( field ), getGridData( field ) );
            reply.getValues().addValue( getRef(), jsonValue );
        }
    }


    @Override
    public void resetFilteredList( String field ) {
        // Forces the next filter call to snapshot the collection again.
        filteredLists.remove( field );
    }


    private void performCopy( Gui5Application application, Gui5Ref ref, Reply reply ) {
        // The following handlers pass their work on to Migration with this view or its document.
        Migration.copy( this, application );
    }


    private void performDuplicate( Gui5Application application, Gui5Ref ref, Reply reply ) {
        Migration.createDuplicate( this, application );
    }


    private void performConfirm( Gui5Application application, String fieldName ) {
        Migration.confirmValue( this, getDocument(), fieldName );
    }


    private void performHistory( Gui5Application application ) {
        Migration.showHistory( this, application );
    }


    private void performEventLog() {
        Migration.eventLog( getDocument() );
    }


    private void performRunningBallots() {
        Migration.runningBallots( getDocument() );
    }
    
    
    private void performRecalculateFigures( Gui5Application application ) {
        Migration.recalculateFigures( application, getDocument(), true );
    }
    

    private void performAdditionalInformation( Gui5Application application ) {
        Migration.showAdditionalInformation( application, this );
    }
    

    private void performNew( Gui5Application application, String fieldName ) {
   
        // The field's NewAction property, when present, decides how the new document is created.
        Document document = getDocument();
        int index = document.getIndex( fieldName );
        String newAction = null;
        if(document != null && index != -1 && document.getProperty( index, "NewAction" )!=null) {
            newAction = document.getProperty( index, "NewAction" ).stringValue();
        }
        Migration.createNew( application, this, document, index, newAction);
    }
    

    private void performFlyer( Gui5Application application, Gui5Ref ref, Reply reply ) {
        // Nothing happens without a Flyer module. The cached folder adapter is reset before the
        // folder view is shown.
        Flyer flyer = (Flyer) application.getModule( "Flyer" );
        if( flyer != null ) {
            try {
                _folder = null;
                application.show( flyer.getFolderView( getDocument() ));
            } catch( BsmException ex ) {
                reply.addProblem( new Problem( ex, application ));
            }
        }
    }


    private void performMail( Gui5Application application ) {
        Migration.mail( application, getDocument() );
    }


    private void performForum( Gui5Application application, Gui5Ref ref, Reply reply ) {
        try {
            ForumUtils.openForum( this );
        } catch( Exception ex ) {
            reply.addProblem( new Problem( ex, application ));
        }
    }
    

    /**
     * Clears this view's problems and its commit-buffer entry, reloads the document from the
     * datastore and reopens the view in a new instance.
     */
    private void performReload( Gui5Application application, Gui5Ref ref, Reply reply ) {
        clearProblems( reply, ref );
        application.getCommitBuffer().remove( ref );
        
        try {
            getDocument().reload();
        } catch( DatastoreException e ) {
            // reopen anyway
        }
        reopen( application, reply );
    }


    private void afterToolbarAction() {
        Migration.afterToolbarAction( this );
    }
    

    /**
     * Clears the problems of this ref and of its commit-buffer children. The application must be a
     * GUI5 application for the cast.
     */
    public void clearProblems( Reply reply, Gui5Ref ref ) {

        Set<Gui5Ref> children = ((Gui5Application) application).getCommitBuffer().getChildren( ref );
        Gui5Servlet.clearProblems( ref, reply, children );
    }
    

    private void performProperties( Gui5Application application, Gui5Ref ref, Reply reply ) {
        application.show( new DocumentProperties( application, getDocument(), false ).getView() );
    }
    

    private void performEditLayout() {
        // A layout that cannot be written fails as a RuntimeException naming the view.
        try {
            LayoutUtils.editLayout( this );
        } catch( IOException ex ) {
            throw new RuntimeException( "could not create layout for view '" + this + "'", ex );
        }
    }


    /**
     * @param reopen
     *            reopen after insert.
     */
    public boolean performSave( Gui5Application application, Gui5Ref ref, Reply reply, boolean reopen,
            boolean saveSubViews, boolean isSubView ) {

        // The layout id is recorded before saving so that a layout change caused by the save can
        // be detected.
        String oldLayoutId = getLayoutId();

        clearProblems( reply, ref ); // clear errors of this view and sub views
        boolean success = false;

        // Dirty fields are collected before saving, because afterwards none of them would report
        // changes.
        List<String> dirtyFields = new ArrayList<String>();
        for( String fieldName : getFieldNames() ) {
            if( isDirty( fieldName )) {
                dirtyFields.add( fieldName );
            }
        }

        boolean insert = getDocument().getChangeState().notPersistent();

        SaveView saveView = new SaveView( this, reply, ref, isSubView );

        // On a successful update, every field that was dirty is sent back with dirty=false and its
        // saved value. For collections whose DefaultType is "STRING" the value itself is left out.
        if( Migration.saveView( saveView, saveSubViews )) {
            success = true;
            if( !insert ) {
                Values values = reply.getValues();
                
                for( String fieldName : dirtyFields ) {

                    Value value = getFieldValue( fieldName );

                    com.cyteto.v20.gui.gui5.protocol.Value jsonValue = new com.cyteto.v20.gui.gui5.protocol.Value();
                    
                    jsonValue.name = fieldName;
                    jsonValue.dirty = false;
                    
                    Value property = getFieldProperty( fieldName, "DefaultType" );
                    
                    boolean bulkloadStringCollection = getDocumentField( fieldName ).getType() == Value.COLLECTION &&
                            property != null && property.stringValue().equals( "STRING" );

                    if( !bulkloadStringCollection ) {
                        property = getFieldProperty( fieldName, "SubType" );
                        jsonValue.value = JSONMaker.value2json( value, property );
                    }
                    values.addValue( ref, jsonValue );
                }
            }
            
            // An insert with reopen replaces the view with a new one holding the inserted
            // document; every other success only refreshes the caption.
            if( insert && reopen ) {
                // Insert mode, get the just inserted values
                reopen( application, reply );
            } else {
                Refs.updateCaption( this );
            }
        } else if( getDocument().needSave() ) {

            // A failed save that still leaves changes updates the editable state of the GUI.
            Gui5Application.updateEditable(this);
        }

        // Sub-view saves skip the layout check, the back-link update and the clipboard messages;
        // the top-level save does them once.
        if( !isSubView ) {

            if( success ) {
                
                Migration.checkForLayoutChange(oldLayoutId, this );

                // update document backlinks and inverse relations
                application.getClipboard().checkBackLinks(this);

                // display user messages, i.e. if linked documents have been modified.
                application.getClipboard().showMessage(this, application);
            }
        }
        
        // Validity is sent whenever the document has any, whether or not the save succeeded.
        DocumentValidity validity = getDocument().getValidity();
        if( validity != null ) {
            Gui5Servlet.replyWithValidity( application, ref, getFieldNames(), validity, reply );
        }
        
        // Top-level updates touch the timeline even when the save failed; inserts are handled by
        // SaveAndClose.
        if( !isSubView && !insert && showInTimeline() ) {
            application.getDock().touch( ActionString.open( ref ));
        }
        
        return success;
    }


    private void performDelete( Gui5Application application, Gui5Ref ref, Reply reply ) {
        Migration.delete( this, ArchiveManagerContainer.getInstance( application ));
    }


    /**
     * Deletes into the default archive of the document's datastore. Errors become problems, but
     * the view is still removed from the dock and closed in the reply.
     */
    private void performConfirmDelete( Gui5Application application, Gui5Ref ref, Reply reply ) {
        
        ArchiveManagerContainer archives = ArchiveManagerContainer.getInstance( application );
        String archiveName = archives.getDefault( getDocument().getDatastoreName() ).getName();
        try {
            getDocument().delete( archiveName );
        } catch( DatastoreException ex ) {
            reply.addProblem( new Problem( ex, application ));
        } catch( AccessException ex ) {
            reply.addProblem( new Problem( ex, application ));
        } catch( ApplicationException ex ) {
            reply.addProblem( new Problem( ex, application ));
        }

        ActionString action = ActionString.open( ref );
        application.getDock().remove( action );
        reply.close( ref );
    }
    

    public void setFieldValue( String name, Value value ) {
        // The value is set first and then confirmed, so confirmation sees the new value.
        getDocument().set( name, value );
        Migration.confirmValue( this, getDocument(), name, true );
    }


    /**
     * Clears the selection, then selects each listed string that matches an entry. Strings with no
     * match are ignored, and a JSON error on one element is logged and skipped.
     */
    public void setSelection( JSONValue value ) {
        
        ValueList entries = getDocument().collectionValue( value.getName() );
        if( entries != null ) {
            entries.selectAll( false );
            JSONArray selected = (JSONArray)value.getValue();
            if( selected != null ) {
                for( int i = 0; i < selected.length(); i++ ) {
                    try {
                        String selectedEntry = selected.getString( i );
                        int index = entries.find( new Value( selectedEntry ) );
                        if( index != -1 ) {
                            entries.select( index, true );
                        }
                    } catch( JSONException ex ) {
                        BsmLogger.log( ex );
                    }
                }
            }
        }
    }
    
    
    /**
     * A collection value selects every matching entry; a single value selects at most one. When
     * J.notNull does not hold for the value, the selection is left empty.
     */
    private void setSelection( String field, Value selected ) {
        
        ValueList entries = getDocument().collectionValue( field );
        if( entries != null ) {
            entries.selectAll( false );
            if( J.notNull( selected )) {
                if( selected.getType() == Value.COLLECTION ) {
                    for( Value value : selected.collectionValue() ) {
                        int index = entries.find( value );
                        if( index != -1 ) {
                            entries.select( index, true );
                        }
                    }
                } else {
                    int index = entries.find( selected );
                    if( index != -1 ) {
                        entries.select( index, true );
                    }
                }
            }
        }
    }


    public void setShowInTimeline( Boolean showInTimeline ) {
        this.showInTimeline = showInTimeline;
    }
    
    
    /**
     * UidRef views never show in the timeline. Otherwise an explicit setting wins, and without one
     * only persistent documents appear.
     */
    @Override
    public boolean showInTimeline() {
        
        // UID refs are not timeline enabled.
        
        return getRef() instanceof UidRef ? false 
                : showInTimeline != null ? showInTimeline.booleanValue()
                : getDocument().getChangeState().isPersistent();
    }
    

    @Override
    public void validate() {
        getDocument().validate();
    }


    @Override
    public String getType() {
        return type;
    }


    public void setType( String type ) {
        this.type = type;
    }
    
    private boolean showAsList = false;
    
    
    @Override
    public boolean getShowAsList() {
        return showAsList;
    }


    public void setShowAsList( boolean showAsList ) {
        this.showAsList = showAsList;
    }
    

    /**
     * Creates a new, transient UID reference.
     */
    public static Gui5Ref createUidRef() {
        // Uses its own generator, separate from the one for view ids.
        return new Gui5Ref( uniqueRef.newId() );
    }


    /**
     * Returns whether the view may be redisplayed in GUI5.
     */
    public boolean getAllowRedisplay() {
        return allowRedisplay;
    }


    public void setAllowRedisplay( boolean allowRedisplay ) {
        this.allowRedisplay = allowRedisplay;
    }


    /**
     * Finds or creates the document for one collection row and wraps it in a row view whose parent
     * is this view and whose ref comes from the link. For an existing row, a pending document from
     * the link is preferred, then the collection entry at the link's index. An index beyond the
     * collection, or a new row, gets a fresh document.
     */
    public Gui5EnabledView createEditRowView( NewDocumentLink newLink, boolean newRow ) {

        Document editRowDocument = null;
        String fieldName = newLink.getField();
        
        if( !newRow ) {
            
            // Check for existing new document for this entry
            editRowDocument = newLink.checkDocument();

            // Otherwise lookup the original document
            if( editRowDocument == null ) {
                ValueList collection = getDocument().get( fieldName ).collectionValue();
                if( newLink.getIndex() < collection.size() ) {
                    editRowDocument = collection.get( newLink.getIndex() ).documentLinkValue().checkDocument();
                }
            }
        }
        
        if( editRowDocument == null ) {
            
            // Newly created entry: Create a new instance of the collection item document
            editRowDocument = createEditRowDocument( newLink );
        }

        Gui5EnabledView editRowView = createEditRowView( fieldName, editRowDocument );
        editRowView.setParentView( this );
        editRowView.setRef( new Gui5Ref( newLink ));
        return editRowView;
    }


    protected Gui5EnabledView createEditRowView( String fieldName, Document editRowDocument ) {
        
        // The row view takes the document type as its name and loads that type's action listener,
        // unless the system property bsm.gui5.useActionListenerInRowView is false or the type is
        // missing or "undefined". The unsaved-data warning defaults to true unless the document
        // says otherwise.
        View view = new View( editRowDocument );
        String type = editRowDocument.getType();
        if( Value.toBoolean( System.getProperty( "bsm.gui5.useActionListenerInRowView", "true" )) 
                && type != null && !type.equals( "undefined" )) {
            
            // Row view will load document view action listener if available 
            view.setName( type );
            view.findActionListener();
        }
        Value warnUnsavedData = editRowDocument.getProperty( "WarnUnsavedData" );
        view.setWarnUnsavedData( warnUnsavedData == null ? true : warnUnsavedData.booleanValue() );
        return view;
    }


    protected Document createEditRowDocument( NewDocumentLink newLink ) {
        
        // The new row document is created by the parent document for the given collection field.
        Document row= getDocument().createNew( newLink.getField() );
        
        // The provided documents as set as new documents. However those documents must be treated as unchanged
        // documents. The state 'new' is only known for this collection entry but not the document.
        
        if( row.getChangeState() == ChangeState.New ) {
            row.setUnchanged();
        }

        return row;
    }


    /**
     * Null for pseudo-fields, unknown fields and non-collection fields. Otherwise the template's
     * list style, overridden by the field component's style when that is set.
     */
    public ListStyle getListStyle( String fieldName ) {

        Document document = getDocument();
        
        if( isSpecialField( fieldName ) || !document.has( fieldName ) 
                || document.getType( fieldName ) != Value.COLLECTION ) {
            return null;

        } else {
            
            ListStyle listStyle = new DocumentBasedField( document, fieldName ).getListStyle();
            FieldComponent fieldComponent = getFieldComponentImpl( fieldName );
            if( fieldComponent != null ) {
                ListStyle fieldListStyle = fieldComponent.getListStyle();
                if( fieldListStyle != null ) {
                    listStyle = fieldListStyle;
                }
            }
            return listStyle;
        }
    }


    public void getValues( Gui5Application application, Gui5Ref ref, List<String> fields, Reply reply )
            throws JSONException {

        // The "*" entry is removed from a copy, so the caller's list stays unchanged.
        if( fields.contains( "*" )) {
            fields = new ArrayList<String>( fields );
            fields.remove( "*" );
        }

        JSONMaker.formatValuesForGui5( application, this, ref, fields, reply );
    }


    @Override
    public DocumentField getDocumentField( String name ) {
        return getDocument().getField( name );
    }


    @Override
    public DocumentTemplate getTemplate( String name ) {
        return getDocument().getTemplate();
    }


    @Override
    public DropDownOptions getDropDownOptions( String name ) {
        // A fresh options object for each call.
        return new DefaultDropDownOptions( this, name );
    }
    
    
    /**
     * Tunes the field component after it has been created. Does nothing by default.
     */
    public void tuneFieldComponent( FieldComponent fieldComponent ) {
    }


    /**
     * Carries out the answer to the unsaved-data prompt for the Reload or Close action it was
     * created with. Any answer other than DISCARD or SAVE does nothing.
     */
    private class RequestAnswer implements AnswerListener {

        private View context;
        private String action;


        public RequestAnswer( View context, String action ) {
            this.context = context;
            this.action = action;
        }

        @Override
        public void afterAnswer( BSM.Answer answer ) {
            if( answer == BSM.Answer.DISCARD || answer == BSM.Answer.SAVE ) {
                if( action.equals( "Reload" )) {
                    boolean reload = true;
                    Gui5Application application = (Gui5Application) View.this.application;
                    Reply reply = application.getCurrentTransaction();
                    Map<String,Value> params = new HashMap<String, Value>();
                    // After a save that still leaves unsaved data, the reload is abandoned.
                    // Otherwise Reload is sent again with force set so the prompt is not shown
                    // twice.
                    if( answer == BSM.Answer.SAVE ) {
                        context.performAction( application, "Save", context.getRef(), "*", params, reply );
                        if( context.hasUnsavedData( true )) {
                            // if something is still unsaved, something went wrong
                            // in saving.
                            reload = false;
                        }
                    }
                    
                    if( reload ) {
                        params.put( "force", new Value( true ));
                        context.performAction( application, "Reload", context.getRef(), "*", params, reply );
                    }
                } else if( action.equals( "Close" )) {
                    boolean close = true;
                    Gui5Application application = (Gui5Application) View.this.application;
                    // As with Reload, the close goes ahead only when no unsaved data is left after
                    // saving.
                    if( answer == BSM.Answer.SAVE ) {
                        Reply reply = application.getCurrentTransaction();
                        Map<String,Value> params = new HashMap<String, Value>();
                        context.performAction( application, "Save", context.getRef(), "*", params, reply );
                        if( context.hasUnsavedData( true )) {
                            // if something is still unsaved, something went wrong
                            // in saving.
                            close = false;
                        }
                    }
                    
                    if( close ) {
                        Gui5Servlet.close( application, context.getRef(), true, true );
                    }
                }
            }
        }
    }

    
    /**
     * Returns true when the caller may go ahead. A check runs for Reload when the RequestReload
     * system property is true, or for any action when forceCheck is set. It also needs the
     * application's WarnUnsavedData property to be true and unsaved data to exist. Then a prompt
     * is shown and false is returned, and RequestAnswer finishes the action later.
     */
    private boolean request( String action, boolean forceCheck, boolean saveOption ) {
        
        boolean check = false;
        if( action.equals( "Reload" )) {
            check = Value.toBoolean( System.getProperty( "RequestReload", "false" ));
        }

        boolean warnUnsavedData = false;
        if( application.hasSystemProperty( "WarnUnsavedData" ) ) {
            warnUnsavedData = application.getSystemProperty( "WarnUnsavedData" ).booleanValue();
        }
        if( (check || forceCheck) && warnUnsavedData && hasUnsavedData( true ) ) {
            
            LocalizedString message = Loc.system( "Unsaved data" );
            // The change dump is appended only when debugUnsaved is "1" or the build is a
            // development build.
            if( System.getProperty( "debugUnsaved", "0" ).equals( "1" ) || BsmVersion.getDevelop() ) {
                message.append( "\n\n", Loc.untranslated( debugChanged( true ) ) );
            }

            BSM.Answer[] options = new BSM.Answer[] { BSM.Answer.DISCARD, BSM.Answer.BACK };
            // With saveOption, the prompt also offers SAVE between DISCARD and BACK.
            if( saveOption ) {
                BSM.Answer[] extraOptions = new BSM.Answer[] { BSM.Answer.DISCARD, BSM.Answer.SAVE,
                        BSM.Answer.BACK };
                options = extraOptions;
            }

            BSM.answer(application, Loc.untranslated(message), new RequestAnswer(this, action), options);
            return false;
        }
        return true;
    }


    public boolean requestReload( boolean forceCheck, boolean saveOption ) {
        return request( "Reload", forceCheck, saveOption );
    }


    public boolean requestClose( boolean isLogout ) {
        // Closing always forces the check and never offers a save option.
        return request( "Close", true, false );
    }


    /**
     * @return the closeOnLogout
     */
    public boolean getCloseOnLogout() {
        return closeOnLogout;
    }


    /**
     * @param closeOnLogout
     *            the closeOnLogout to set
     */
    public void setCloseOnLogout( boolean closeOnLogout ) {
        this.closeOnLogout = closeOnLogout;
    }

    private boolean doNotShow = false;
    private String cssStyle;
    private Map<String,List<String>> gridColumnsForFields;
    /**
     * GUI5 redisplay is allowed unless switched off; closing on logout is on by default.
     */
    private boolean allowRedisplay = true;
    private boolean closeOnLogout = true;
    private boolean recreatable = false;

    
    @Override
    public boolean getRecreatable() {
        return recreatable;
    }


    @Override
    public void setRecreatable( boolean recreatable ) {
        this.recreatable = recreatable;
    }

    private ViewCreator creator;


    public ViewCreator getCreator() {
        return creator;
    }


    public void setCreator( ViewCreator closable ) {
        this.creator = closable;
    }


    public boolean doNotShow() {
        return doNotShow;
    }


    public void setDoNotShow( boolean doNotShow ) {
        this.doNotShow = doNotShow;
    }


    /**
     * Returns this view instead of creating a new instance.
     */
    public Gui5EnabledView createNewInstance( Gui5Ref ref ) throws MalformedDocumentLinkException, DataNotFoundException {
        // The view itself is returned, so recreating it by ref keeps its state.
        return this;
    }

    
    public String getCssStyle() {
        return cssStyle;
    }


    public void setCssStyle( String cssStyle ) {
        this.cssStyle = cssStyle;
    }
    

    /**
     * Closes the old ref in the reply, creates the replacement view, drops the old ref and its
     * link under the global data view from the commit buffer, then shows the new view. Show errors
     * become problems.
     */
    public void reopen( Gui5Application gui5Application, Reply reply ) {
        
        reply.close( getRef() );
        
        Gui5EnabledView newView = createNewInstanceForReopen();
        OpenViews.afterViewCreation( (View) newView, null );

        // remove from commit buffer
        CommitBuffer buffer = gui5Application.getCommitBuffer();
        buffer.removeChild( GlobalDataView.REF, getRef() );
        buffer.remove( getRef() );

        try {
            gui5Application.show( newView, reply, false );
        } catch( ApplicationException ex ) {
            reply.addProblem( new Problem( ex, gui5Application ));
        } catch( JSONException ex ) {
            reply.addProblem( new Problem( ex, gui5Application ));
        }
    }


    protected View createNewInstanceForReopen() {
    
        try {
            // If the view cannot be created, an error is shown and this view is returned, so
            // reopen shows the same instance again.
            return application.createDocumentView( getDocument() );
        } catch( ApplicationException ex ) {
            showError( ex, ex.getLocalizedMessage( application ));
            return this; // we'll just give up and continue to use the current view.
        }
    }


    /**
     * Null when no columns were set for the field; performFilterList filters on these columns.
     */
    public List<String> getGridColumns( String fieldName ) {
        return gridColumnsForFields == null ? null : gridColumnsForFields.get( fieldName );
    }


    public void setGridColumns( String fieldName, List<String> gridColumns ) {
        if( gridColumnsForFields == null ) {
            gridColumnsForFields = new HashMap<String,List<String>>();
        }
        gridColumnsForFields.put( fieldName, gridColumns );
    }


    /**
     * Creates the map on first use; methods that only read check the field first so they do not
     * allocate.
     */
    private Map<Location,ViewComponent> components() {
        if( _components == null ) {
            _components = new HashMap<Location,ViewComponent>();
        }
        return _components;
    }


    private Map<ComponentName,ViewComponent> componentsByName() {
        if( _componentsByName == null ) {
            _componentsByName = new HashMap<ComponentName, ViewComponent>();
        }
        return _componentsByName;
    }


    /**
     * Precedence: caption, view name, ref, class name. A view built by the constructors has the
     * caption "", so that is what it returns until the caption changes.
     */
    public String describe() {
        if( caption != null ) {
            return caption;
        } else if( viewName != null ) {
            return viewName;
        } else if( ref != null ) {
            if( ref instanceof UidRef ) {
                return getClass().getSimpleName() + "_" + ref.toString();
            } else {
                return ref.toString();
            }
        } else {
            return getClass().getSimpleName();
        }
    }

    /**
     * On by default; makeSnapshot returns null when it is off.
     */
    private boolean checkForChanges = true;

    private Map<String, GridData> gridDatas;

    /**
     * Compared before and after a save to detect a layout change.
     */
    private String layoutId;


    @Override
    public boolean getCheckForChanges() {
        return checkForChanges;
    }


    @Override
    public void setCheckForChanges( boolean check ) {
        checkForChanges = check;
    }


    @Override
    public GridData getGridData( String fieldName ) {
        return gridDatas == null ? null : gridDatas.get( fieldName );
    }


    @Override
    public void setGridData( String fieldName, GridData gridData ) {
        if( gridDatas == null ) {
            gridDatas = new HashMap<String, GridData>();
        }
        gridDatas.put( fieldName, gridData );
    }
    
    
    public String getLayoutId() {
        return layoutId;
    }
    

    public void setLayoutId( String layoutId ) {
        this.layoutId = layoutId;
    }
    
    
    public void setLogView( LogView logView ) {
        this.logView = logView;
    }


    @Override
    public ValueList getSelected( String name ) {
        // The field value must exist; a non-collection value gives a null list and so a null
        // result.
        ValueList list = getFieldValue( name ).collectionValue();
        return list != null ? list.getSelected() : null;
    }


    public void setActionListener( Closure<?> c ) {
        // The Groovy closure is wrapped in a ClosureActionListener and stored as this view's
        // action listener.
        setActionListener( new ClosureActionListener( c ) );
    }
}
