/*
 * Builds the server-side HTML form for one View and turns posted request parameters back into
 * document values and view actions. The constructor lays out the view at once: it builds a tree of
 * Tables, with a master table named "0" and one table per TableComponent, then fills cells with a
 * ValueEditorTag for each visible field, a nested ViewTag for each sub view and cached tags for
 * grids, browse panes, lists and portals. Per request, preHandle runs the BeforeRequest action and
 * handle copies parameters into editors and the document. postHandle then dispatches the first
 * parameter it recognises as a button, toolbar, option or dialog action. show renders the dialog,
 * the log view and a hidden dummy field before the pane's children. Sub view tags are stored by
 * tab-and-name and in geometry order, and register, reload, enableDisable and save walk them
 * recursively.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.Location;
import com.cyteto.v20.gui.RedisplayCache;
import com.cyteto.v20.gui.TagKey;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.ViewListener;
import com.cyteto.v20.gui.Views;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.browse.BrowseTag;
import com.cyteto.v20.gui.cgi.ExtendedInteractiveTag;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Button;
import com.cyteto.v20.gui.cgi.html.Checkbox;
import com.cyteto.v20.gui.cgi.html.HTMLPane;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfigurations;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridModelImpl;
import com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridTagImpl;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.documenttoolbar.ToolbarTag;
import com.cyteto.v20.gui.dropmenu.ActionMenuComponent;
import com.cyteto.v20.gui.dropmenu.DropMenuTag;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.gui.dropmenu.impl.SimpleSelectedAction;
import com.cyteto.v20.gui.editlist.EditListDocumentView;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.impl.RenderableViewComponent;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.list.ListComponent;
import com.cyteto.v20.gui.portal.PortalComponent;
import com.cyteto.v20.gui.runtime.RuntimeField;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.velocity.entity.IsolatedPaneGuiEntity;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.BrowseComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.ContainerComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.HypergridComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LazyTabs;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.gui.view.VelocityBasedComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * View.
 */
public class ViewTag extends PaneImpl
       implements Views, InteractiveTag,
				  ExtendedInteractiveTag, ExtendedActionListener, ViewListener {


	/**
	 * Single-letter name segments used by makeButton, makeActionLink, makeField and makeCheckBox.
	 * updateFields matches the literal prefixes "b." and "c.", and postHandle matches "a_".
	 * Changing a constant here without changing those literals would stop the generated names from
	 * being recognised.
	 */
	private static final String DIRECT_ACTION = "a";
	private static final String DIRECT_FIELD = "b";
	private static final String DIRECT_CHECKBOX = "c";

	/** My application. */
	protected ServletApplication 			application;

	/** The view. */
	protected View 							view;

	/** My ID. */
	public String 							id;

	/**
	 * Editors created by redisplay for each visible FIELD component, keyed by tab and field name.
	 * The map is cleared and rebuilt on every redisplay. updateFields, enableDisable, show and the
	 * SaveView adapter then read it.
	 */
	protected StrictMap<ComponentName, ValueEditorTag>
		editors = new StrictHashMap<ComponentName, ValueEditorTag>();

	/**
	 * True for tags nested inside a parent's cell and for the log view tag. Sub views never hide
	 * the multi-select pane in the constructor, and updateFields does not reset unreal changes for
	 * them.
	 */
	protected boolean isSubView;

	/**
	 * Assigned whenever a TOOLBAR component is laid out; a later redisplay that contains a toolbar
	 * replaces it.
	 */
	protected ToolbarTag toolbar;

	protected TabTag tabTag;

	protected boolean autoTabs;
	/**
	 * True when the constructor received a parent's table map. Such a tag creates no master table
	 * of its own and writes its cells straight into the parent's tables.
	 */
	private boolean reuseParentTable = false;
	/**
	 * Tables by name. "0" is the master table and every other key is a TableComponent name. The
	 * map is shared with the parent when reuseParentTable is set, so child table names land in the
	 * parent's map.
	 */
	private StrictMap<String, Table> definedTables;
	/**
	 * Sub view tags looked up by tab and component name; enableDisable uses this map to recurse
	 * into non-list sub views.
	 */
	private StrictMap<ComponentName, ViewTag> subViewTags
		= new StrictHashMap<ComponentName, ViewTag>();
	/**
	 * Sub view tags ordered by component geometry, with insertion count as a tiebreaker so two sub
	 * views with equal geometry do not overwrite each other. This order drives register, reload
	 * and saveSubViews.
	 */
	private SortedMap<SimpleCompoundComparable, ViewTag> subViewTagsOrdered = new TreeMap<SimpleCompoundComparable, ViewTag>();
	/**
	 * Tag for the view's log view. show reuses it as long as the view returns the same log view
	 * object.
	 */
	private ViewTag logViewTag;
	/**
	 * Looked up once in the constructor. redisplay uses it to evaluate value-based formats that
	 * colour a field's background.
	 */
	ValueFormatContainer valueBasedFormatsContainer;

	/**
	 * Cell for each FIELD component that was actually placed, keyed by tab and name; rebuilt on
	 * every redisplay.
	 */
	private StrictMap<ComponentName, Tablecell> cellsForFields = new StrictHashMap<ComponentName, Tablecell>();
	private ViewTag parentViewTag;
	private VisualConfig visualConfig;
	private ReportManager reportManager;
	private ArchiveManagerContainer archives;
	private SelectedAction selectedAction;
	private String confirmedAction;
	private SelectedAction selectedBackReferenceAction;
	/**
	 * Adapters that cache module lookups. getFlyer resolves the flyer once, and flyer() clears the
	 * folder so the toolbar's shared adapter is resolved again.
	 */
	private SimpleObjectAdapter<Folder> folder = new SimpleObjectAdapter<Folder>();
	private SimpleObjectAdapter<Flyer> flyer = new SimpleObjectAdapter<Flyer>();
	/**
	 * Shared map of money fields that is passed unchanged into every nested ViewTag, so a tag tree
	 * reads and writes a single set of entries keyed by MoneyFieldKey.
	 */
	private StrictMap<MoneyFieldKey, MoneyField> moneyFields;
	private TemplateManager templateManager;
	private StateFlowManager stateFlowManager;
	/**
	 * Checkbox parameter names recorded through checkboxDisplayed during rendering. updateFields
	 * treats a missing parameter as "unchecked" only for names in this set.
	 */
	private Set<String> displayedCheckboxes = new HashSet<>();


	/**
	 * Creates a view tag.
	 */
	public ViewTag( ServletApplication application,
					View view, boolean isSubView,
					RedisplayCache cache, VisualConfig visualConfig, ReportManager reportManager,
					ArchiveManagerContainer archives,
					TemplateManager templateManager,
					boolean hideMultiSelect ) {
		// Top-level convenience constructor with no shared tables, no parent and a fresh
		// money-field map, so each tag built this way owns its own money fields.
		this( application, view, isSubView, null, cache, null,
				visualConfig, reportManager, archives,
				new StrictHashMap<MoneyFieldKey, MoneyField>(),
				templateManager,
				hideMultiSelect );
	}


	/**
	 * Creates a view tag.
	 */
	public ViewTag( ServletApplication application,
					View view, boolean isSubView,
					RedisplayCache cache, VisualConfig visualConfig, ReportManager reportManager,
					ArchiveManagerContainer archives,
					StrictMap<MoneyFieldKey, MoneyField> moneyFields,
					TemplateManager templateManager ) {
		// Passes hideMultiSelect as true, so the multi-select pane is hidden whenever this
		// constructor is called with isSubView false.
		this( application, view, isSubView, null, cache, null, visualConfig, reportManager, archives, moneyFields, templateManager, true );
	}


	/**
	 * Creates a view tag.
	 */
	public ViewTag( ServletApplication application,
					View view, boolean isSubView, StrictMap<String, Table> definedTables,
					RedisplayCache cache, ViewTag parent, VisualConfig visualConfig, ReportManager reportManager,
					ArchiveManagerContainer archives,
					StrictMap<MoneyFieldKey, MoneyField> moneyFields,
					TemplateManager templateManager,
					boolean hideMultiSelect ) {
		this.application = application;
		this.view = view;
		this.isSubView = isSubView;
		this.definedTables = definedTables;
		this.parentViewTag = parent;
		this.visualConfig = visualConfig;
		this.reportManager = reportManager;
		this.archives = archives;
		this.moneyFields = moneyFields;
		this.templateManager = templateManager;
		
		// Only a non-sub-view tag may hide the multi-select pane; nested tags leave it in whatever
		// state the top-level tag chose.
		if(hideMultiSelect && !isSubView) {
			application.getMultiSelectPane().hide();
		}

		this.valueBasedFormatsContainer =
			application.getComponentOfType(ValueFormatContainer.class);

		// A non-null table map means a parent passed its own tables, which switches createTables
		// and redisplay to shared-table mode.
		reuseParentTable = ( definedTables != null );


		// Registers this tag with the application as an interactive tag before the first layout is
		// built.
		application.registerInteractiveTag( this );

		// Drops the view's cached edit-list views so the first redisplay creates fresh
		// EditListViews and passes afterViewCreation true to them.
		view.clearListViewCache();

		// The first layout validates edit lists and keeps user input (resetUserInput false).
		redisplay( cache, true );

		// The listener is attached only after the first layout, so that layout runs before this
		// tag is the view's listener.
		view.setViewListener( this );

		Document document = view.getDocument();
		// New, non-persistent documents skip the figure check and the initial validity display.
		if( document != null && document.getChangeState().isPersistent() ) {

			/*
			 * Check figures
			 */
			if( document.hasFigures() &&
				! document.recalculateFigures(
					new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ),
					true, false ) ) {

				/*
				 * Inconsistent figures found
				 */
                if(view.getDialog() == null) {
                    // An informational yes/no dialog is queued only when the view shows no other
                    // dialog. postHandle handles Option.RecalculateFiguresYes by calling
                    // recalculateFigures(false) and ignores Option.RecalculateFiguresNo.
                    ViewDialog dialog = new ViewDialog(
                        ViewDialog.INFO,
                            application.getCaption(
                            "System",
                            "Figures in this document are not up to date. Recalculate now?" ),
                        "RecalculateFigures",
                        ViewDialog.yesNoOptions(),
                        ViewDialog.yesNoCaptions( application ) );
                    view.showDialog( dialog );
                }
			}
			// The system property defaults to "1" through Value.toBoolean, so the validity is
			// shown after creation unless the property is set otherwise.
			boolean showValidityAfterViewCreation = Value.toBoolean(System.getProperty("bsm.document.showValidityAfterViewCreation", "1"));

			/*
			 * Show validity
			 */
			if (document.getValidity() != null && showValidityAfterViewCreation)
			    showValidity( document.getValidity(), document, true );
		}
	}



	/**
	 * Rebuilds the table tree for the current layout and requires definedTables to be non-null,
	 * which redisplay ensures. Tables are created and registered by name in a first pass and
	 * nested in a second pass. Two passes are needed because a table's parent may come later in
	 * the map than the table itself.
	 */
	private void createTables() {
		if( ! reuseParentTable ) {
			Table table= new Table();
			// The master table is stored under "0" and added to this pane, so super.show renders
			// it with all nested tables.
			definedTables.put( "0", table );
			add( table );
			// Only a top-level tag that is not an edit list stretches its master table to full
			// width.
			if ( parentViewTag == null && ! ( view instanceof EditListView ) )
				table.setWSize("100%");
		}

		/*
		 * In compatibility mode, we just use the 'default' tab.
		 * In GUI 4.0, we copy this as well to support multiple tabs.
		 */
		boolean onlyCurrentTab = !application.gui4() || !view.getSupportNewTabs() || !view.getSupportGui4();
		Map<Location, TableComponent> tables =
				view.getAllTables( onlyCurrentTab );
		for( Map.Entry<Location, TableComponent> entry: tables.entrySet() ) {
			TableComponent tc = entry.getValue();
			Table table= new Table();
			// A toggle caption turns the table into a collapsible section whose expand state is
			// tracked under the component's expand-state id.
			if (J.notEmpty(tc.getToggleCaption())) {
			    table.setShowToggle(true);
			    table.setToggleCaption(tc.getToggleCaption());
			    String expandStateId = tc.getExpandStateId();
			    table.setExpandStateId(expandStateId);
            }
			table.setShowCollapsed(tc.getShowCollapsed());
			table.setVisible(tc.getVisible());
			table.setDescription(tc.getDescription());
			if ( tc.getBackgroundColor() != null )
				table.setBgcolor(tc.getBackgroundColor());
			table.setCellspacing( tc.getComponentSpacing() );
			table.setCellpadding( tc.getComponentPadding() );
			table.setFit(tc.getFit());
			String region = tc.getRegion();
			table.setRegion(region);
			if ( tc.getWidth() != null ) {
				table.setWSize( tc.getWidth() );
				// With the develop system property set, tables with an explicit width carry their
				// component name as a MARKER attribute.
				if ( application.getSystemProperty("develop").booleanValue() )
					table.set( "MARKER", tc.getName() );
			}
			// Registered before any nesting, so the second pass finds parents whatever order the
			// map returns.
			definedTables.put( tc.getName(), table );
		}

		for( Map.Entry<Location, TableComponent> entry: tables.entrySet() ) {
			TableComponent tc = entry.getValue();
			Table table = definedTables.get( tc.getName() );
			// A TableComponent without a parent table is nested into the master table "0".
			String parentTableName = tc.getTable();
			if( parentTableName == null )
				parentTableName = "0";
			Table parentTable = definedTables.get( parentTableName );
			// The child table goes into a new cell of its parent at the component's geometry.
			parentTable.addCell( tc.getGeometry() ).add( table );
		}

	}


	/**
	 * Redisplays.
	 */
	public void redisplay( RedisplayCache cache, boolean validateEditLists,
			boolean resetUserInput ) {
		
		// Rebuilds the whole pane from scratch. The checkbox record, sub view tags, field cells,
		// return actions, children and editors are all cleared before new tables are made. Because
		// of this, no editor from an older layout remains in the editors map for updateFields to
		// reach.
		displayedCheckboxes.clear();

		Document document = view.getDocument();
		Map<String, Value> variables = application.getApplicationValues();
		// The currency is computed once per redisplay and passed to every ValueEditorTag built
		// below.
		String currency = MoneyField.getCurrency(application, document);

		clearSubViewTags();

		cellsForFields.clear();
		view.clearOnReturnActions();

		// Removes this pane's children, including the previous master table, before createTables
		// adds a new one.
		clear();

		// A top-level tag creates its table map lazily here. A tag sharing its parent's tables
		// already holds the parent's map and keeps it.
		if( definedTables == null )
			definedTables = new StrictHashMap<String, Table>();

		createTables();

		/*
		 * When the parent table is reused, the dummy field is put into
		 * the first cell.
		 */
		boolean manuallyInsertBsmDummy = false;

		// A tag that reuses its parent's tables is never added to a cell itself (see the SUB_VIEW
		// branch). The hidden dummy field is therefore placed into the first cell it fills
		// instead.
		if( reuseParentTable )
			manuallyInsertBsmDummy = true;
		else  {
			Table masterTable = definedTables.get( "0" );
			// The master table defaults to a white background when the view defines none.
			masterTable.setBgcolor( view.getBackgroundColor()==null? Color.WHITE: view.getBackgroundColor() );
			masterTable.setCellspacing( view.getComponentSpacing() );
		}

		editors.clear();

		try {
			// Any exception from the flyer setup is ignored and layout continues without flyer
			// information.
			FieldFlyerUtils.setFlyerFolderInfo( view );
		} catch (Exception noFlyers) {
			// If we don't have flyers, that's fine.
		}

		/*
		 * In compatibility mode, we just use the 'default' tab.
		 * In GUI 4.0, we copy this as well to support multiple tabs.
		 */
		boolean onlyCurrentTab = !application.gui4() || !view.getSupportNewTabs() || !view.getSupportGui4();
		Map<Location, ViewComponent> allComponents =
			view.getAllComponents( onlyCurrentTab );
		// Invisible components are skipped, and TABLE components are skipped because createTables
		// already built them.
		for( Map.Entry<Location, ViewComponent> entry: allComponents.entrySet() ) {

			ViewComponent c = entry.getValue();
			Location location = entry.getKey();
			if( ! c.getVisible() )
				continue;

			if (c.getType() == TABLE)
				continue;

			String tableName = c.getTable();
			// Every component must name a table that exists on its tab; otherwise layout stops
			// with an assertion error naming the table and the tab.
			Table table = definedTables.get( tableName );

			if( table == null )
				throw new RuntimeException( "Assertion failed: table '" + tableName + "' is not defined on tab '" + location.getTab() + "'" );

			// Each component gets one cell spanning its configured columns and rows.
			Tablecell cell = new Tablecell(c.getColumns(),c.getRows());

			if ( c.getHAlign() != null )
				cell.setHAlign( c.getHAlign().toString() );
			if (c.getVAlign() != null)
				cell.setVAlign( c.getVAlign().name() );

		    // RenderableViewComponent is tested first, so such a component is rendered by its own
		    // entity even if its type matches a later branch.
		    if (c instanceof RenderableViewComponent) {
			    RenderableViewComponent r = (RenderableViewComponent) c;
			    cell.add(r.getRenderingEntity());
            } else if ( c.getType() == EMPTY ) {
				cell.add( new Text("&nbsp;") );

			} else if ( c.getType() == LABEL
					|| c.getType() == CONTAINER
					|| c.getType() == WEB_PAGE
					|| c instanceof VelocityBasedComponent
					|| c.getType() == HTML) {

				// This branch serves labels, containers, web pages, Velocity components and raw
				// HTML. Each contribution is guarded by its own type check, and a Text element is
				// always appended at the end, possibly empty.
				LabelComponent labelComponent = null;
				if (c.getType() == LABEL) {
					labelComponent = (LabelComponent) c;
				}
				if (c instanceof HtmlComponent) {
					String rawHTML = ((HtmlComponent) c).getRawHTML();
					if (rawHTML != null && rawHTML.length() > 0) {
						cell.add( new HTMLPane(rawHTML) );
					}
                }
                if (c instanceof WebPageComponent) {
                    WebPage webPage = ((WebPageComponent) c).getWebPage();
                    if (webPage != null) {
                        cell.add( new WebPagePane(webPage,application) );
                    }
                }
                if ( c instanceof VelocityBasedComponent ) {
					String htmlTemplate = ((VelocityBasedComponent) c).getTemplateName();
					if ( htmlTemplate != null && htmlTemplate.length() > 0 ) {

						// The template gets the view, component, document, container data, an
						// images prefix, this tag's id, and this tag itself as "helper". The
						// helper lets templates call makeButton, makeField and similar methods. A
						// failure while adding the entity is logged instead of aborting the
						// layout.
						IsolatedPaneGuiEntity entity = new IsolatedPaneGuiEntity(htmlTemplate, application, ServletApplication.LATE_PERFORMER);
						entity.put("htmlUtils", new HtmlUtils());
						entity.put("view", view);
						entity.put("viewComponent", c);
						entity.put("document", view.getDocument());
						if (c instanceof ContainerComponent) {
							entity.put("data", ((ContainerComponent) c).getData());
                        }
                        entity.put("images", "images/");
                        entity.put("id", getId());
                        entity.put("helper", this);
                        try {
                            cell.add(entity);
                        } catch (Exception e) {
                            application.log(e);
                        }
                    }
                }


				// Labels might have an image.
                String imageName = null;
                if (labelComponent != null) {
                    imageName = labelComponent.getImage();
                }
				if ( imageName != null && imageName.length() > 0 ) {
					// Label images are resolved relative to the images/ folder and use the tooltip
					// as alternative text.
					String filename = "images/" + imageName;
					Image image= new Image(filename);
					if (labelComponent != null) {
                        image.setAlternativeText(labelComponent.getToolTip());
                    }
					cell.add(image);
				}


				// For non-label components the text stays empty and not bold but still takes the
				// foreground colour.
				Text text = new Text();
				if (labelComponent != null) {
                    // Auto-translated captions are looked up in the label's caption category, or
                    // in "Document" when none is set; otherwise the caption is shown verbatim.
                    if (labelComponent.getAutoTranslate()) {
                        String captionCategory = labelComponent.getCaptionsCategory();
                        if (captionCategory != null) {
                            text.setText(application.getCaption(captionCategory, labelComponent.getCaption()));
                        } else {
                            text.setText(application.getCaption("Document", labelComponent.getCaption()));
                        }
                    } else {
                        text.setText(labelComponent.getCaption() );
                    }
                    text.setSize(labelComponent.getFontSize());
				}
				text.setBold(labelComponent==null? false: labelComponent.getBold());
				text.setColor(c.getForegroundColor());
				cell.add(text);

				// Container data that is itself a Pane is rendered after the text.
				if ( c instanceof ContainerComponent ) {
					ContainerComponent container = (ContainerComponent) c;
					if ( container.getData() != null && container.getData() instanceof Pane )
						cell.add( (Pane) container.getData() );
				}

				if ( c instanceof LabelComponent && getPaneData( (LabelComponent) c ) != null )
					cell.add( getPaneData( (LabelComponent ) c ) );

			} else if ( c.getType() == BUTTON ) {
				// A button with an image becomes an image button named "Id_<id>.Button=<name>".
				// postHandle later extracts the button name from this form.
				ButtonComponent buttonComponent = (ButtonComponent) c;
				String imageUrl = buttonComponent.getImage();
				if ( imageUrl != null && imageUrl.length() > 0 ) {
					// Local images are prefixed with images/; any other image string is used as
					// given.
					if(((ButtonComponent) c).getIsLocalImage()) {
						imageUrl = "images/" + imageUrl;
					}
					String tagName = "Id_" + getId() + ".Button=" + c.getName();
					ImageButton imgButton = new ImageButton(tagName, imageUrl);
					// A focused button sets the focus tag on the top-level parent view, not on
					// this possibly nested view.
					if (buttonComponent.getFocus()) {
					    ((View) view.getTopLevelParent()).setFocusTag(tagName);
                    }
					imgButton.setAlternativeText( buttonComponent.getToolTip() );
					// In list mode the image and caption are wrapped in nobr so they stay on one
					// line.
					if(c.getListMode()) {
					    cell.add(new Text("<nobr>"));
                    }
					cell.add( imgButton );
					if( buttonComponent.getCaption() != null && buttonComponent.getCaption().trim().length() > 0 ) {

						cell.add( new Text(" ") );



						Text text = new Text();
						if(buttonComponent.getAutoTranslate()) {
						    String captionCategory = buttonComponent.getCaptionsCategory();
						    if(captionCategory != null) {
						        text.setText(application.getCaption(captionCategory,buttonComponent.getCaption()));
                            } else {
						        text.setText(application.getCaption("Document",buttonComponent.getCaption()));
                            }
                        } else {
						    text.setText(buttonComponent.getCaption());
                        }

						// Zero or negative font sizes leave the text at its default size.
						int fontSize = buttonComponent.getFontSize();
						if ( fontSize > 0 )
							text.setSize(fontSize);
						cell.add( text );
					}
					if ( c instanceof ContainerComponent ) {
						ContainerComponent container = (ContainerComponent) c;
						if ( container.getData() != null && container.getData() instanceof Pane )
							cell.add( (Pane) container.getData() );
					}
					if(c.getListMode()) {
					    cell.add(new Text("</nobr>"));
                    }
				} else {

				    String captionCategory = buttonComponent.getCaptionsCategory();
				    if(captionCategory == null) {
                        captionCategory = "Document";
                    }
					// Text buttons always translate their caption, using category "Document" when
					// none is set, whereas image buttons honour getAutoTranslate.
					Button button= new Button( application.getCaption( captionCategory, buttonComponent.getCaption() ),
						"Id_" + getId() + ".Button=" + c.getName() );
					// Buttons render as text only when the application reports JavaScript enabled
					// and the component asks for it.
					button.setShowAsText(	application.isJavascriptEnabled() &&
												buttonComponent.getShowButtonAsText() );
					cell.add( button );
				}

			} else if ( c.getType() == FIELD ) {
				FieldComponent fieldComponent = (FieldComponent) c;
				document = view.getDocument();
				String name = c.getName();
				ComponentName componentName = new ComponentName( location.getTab(), name );

				// A field that the layout names but the document lacks is added as an empty value.
				// Because the index was -1, the DuplicateValueException cannot arise, and the
				// index is read again afterwards.
				int index = document.getIndex( name );
				if( index == -1 ) {
					try {
						document.addValue(name, new Value(""), false );

						index = document.getIndex( name );
					} catch (DuplicateValueException e) {
						// Cannot happen
					}
				}

				RuntimeField runtimeField = new RuntimeField(document, index, fieldComponent);

				byte type = document.getType( index );
				
				// Hidden fields get no editor, no cell and no cellsForFields entry, because
				// continue skips the placement code at the end of the loop.
				if( ! document.isVisible( index ) ) {

					continue;
					
				} else {

					boolean secret = fieldComponent.getSecret();
					NumberFormat numberFormat = null;
					// A NumberFormat property is turned into a locale-specific format through the
					// application's decimal format cache.
					Value numberFormatSpecifier = document.getProperty(index, "NumberFormat");
					if (numberFormatSpecifier != null) {
						numberFormat = application.getDecimalFormatCache().getFormat(numberFormatSpecifier.stringValue(), application.getLocale());
					}
					// The global UseValueBasedFormat setting defaults to true. A field's
					// ValueBasedFormat property "ALWAYS" or "NEVER" overrides it, and any other
					// value keeps the global setting.
					boolean useValueBasedFormat = application.getSystemProperty( "UseValueBasedFormat", new Value(true)).booleanValue();
				    Value valueBasedFormat = document.getProperty(index, "ValueBasedFormat");
                    if (valueBasedFormat != null) {
                        if (valueBasedFormat.stringValue().equals("ALWAYS")) {
                            useValueBasedFormat = true;
                        } else if (valueBasedFormat.stringValue().equals("NEVER")) {
                            useValueBasedFormat = false;
                        }
                    }
					Color backgroundColor = null;
					// Value-based formats apply only to fields defined in the document's template.
					// They are evaluated against the display value and the application variables,
					// and only their background colour is used.
					if (useValueBasedFormat && document.getTemplate() != null && document.getTemplate().getField(name) != null) {
						ValueBasedFormats valueBasedFormats = valueBasedFormatsContainer.getVisualFormat(application, document.getTemplate(), name);

                        if (valueBasedFormats != null) {
							ValueBasedFormat format = valueBasedFormats.evaluate(new Value( document.getValueForView( index ) ), variables);
							if ( format != null ) {
								backgroundColor = format.getBackgroundColor();
							}
						}
					}

					boolean emptyIsZero = false;
					Value emptyIsZeroValue = document.getProperty( index, "EmptyIsZero" );
					if ( emptyIsZeroValue != null )
						emptyIsZero = emptyIsZeroValue.booleanValue();

					/*
					 * can be a textbox or a selectionbox, depending on the query
					 */
					int textRows = 0;
					if ( fieldComponent.getTextRows() > 0 )
						textRows = fieldComponent.getTextRows();
					else if ( document.getProperty( index, "TextRows" ) != null )
						textRows = document.getProperty( index, "TextRows" ).intValue();
					else if ( document.getProperty(index, "Size") != null ) {
						int size = document.getProperty(index, "Size").intValue();
						textRows = Textarea.defaultTextRows( size );
					}

					// Text columns take their value in this order: the component, the TextColumns
					// property, 7 for FLOAT and INTEGER, then Size clamped to 10..80 (Size 120
					// gives 80, 0 or less gives 10, 35 gives 35), or 0.
					int textColumns = 0;
					if ( fieldComponent.getTextColumns() > 0 )
						textColumns = fieldComponent.getTextColumns();
					else if ( document.getProperty( index, "TextColumns" ) != null )
						textColumns = document.getProperty( index, "TextColumns" ).intValue();
					else if (type == Value.FLOAT || type == Value.INTEGER)
						textColumns = 7;
					else if ( document.getProperty(index, "Size") != null ) {
						int size = document.getProperty(index, "Size").intValue();
						if ( size > 80 )
							textColumns = 80;
						else if ( size <= 0 )
							textColumns = 10;
						else
							textColumns = size;
					}

                    // These two properties are read by field name rather than by index.
                    Value figureValue = document.getProperty( name, "Figure" );
                    Value autoFillValue = document.getProperty( name, "AutoFillCollection" );


					/*
					 * We check if a query must be used to either get a collection or
					 * a collection document.
					 */
					String queryValue = fieldComponent.getQuery();
					if ( queryValue == null || queryValue.trim().length() == 0 )
					    queryValue = null;
					if ( queryValue == null && document.getProperty( index, "Query" ) != null )
						queryValue = document.getProperty( index, "Query" ).stringValue();

					/*
					 * We check if the value is based on a collection
					 */
					String collectionValue = fieldComponent.getCollection();
					if ( collectionValue == null || collectionValue.trim().length() == 0 )
						collectionValue = null;
					if ( collectionValue == null && document.getProperty( index, "Collection" ) != null )
						collectionValue = document.getProperty( index, "Collection" ).stringValue();

					CollectionField collectionField = new CollectionField( document, document.getName( index ) );
					ListStyle listStyle = fieldComponent.getListStyle();
					String allowedDocumentType = collectionField.getAllowedDocumentType();

					ValueEditorTag editor = null;

					// Extra HTML attributes come from the component first and from the
					// ExtraHtmlTagAttributes property otherwise.
					String extraHtmlTagAttributes = fieldComponent.getExtraHtmlTagAttributes();
					if( extraHtmlTagAttributes == null && document.getProperty( index, "ExtraHtmlTagAttributes" ) != null ) {
						extraHtmlTagAttributes = document.getProperty( index, "ExtraHtmlTagAttributes" ).stringValue();
					}

					// A style on the component wins outright. Otherwise a computed background
					// colour replaces the Style property rather than being appended to it.
					String style = fieldComponent.getStyle();
					if (style == null) {
						if( document.getProperty( index, "Style" ) != null ) {
							style = document.getProperty( index, "Style" ).stringValue();
						}
						if (backgroundColor != null) {
							style = "background: #" + Value.toHex(backgroundColor);
						}
					}

					// A non-persistent collection field with AutoFillCollection true is filled
					// with its available values. The value is marked unchanged and the document's
					// change state restored, so auto-filling does not make the document look
					// modified.
					if (type == Value.COLLECTION && ! document.isPersistent(index) && autoFillValue != null && autoFillValue.booleanValue()) {
                        ValueList values = document.getField( index ).getAvailableValues( application );
                        ChangeState state = document.getChangeState();
                        document.setValue( index, values );
                        document.getValue( index ).setUnchanged();
                        document.setChangeState( state );
                    }

					// Editors are chosen in this order. An editable collection with an allowed
					// document type gets an EditListView sub view. A collection with a query gets
					// a query editor. Any other field with a query gets a select list. A field
					// with a named collection gets a collection editor, and everything else gets a
					// plain text editor.
					if ( type == Value.COLLECTION && listStyle == ListStyle.Editable && J.notEmpty(allowedDocumentType) ) {

						DocumentTemplate template = application.getTemplate( allowedDocumentType );

						EditListView listView = view.getListView( c );
						boolean afterViewCreation = false;
						// The list view is cached on the view and reused across redisplays. A new
						// one is created only when the cache is empty, and afterViewCreation then
						// tells redisplaying that the list is fresh.
						if( listView == null ) {
							ListConfig listConfig = ListConfig.getListConfig( document, fieldComponent, index );
							Value listProperty = document.getProperty( index, "List" );

							// List columns take their value in this order: the component's
							// columns, the List property, the component's column config, or an
							// empty ListColumns.
							ListColumns listColumns = null;
							if (  fieldComponent.getListColumns() != null )
								listColumns = fieldComponent.getListColumns();
							else if (J.notNull(listProperty) )
								listColumns = ListColumns.parseProperty_List( listProperty, listConfig.getColumnsPerRow() );
							else if ( fieldComponent.getColumnConfig() != null )
								listColumns = ListColumns.createFrom( fieldComponent.getColumnConfig(), listConfig );
							else
								listColumns = new ListColumns();

							listView = new EditListView( application, template, listConfig,
								listColumns,
								document, index, view, visualConfig, archives, runtimeField.getButtons(), listConfig.getNewDocumentCreator() );
							// The new list view is cached and set as the component's sub view,
							// which is how enableDisable later finds it.
							view.cacheListView( c, listView );
							( (ParentComponent) c ).setSubView( listView );
							afterViewCreation = true;
						}
						listView.redisplaying( validateEditLists, afterViewCreation, resetUserInput );
						// The list is shown through its own nested ViewTag with its own tables
						// inside this cell.
						ViewTag subViewTag = new ViewTag( application, listView, true, cache, visualConfig, reportManager, archives, moneyFields, templateManager );
						cell.add( subViewTag );

						addSubViewTag( c, location.getTab(), subViewTag );
					} else if ( (type == Value.COLLECTION) && (queryValue != null) && (queryValue.length() > 0) ) {

						// In this collection-with-query branch IsSelectBox defaults to false,
						// while the plain query branch below defaults it to true.
						boolean isSelectBox = false;
						if ( document.getProperty( index, "IsSelectBox" ) != null )
							isSelectBox = document.getProperty( index, "IsSelectBox" ).booleanValue();

						editor = new ValueEditorTag( application, this, index, getId(), queryValue, secret, isSelectBox, c.getListMode(), cache, numberFormat, emptyIsZero, reportManager, fieldComponent.getFocus(), fieldComponent.getOnReturn(), extraHtmlTagAttributes, fieldComponent,  style, location.getTab(), currency,
										runtimeField );
						editor.setReadOnly( ! fieldComponent.getEnabled() );

						editors.put( componentName, editor );
						cell.add( editor );

					} else if ( queryValue  != null && queryValue.length() > 0 ) {

						/*
						 * We only query once to store and reuse the query in
						 * ValueEditorTag
						 */
						boolean isSelectBox = true;
						if ( document.getProperty( index, "IsSelectBox" ) != null )
							isSelectBox = document.getProperty( index, "IsSelectBox" ).booleanValue();


						/*
						 * If the document is not enabled, we don't need
						 * the selectlist.
						 */
						ValueList collection = null;
						// The query runs only for enabled select boxes; disabled or non-select
						// fields get a null collection.
						if ( document.isEnabled( index ) && isSelectBox ) {
							CollectionDocument collectionDocument = null;
							// Within one redisplay, query results are shared through the redisplay
							// cache, keyed by the query text alone.
							if ( cache != null )
								collectionDocument = cache.getQueryResult( queryValue );
							if ( collectionDocument == null ) {
								String hierarchyFields = null;
								Value property = document.getProperty(index, "Hierarchy");
								if (property != null) {
									hierarchyFields = property.stringValue();
								}
								Value propertyListMode = document.getProperty(index, "HierarchyListMode");
								// In list mode a HierarchyListMode property of false suppresses
								// the hierarchy fields.
								if (c.getListMode() && propertyListMode != null && !propertyListMode.booleanValue()) {
									hierarchyFields = null;
								}
								boolean useCaching = true;
								Value useCachingValue = document.getProperty(index, "UseCaching");
								if (useCachingValue != null) {
									useCaching = useCachingValue.booleanValue();
								}
								// On a redisplay-cache miss the application's query cache is
								// asked, and the result is stored in the redisplay cache for later
								// fields.
								collectionDocument = application.getQueryCache().get( queryValue, false, hierarchyFields, useCaching, document );
								if ( cache != null )
									cache.putQueryResult( queryValue, collectionDocument );
							}
							if ( collectionDocument != null )
								collection = collectionDocument.getCollection();
						}

						editor = new ValueEditorTag( application, this, index, getId(), collection, secret, c.getListMode(), cache, numberFormat, emptyIsZero, reportManager, fieldComponent.getFocus(), fieldComponent.getOnReturn(), extraHtmlTagAttributes, fieldComponent, style, location.getTab(), currency,
								runtimeField );
						editor.setReadOnly( ! fieldComponent.getEnabled() );

						editors.put( componentName, editor );
						cell.add( editor );
					} else if ( ( collectionValue != null ) && ( collectionValue.length() > 0 ) ) {
					    // When the view has an extra context, that document is loaded as the
					    // collection's context; if it is not found, the field's own document is
					    // used.
					    Document contextDocument = document;
					    if (getView().getExtraContext() != null) {
					        try {
					            contextDocument = application.load( getView().getExtraContext() );
                            } catch (DataNotFoundException ex) {
                            }
                        }
						ValueList original = application.getCollectionManager().getCollection( collectionValue, contextDocument, view );
						// The collection is copied before sorting so the shared original is not
						// reordered; the lifetime is carried over.
						ValueList collection= new ValueList(original);
						collection.setLifetime(original.getLifetime());
						// Sorting happens only when the Sorting property's string form is
						// "Default"; a missing property becomes "null" and leaves the order
						// unchanged.
						if( J.equal("Default", "" + document.getProperty( index, "Sorting" )) )
							collection.sort(application);
						editor = new ValueEditorTag( application, this, index, getId(), collection, secret, c.getListMode(), cache, numberFormat, emptyIsZero, reportManager, fieldComponent.getFocus(), fieldComponent.getOnReturn(), extraHtmlTagAttributes, fieldComponent,  style, location.getTab(), currency,
								runtimeField );
						editor.setCollectionName(collectionValue);
						editor.setReadOnly( ! fieldComponent.getEnabled() );

						editors.put( componentName, editor );
						cell.add( editor );
					} else { // non-list value

						/*
						 * We check that we have a complete figure once we
						 * do not use figure attributes.
						 */
						if ( J.notNull(figureValue) && ! document.isPersistent( index ) ) {
							ChangeState oldState = document.getChangeState();
							if ( oldState.isPersistent() ) {
								document.setValue( index, document.getValueForView( index ) );
								document.getValue( index ).setUnchanged();
								document.setChangeState( oldState );
							}
						}

						editor = new ValueEditorTag( application, this, index, getId(), textRows, textColumns, secret, c.getListMode(),  cache, numberFormat, emptyIsZero, reportManager, fieldComponent.getFocus(), fieldComponent.getOnReturn(), extraHtmlTagAttributes, fieldComponent,  style, location.getTab(), currency,
								runtimeField );
						editor.setReadOnly( ! fieldComponent.getEnabled() );

						editors.put( componentName, editor );
						cell.add( editor );
					}
				}

			} else if ( c.getType() == SUB_VIEW ) {
				// A sub view that reuses the parent table gets this tag's table map and this tag
				// as parent, and cell becomes null. The child then places its components into the
				// shared tables during its own constructor, and placement below is skipped for
				// this component.
				ParentComponent subViewComponent = (ParentComponent) c;

				View subView = subViewComponent.getSubView();

				if ( subView != null ) {
					ViewTag subViewTag;

					if ( subView.getReuseParentTable() ) {
						subViewTag = new ViewTag( application, subView, true, definedTables, cache, this, visualConfig, reportManager, archives, moneyFields, templateManager, false );
						cell = null;
					} else {
						cell.add( subViewTag = new ViewTag( application, subView, true, cache, visualConfig, reportManager, archives, moneyFields, templateManager ) );
						for(String cssClass : J.iterable(subView.getCssClasses())) {
							cell.addCssClass(cssClass);
						}
					}

					// Both kinds of sub view tag are recorded, so register, reload and save reach
					// them.
					addSubViewTag( c, location.getTab(), subViewTag );
				} else
					cell.add( Text.SPACE );


			} else if ( c.getType() == TOOLBAR ) {
				/*
				 * We tag all tags within the toolbar with the right id
				 */
				toolbar = new ToolbarTag( getView().getDocument(),
						application, getId(), view, this, getFlyer(), ((ToolbarComponent)c).getIsGeneric(), folder
				);

				cell.add( toolbar );

			} else if ( c.getType() == TABS ) {
				// The tab strip is built from the view's tabs and tagged with this tag's id.
				TabTag tabTag = new TabTag( application, view.getTabs(), getId() );
				cell.add( tabTag );

			} else if ( c.getType() == HYPERGRID ) {
						 	   
		   		// Hypergrid tags are cached on the view by tab and component name, so a later
		   		// redisplay reuses the same tag and calls its redisplay. If no configuration
		   		// resource is found, the error is logged and the cell stays empty.
		   		TagKey cachingKey = new TagKey(location.getTab(), c.getName());
		   		RedisplayableTag redisplayable = view.getTagFromCache( cachingKey );
				if( redisplayable != null ) {
		   			redisplayable.redisplay();
		   			cell.add( redisplayable.getPane() );
	   			} else {
					// Otherwise, we create a tag and cache it.
					HypergridConfigurations hypergridConfigurations = 
						application.getComponentOfType( HypergridConfigurations.class );
					try {
						HypergridConfig hypergridConfiguration =
							hypergridConfigurations.findConfiguration( 
								((HypergridComponent)c).getHypergrid() );
						HypergridModel hypergridModel = 
							new HypergridModelImpl( application, hypergridConfiguration);
						redisplayable = 
							new HypergridTagImpl( 
								application, 
								hypergridModel, 
								hypergridConfiguration, 
								view );
						view.putTagIntoCache( cachingKey, redisplayable );
						cell.add( redisplayable.getPane() );							
					} catch (ResourceNotFoundException e) {
						application.log( e );
					}						
				}
				
			} else if ( c.getType() == BROWSE ) {
							 	   
		   		// Browse tags follow the same cache pattern, keyed by tab and name; the cached or
		   		// new pane is added either way.
		   		BrowseComponent browseComponent = (BrowseComponent) c;
		   		TagKey cachingKey = new TagKey(location.getTab(), c.getName());
		   		RedisplayableTag redisplayable = view.getTagFromCache( cachingKey );
	   			
				// If we find the tag, we re-display it.
				if( redisplayable != null ) {
		   			redisplayable.redisplay();
	   			} else {
					// Otherwise, we create a tag and cache it.
					redisplayable = 
						new BrowseTag( application, view, browseComponent.getBrowseContext() );
	   				view.putTagIntoCache( cachingKey, redisplayable );
	   			}
		   		
		   		// Display the cached tag.
		   		cell.add( redisplayable.getPane() );
				
		   		
		   } else if (c.getType() == LIST) {

		       // List components are cached the same way and created with ListStyle.List when not
		       // yet cached.
		       ListComponent listComponent = (ListComponent) c;
               TagKey cachingKey = new TagKey(location.getTab(), c.getName());
               RedisplayableTag redisplayable = view.getTagFromCache( cachingKey );

               // If we find the tag, we re-display it.
               if( redisplayable != null ) {
                   redisplayable.redisplay();
               } else {
                   // Otherwise, we create a tag and cache it.
                   redisplayable = 
                       ListTag.create( application, listComponent, view, ListStyle.List, null );
                   view.putTagIntoCache( cachingKey, redisplayable );
               }
               
               // Display the cached tag.
               cell.add( redisplayable.getPane() );             
            
           } else if ( c.getType() == ACTIONMENU ) {

			   // Layout stops with an error when an ACTIONMENU component is not an
			   // ActionMenuComponent.
			   if ( c instanceof ActionMenuComponent == false )
				   throw new RuntimeException("Components of type ACTIONMENU must be of class ActionMenuComponent");

			   ActionMenuComponent actionMenuComponent = (ActionMenuComponent) c;
			   DropMenuTag dropMenuTag = new DropMenuTag( application, actionMenuComponent.getModel(), actionMenuComponent.getController(), Constants.SessionContext.SESSION );

			   cell.add( dropMenuTag );
			   
			} else if ( c.getType() == PORTAL ) {
						 	   
		   		// Portal tags are cached per tab and component name and redisplayed on reuse.
		   		PortalComponent portalComponent = (PortalComponent) c;
		   		TagKey cachingKey = new TagKey(location.getTab(), c.getName());
		   		RedisplayableTag redisplayable = view.getTagFromCache( cachingKey );
	   			
				// If we find the tag, we re-display it.
				if( redisplayable != null ) {
		   			redisplayable.redisplay();
	   			} else {
					// Otherwise, we create a tag and cache it.
					redisplayable = new PortalTag( portalComponent.getPortalView() );
	   				view.putTagIntoCache( cachingKey, redisplayable );
	   			}
		   		
		   		// Display the cached tag.
		   		cell.add( redisplayable.getPane() );			   		
		   		
			}

		    // A null cell means a shared-table sub view already placed its own cells. For other
		    // cells, the background, width and one-time dummy input are applied before the cell is
		    // added at the component's X and Y.
		    if (cell != null) {
				cell.setBgcolor(c.getBackgroundColor());

                if (c.getWidth() != null) {
                    cell.setSize(c.getWidth());
                }

				if (manuallyInsertBsmDummy) {
					String dummyName = "Id_" + getId() + ".bsm.dummy";
					String dummy = "<input type=\"hidden\" name=\"" + dummyName + "\" id=\"" + dummyName + "\" value=\"1\" >";
					cell.add(new Text(dummy));
					manuallyInsertBsmDummy = false;
				}

				table.addCell(c.getX(), c.getY(), cell);

				// Non-opaque cells then take the table's background, overriding the component
				// colour set above.
				if (c.getOpaque() == false) {
					cell.setBgcolor(table.getBgcolor());
				}

				// Only cells for FIELD components are recorded in cellsForFields.
				if (c.getType() == FIELD) {
					cellsForFields.put(new ComponentName(location.getTab(), c.getName()), cell);
				}
			}
		}
	}

	/**
	 * Returns the label's data only when it is a Pane, otherwise null.
	 */
	private Pane getPaneData( LabelComponent label ) {
		Object data = label.getData();
		if ( data != null && data instanceof Pane )
			return (Pane) data;
		else
			return null;
	}

	/**
	 * Looks up the Flyer module only while the adapter is unresolved and returns the stored value
	 * afterwards.
	 */
	private Flyer getFlyer() {
		if ( ! flyer.isResolved() )
			flyer.set( (Flyer)application.getModule( "Flyer" ) );
		return flyer.get();
	}

	/**
	 * Shows.
	 * @throws GuiRuntimeException
	 */
	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {

		// Rendering runs in a fixed order. Tags are registered, enabled states and selections
		// refreshed, then the dialog and log of the north bar are handled. After that come the
		// lazy tab selection and the hidden dummy input, and finally the pane's children.
		register();

		enableDisable();

		// Each editor refreshes its selection before any HTML is written.
		for (ValueEditorTag valueEditorTag : editors.values()) {
			valueEditorTag.updateSelection();
		}

	    ViewDialog dialog = view.getDialog();
		// A dialog is shown on one pass and removed on the next. In gui4 a dialog without an
		// action whose duration needs Ajax is not rendered here, but it is still marked as shown.
		if ( showNorthBar(extra, supportGui4) ) {
		    // Cleared before this rendering pass so only checkboxes written now are recorded.
		    displayedCheckboxes.clear();
			if( dialog != null ) {
			    if( dialog.getHasBeenShown() )
                    view.removeDialog();
			    else {
                    ViewDialogTag viewDialogTag = new ViewDialogTag( application, view.getDialog(), this );
                    if (! application.gui4() || !J.isEmpty(dialog.getAction()) || !dialog.getDisplayDuration().needsAjax())
                        viewDialogTag.show(guiRuntime, parentContext, null, supportGui4);
                    dialog.setHasBeenShown(true);
                }
			}

			if( view.getLogView() != null ) {
				// The log view renders outside gui4, when the view has no north region, or when
				// the requested region is north.
				if ( ! application.gui4() || ! view.getRegions().contains("north") || J.equal("north", BorderView.regionOf(extra)) ) {
					/*
					 * The log view is shown with its own view tag.
					 */
					View logView = view.getLogView();
					// A new log view tag is built only when the log view object changed. It is a
					// sub view with no redisplay cache and does not touch the multi-select pane.
					if( this.logViewTag == null || this.logViewTag.getView() != logView )
						this.logViewTag = new ViewTag( application, logView, true, null, visualConfig, reportManager, archives, templateManager, false );
					this.logViewTag.show( guiRuntime, parentContext, extra, supportGui4 );
					guiRuntime.getOut().println( "<HR SIZE=\"1\" NOSHADE=\"NOSHADE\">" );
					// A transient log is removed right after it has been rendered once.
					if ( logView.isTransient() )
						view.removeLog();
				}
			} else
				this.logViewTag = null;
		}

		if ( view instanceof LazyTabs ) {

			// -1 means the request names no tab, so the current selection stays.
			int tabSelect = getTabSelect( extra );
			if ( tabSelect != -1 )
				((LazyTabs)view).select( tabSelect );

		}

		/*
		 * We additionally insert a dummy field in the view, that is always
		 * submitted, so we detect empty checkboxes.
		 */
		String dummyName = "Id_" + getId() + ".bsm.dummy";
		// This input is always submitted with the form. updateFields uses its presence to tell a
		// real submission, where missing checkboxes mean "unchecked", from a request that did not
		// post the form.
		guiRuntime.getOut().println( "<input type=\"hidden\" name=\"" + dummyName + "\" id=\"" + dummyName + "\" value=\"1\" >" );

		super.show( guiRuntime, parentContext, extra, supportGui4 );

	}


	/**
	 * A tab index is taken from the region text only in full gui4 tab mode; otherwise -1.
	 */
	private int getTabSelect(String extra) {
		if ( application.gui4() && view.getSupportGui4() && view.getSupportNewTabs() ) {
			return BorderView.tabRegionIndex(extra);
		} else {
			return -1;
		}
	}

	/**
	 * In full gui4 tab mode the north bar renders only when no region is requested or the region
	 * is north; in other modes it always renders.
	 */
	private boolean showNorthBar(String extra, boolean supportGui4) {
		if ( application.gui4() && view.getSupportGui4() && view.getSupportNewTabs() ) {
			String region = BorderView.regionOf(extra);
			return region == null || StringUtils.equal("north", region, true, true, false);
		} else {
			return true;
		}
	}

	/**
	 * Returns the view.
	 */
	public View getView() {
		return view;
	}

	/**
	 * Returns true if we have write access.
	 */
	public boolean hasWriteAccess() {
		// Non-persistent documents are always writable. Persistent ones are fetched again through
		// their link, and access at or below READ, or any exception, means no write access.
		Document document = view.getDocument();
		if ( document != null && document.getChangeState().isPersistent() ) {
			try {
				if( application.getDocument(document.createDocumentLink(), false).getAccess() <= Access.READ )
					return false;
				else
					return true;
			} catch (Exception e) {
				return false;
			}
		} else
			return true;
	}


	/**
	 * Any parameter ending in ViewDialogInput counts, whatever view id it carries.
	 */
	public boolean hasInputDialog( Request request ) {
		for(String parameterName:request.getParameterNames()) {
			if( parameterName.endsWith("ViewDialogInput") ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates fields.
	 */
	public void updateFields( Request request ) {

		// Nothing happens without a document.
		Document document = view.getDocument();
		if( document == null )
			return;

		/*
		 * Clear fields that do not match their type.
		 */
		document.clearWrongTypeValues();

		/*
		 * We record silently. There may be hundreds
		 * of changes that would be noted otherwise.
		 */
		document.bufferNotifications();

		boolean updateCheckboxes = false;
		// go over all parameters that are passed to the view
		for(String name: request.getParameterNamesForId(getId()) ) {
			// Values are trimmed and their line breaks normalized before use.
			String value = StringUtils.normalizeLineBreaks(request.get( name ).trim());

			// Everything after the first dot is the field part; for example "Id_7.Field.0.Amount"
			// gives "Field.0.Amount".
			String fieldname = name.substring( name.indexOf(".") + 1 );
            if( fieldname.equals("bsm.dummy") ) {
                updateCheckboxes = true;
            }
			// Read-only documents accept only dialog input; every other parameter is ignored.
			if ( ( document.getAccess() > Access.READ ) || ( fieldname.equals( "ViewDialogInput" ) ) ) { // the field is not readonly or an input method for the ViewDialog

	        	String tab = null;

	        	// "Field.0.Amount" gives tab "0" and field "Amount". "Field..Amount" gives tab
	        	// null, which ComponentName maps to "0", so both forms address the same editor.
	        	if( fieldname.startsWith("Field.") ) { // a field element
	        		fieldname = StringUtils.after( fieldname, "Field." );
	        		if ( fieldname.startsWith(".") )
	        			fieldname = fieldname.substring(1);
	        		else {
		        		tab = StringUtils.beforeFirst( fieldname, "." );
		        		fieldname = StringUtils.afterFirst( fieldname, "." );
	        		}

					// Multi-valued fields post "name:0", "name:1" and so on. Only the ":0"
					// parameter triggers collection, and consecutive entries are joined with "&".
					// For example a and b give "a&b".
					if ( fieldname.indexOf(":") != -1 ) {
						int index = 0;

						if ( name.substring( name.indexOf(":") + 1 ).equals("0") ) {
							name = name.substring(0, name.indexOf(":"));
							String currentName = name + ":" + index;
							value = null;
							while ( request.get(currentName) != null ) {
								if ( index == 0 )
									value = request.get(currentName);
								else
									value += "&" + request.get(currentName);
								index++;	
								currentName = name + ":" + index;
							}

							fieldname = fieldname.substring( 0, fieldname.indexOf(":") );
							// Only visible and enabled fields take multi-value input, and the
							// component must exist as a FIELD or an assertion error is thrown.
							if ( document.isVisible( document.getIndex(fieldname) ) && document.isEnabled( document.getIndex(fieldname) ) ) {
								ViewComponent c = null;
								if ( tab != null )
									c = view.getFromTab( tab, fieldname );
								else
									c = view.get( fieldname );
								if ( (c == null) || (c.getType() != FIELD) )
									throw new RuntimeException("Assertion failed: Field '" + fieldname + "' was not found.");
								ValueEditorTag editor = editors.get( new ComponentName( tab, fieldname ) );
								editor.setUserInput( value );
							}
						}

					} else {

		        		// Single-valued input goes to the editor for this tab and field. Unknown
		        		// or non-field components are silently ignored.
		        		ViewComponent c = null;
						if ( tab != null )
							c = view.getFromTab( tab, fieldname );
						else
							c = view.get( fieldname );
		        		if ( (c != null) && (c.getType() == FIELD) ) {

							ValueEditorTag editor = editors.get( new ComponentName( tab, fieldname ) );
	        				if( editor != null ) {
								// For uploads, the value becomes whatever the file manager returns
								// for the stored file. On an IOException the error is shown and
								// the parameter is skipped.
								if (request.isFile(name)) {
									try {
										value = Server.getServer().getFileManager().newFile(
											document,
											fieldname,
											request.getFile( name ),
											request.get( name ) );
									} catch(IOException ex) {
										application.log(ex, "Error uploading file");
										view.showError( Loc.error( "APPLICATION_ERROR" ).append( "<br>", ex.getMessage() ), ex );
										continue;
									}
								}
	        					// Checkbox editors are skipped here and set in the checkbox pass
	        					// below.
	        					if ( !(editor.component instanceof Checkbox) ) {
									editor.setUserInput( value );
								}
	        				}
		        		}

					}



	        	} else if ( fieldname.startsWith("b.") ) { // direct string field
		        		// Direct fields from makeField write the raw string into the document, and
		        		// the field must already exist.
		        		fieldname= StringUtils.after( fieldname, "b." );
		        		if( document.hasValue( fieldname ) )
		        			document.setValue( fieldname, value );
		        		else
		        			throw new RuntimeException("Assertion failed: Field '" + fieldname + "' does not exist in document " + document);

	        	} else if ( fieldname.startsWith("c.") ) { // direct checkbox
		        		// A posted direct checkbox from makeCheckBox sets its field to true; this
		        		// branch has no case that sets false.
		        		fieldname= StringUtils.after( fieldname, "c." );
		        		if( document.hasValue( fieldname ) )
		        			document.setValue( fieldname, true );
		        		else
		        			throw new RuntimeException("Assertion failed: Field '" + fieldname + "' does not exist in document " + document);

	        	} else if( fieldname.equals( "ViewDialogInput" ) && view.getDialog() != null ) {
	        		// The dialog only receives input while the view still shows one.
	        		view.getDialog().setValue( value );
	        	}
			}
		}

        // check for those same-name fields
        // which have not been submitted
        // because they are unchecked
		if( document.getAccess() > Access.READ && view.getEditMode() && updateCheckboxes ) {
            Iterator<ValueEditorTag> e = editors.values().iterator();
            while( e.hasNext() ) {
                ValueEditorTag editor = e.next();
                if( (editor.component instanceof Checkbox) &&
                	( document.isVisible(editor.index) && document.isEnabled(editor.index) )  ) {
                    // Rebuilds the name the checkbox was rendered under,
                    // "Id_<id>.Field.<tab>.<field>", to compare with displayedCheckboxes.
                    String parameterName = "Id_" + getId() + ".Field." + editor.getTab()+"." + editor.document.getName(editor.index);
                    String rendering = request.get( "rendering" );
					// A non-empty "rendering" parameter other than "0" suppresses the pass. Among
					// displayed boxes, a missing parameter becomes "0", meaning unchecked.
					if( !(rendering!=null && !rendering.isEmpty() && !rendering.equals("0")) &&
						displayedCheckboxes.contains( parameterName ) ) {
						String value = request.get( parameterName );
						if( value == null ) {
							editor.setUserInput( "0" );
						} else
							editor.setUserInput( value );
					}
                }
            }
        }


		// Buffered notifications are released once the loop ends. Top-level tags then reset unreal
		// changes on their editors, while sub views leave that to the top-level tag.
		document.releaseNotifications( true );
		if( ! isSubView )
			for( ValueEditorTag editorTag: editors.values() )
				editorTag.resetUnrealChanges();


	}

	/**
	 * Returns the ID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the ID.
	 */
	public void setId( String id ) {
		this.id = id;
	}

    public void handle( Request request ) {

		// Input is applied when the document is writable or a dialog expects input.
		if( hasWriteAccess() || hasInputDialog( request ) ) {
			updateFields( request );
		}
    }


    public void postHandle( Request request ) {

    	// With tracing active, the first non-field parameter names the traced action until the
    	// trace is final.
    	TransactionTrace tracingTransaction = null;
    	if (Tracing.active) {
    		tracingTransaction = application.currentTransaction().transactionTrace;
    	}

    	/*
		 * Iterate over parameter names and try to handle.
		 */
    	for(String name: request.getParameterNamesForId(getId()) ) {
    		String value = request.get( name );

			name = name.substring( name.indexOf(".") + 1 );
			// Normalize names of image buttons
			if(name.startsWith("Option.")) {
				// Image option buttons post ".x" and ".y" coordinates; the suffix is dropped so
				// "Option.Yes.x" becomes "Option.Yes".
				if(name.toLowerCase().endsWith(".y")) {
					name = name.substring(0,name.length()-2);
				} else if(name.toLowerCase().endsWith(".x")) {
					name = name.substring(0,name.length()-2);
				}
			}
			if (tracingTransaction != null && ! tracingTransaction.isFinal && ! name.startsWith("Field.")) {
				tracingTransaction.setAction(name);
				tracingTransaction.setDetailInfo("View_"+view.describe().replace(' ', '_'));
			}
			if( name.startsWith("Button") ) {
				// Skips the seven characters "Button=" and cuts at the next dot. For example
				// "Button=Save.x" gives "Save", which is passed to the view's controller.
				if(name.indexOf(".", 7) > -1)
					value = name.substring(7, name.indexOf(".", 7));
				else
					value = name.substring(7);
				view.getController().button(value);
				break;
			} else if ( name.startsWith("a_") ) {
				// Direct actions from makeButton or makeActionLink: "a_Print.x" becomes "Print".
				// Failures are logged and shown as an application error.
				String action = StringUtils.after( name, "a_" );

				if ( action.toLowerCase().endsWith(".y") )
					action = StringUtils.before( action, ".y" );
				if ( action.toLowerCase().endsWith(".x") )
					action = StringUtils.before( action, ".x" );

				try {
					application.performViewAction( view, action );
				} catch (Exception e) {
					application.log( e );
					view.showError( Loc.error( "APPLICATION_ERROR" ).append( "<br>", e.getMessage() ), e );
				}
				break;
			} else if ( name.startsWith( "Toolbar.Validate" ) ) {
				// Validate, Reload, RecalculateFigures and History break at once. The remaining
				// toolbar branches end at the shared break after the chain.
				validate();
				afterToolbarAction();
				break;

			} else if ( name.startsWith( "Toolbar.Reload" ) ) {
				reload();
				clearValidity();
				afterToolbarAction();
				break;

			} else if ( name.startsWith( "Toolbar.RecalculateFigures" ) ) {
				recalculateFigures( true );
				clearValidity();
				afterToolbarAction();
				break;

			} else if ( name.startsWith( "Toolbar.History" ) ) {
				history();
				afterToolbarAction();
				break;

			} else if ( name.startsWith( "Toolbar.New" ) ) {
				newDocument();
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.AdditionalInformation" ) ) {
				additionalInformation();
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.Save" ) ) {
				save();
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.Delete" ) ) {
				delete();
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.Navigator" ) ) {
				application.showNavigator(getView().getDocument());
				afterToolbarAction();


			} else if ( name.startsWith( "Toolbar.ToClipboard" ) ) {
				toClipboard();
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.Properties" ) ) {
				properties();
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.PerformAction" )
						|| name.startsWith( "Toolbar.ButtonAction" ) ) {
				performAction(name);
				afterToolbarAction();

			} else if ( name.startsWith( "Toolbar.PerformQuickSearch" ) ) {
				performQuickSearch();
				afterToolbarAction();
			} else if ( name.startsWith( "Toolbar.EditMode" ) ) {
				// The edit or view mode is switched, the toolbar follow-up runs, and the view is
				// redisplayed.
				view.setEditMode(true);
				afterToolbarAction();
				view.redisplay();
			} else if ( name.startsWith( "Toolbar.ViewMode" ) ) {
				view.setEditMode(false);
				afterToolbarAction();
				view.redisplay();
			} else if ( name.startsWith( "Toolbar.Flyer" ) ) {
				flyer();
			} else if ( name.startsWith( "Toolbar.Mail" ) ) {
				mailer();
			} else if ( name.startsWith( "Option.RecalculateFiguresYes" ) ) {
				recalculateFigures( false );
			} else if ( name.startsWith( "Option.RecalculateFiguresNo" ) ) {
				// nothing required
			} else if ( name.startsWith( "Value.Confirm_" ) ) {
				// Skips the 14 characters of "Value.Confirm_"; for example
				// "Value.Confirm_Amount.x" gives "Amount".
				String fieldname = name.substring(14);
				if ( fieldname.indexOf('.') != -1 ) {
					fieldname = fieldname.substring(0,fieldname.indexOf("."));
				}
				confirmValue( fieldname );
			} else if ( name.startsWith( "ViewDialogAction" ) ) {
				// Runs the dialog's own action. BsmException messages are localized, and other
				// failures are logged as well as shown.
				ViewDialog viewDialog = view.getDialog();
                if (viewDialog != null) {
                    try {
                        application.performViewAction(view, viewDialog.getAction());
                    } catch (BsmException e) {
						view.showError(Loc.error( "APPLICATION_ERROR" ).append( "<br>", e.getLocalizedMessage(application) ), e);
					} catch (Exception e) {
						application.log(e);
						view.showError(Loc.error( "APPLICATION_ERROR" ).append( "<br>", e.getMessage() ), e);
					}
				}
			} else if ( name.startsWith( "ViewDialogCallback." ) ) {
				// The text after "ViewDialogCallback.", without image coordinates, goes to the
				// dialog's callback.
				ViewDialog viewDialog = view.getDialog();
                if (viewDialog != null) {
					if (name.toLowerCase().endsWith(".y"))
						name = StringUtils.before( name, ".y" );
					if (name.toLowerCase().endsWith(".x"))
						name = StringUtils.before( name, ".x" );
					viewDialog.getCallback().callback( StringUtils.after( name, "ViewDialogCallback." ) );
                }
            } else if( name.equals("ViewDialog.ShowDetails") ) {
				ViewDialog viewDialog = view.getDialog();
				if( viewDialog != null ) {
					viewDialog.showDetails( application );
				}
			} else if ( name.startsWith( "Option" ) ) {

				// After stripping "Option.", ConfirmActionYes replays the stored confirmedAction
				// with force true. Any other name is run as a view action.
				name = name.substring( name.indexOf(".") + 1 );
				if ( name.equals("ConfirmActionYes") ) {
					performAction(confirmedAction, true);
				} else if ( name.equals("ConfirmActionNo") ) {
					// nothing required
				} else {
					try {
    					application.performViewAction(view, name);
    				} catch (BsmException e) {
						view.showError(Loc.error( "APPLICATION_ERROR" ).append( "<br>", e.getLocalizedMessage(application) ), e);
					} catch (Exception e) {
						application.log(e);
						view.showError(Loc.error( "APPLICATION_ERROR" ).append( "<br>", e.getMessage() ), e);
					}
				}

			} else if ( name.startsWith( "BUTTON.SelectTab" ) ) {
			    // The last dot segment is parsed as the tab number; for example
			    // "BUTTON.SelectTab.2" selects tab 2.
			    int tab = new Value( name.substring( name.lastIndexOf(".") + 1 ) ).intValue();
			    if (view instanceof LazyTabs) {
                    ((LazyTabs) view).select(tab);
                }
                view.getTabs().select( tab );

			    // After switching tabs, multi-selects close, the layout is rebuilt with a fresh
			    // cache, and any AfterTabChange action runs.
			    view.closeMultiSelects();
				redisplay( new RedisplayCache(), true );
				Value afterTabChange = view.getDocument().getProperty( "AfterTabChange" );
				if( afterTabChange != null ) {
				    try {
                        application.performViewAction( view, afterTabChange.stringValue() );
                    } catch( Exception e ) {
                        application.show( e );
                    }
                }
			} else {
				// not handled here, try the next parameter
				continue;
			}
			break;
		}
	}


	public void delete() {
		Migration.delete(view, archives);
	}

	public void properties() {
		application.show( new DocumentProperties( application, getView().getDocument(), false ).getView() );
	}

	public void mailer() {
		Migration.mail( application, view.getDocument() );
	}

	public void flyer() {
		Document document = view.getDocument();

		// Without a Flyer module nothing happens. Otherwise the folder adapter is cleared before
		// the folder view opens, and errors are shown on the view.
		Flyer flyer = (Flyer)application.getModule("Flyer");
		if ( flyer != null ) {
			try {
				folder.clear();
				application.show( flyer.getFolderView(document) );
			} catch ( BsmException ex )  {
				view.show( ex );
			}
		}
	}


	/**
	 * Handles pre-processing.
	 */
	public void preHandle( Request request ) {

		// Runs the document's BeforeRequest action before handling; failures are only logged.
		Document document = view.getDocument();
		if ( document != null ) {

			Value beforeRequest = document.getProperty( "BeforeRequest" );
			if( beforeRequest != null) {
				try {
					application.performViewAction( view, beforeRequest.stringValue() );
				} catch (Exception e) {
					application.log( e );
				}
			}

		}


	}



	/**
	 * Closes the view.
	 *
     * @throws ApplicationException
	 */
	protected void close() throws ApplicationException {
		view.exit();
	}


	/**
	 * Enables and disables fields within the application.
	 */
	protected void enableDisable() {

		// Walks the components of all tabs, not just the current one. Components without an editor
		// or a sub view tag in the maps are passed over.
		for( Map.Entry<Location, ViewComponent> entry:
					view.getAllComponents( false ).entrySet() ) {
			ViewComponent c = entry.getValue();
			Location location = entry.getKey();

			ComponentName componentName = new ComponentName( location.getTab(), c.getName() );
			ValueEditorTag editor = editors.get( componentName );

			if ( editor != null ) {
				// A field's enabled state follows the document, but inside an EditListDocumentView
				// a disabled list forces every field off.
				boolean enabled = view.getDocument().isEnabled( editor.index );

				/*
				 * An editlistview decides whether the list can be edited or not
				 */
				if ( view instanceof EditListDocumentView && ! ( (EditListDocumentView)view ).getListView().isEnabled() )
					enabled = false;

				editor.setEnabled( enabled );

			} else if ( c instanceof ParentComponent
						&& ((ParentComponent)c).getSubView() != null ) {

				View subView = ((ParentComponent)c).getSubView();

				/*
				 * EditListView has a linked document
				 */
				if ( subView instanceof EditListView ) {
					// An edit list is enabled exactly when its field in the parent document is
					// enabled.
					EditListView listView = (EditListView)subView;
					int index = listView.getIndex();
					Document parent = listView.getParent();

					boolean enabled = parent.isEnabled( index );

					listView.setEnabled( enabled );

				/*
				 * Other subviews enable and disable their own fields.
				 */
				} else {
					// Other sub views recurse into their own tags, found by tab and component
					// name.
					ViewTag subViewTag = getSubViewTag(componentName);
					if (subViewTag != null) {
						subViewTag.enableDisable();
					}
				}
			}

		}
	}




	/**
	 * Registers the interactive tags.
	 */
	protected void register() {

		// Registers this tag and then, recursively, every sub view tag in geometry order.
		application.addInteractiveTag( this );

		Iterator<ViewTag> i = getSubViews();
		while( i.hasNext() ) {
			ViewTag subViewTag = i.next();
			subViewTag.register();
		}
	}


	/**
	 * Validates the document.
	 */
	public void validate() {
		Document document = view.getDocument();

		// Validates and shows the result with add false, so a named log is used and removed when
		// the document is valid.
		document.validate();

		showValidity( document.getValidity(), false );
	}



	private void showValidity( DocumentValidity validity, boolean add ) {
		showValidity( validity, view.getDocument(), add );
	}


	/**
	 * When including the validity into a view, it makes sense to show the
	 * validation details only if an error exists (as log). In priniciple,
	 * there could be more than one log active, so it is wise just to add
	 * the log.
	 *
	 * When displaying the validity after an action has been performed, it is
	 * wise to let the user notice the result of the operation. We thus create
	 * a new log which is not named.
	 *
	 * @param add if true, add a new anonymous log. if false, create a named one
	 */
	public void showValidity( DocumentValidity validity, Document document, boolean add ) {
		view.setViewValidity( validity );

		// A log appears when the validity has entries or a non-blank comment in the application
		// language. More than five entries, for example six, add a close button.
		if ( validity != null && ( validity.size()  > 0 || ( validity.getComment( application.getLanguage() ) != null
																&& validity.getComment( application.getLanguage() ).trim().length() > 0 ) ) ) {

			/*
			 * We add the close button
			 */
			boolean showCloseButton = ( validity.size() > 5 );

		    MemoryLog log = validity.createLog( document );
		    if ( add ) {
		        // With add true the log's name is cleared before it is shown; both paths otherwise
		        // call showLog the same way.
		        log.setName(null);
				view.showLog(log, showCloseButton, true );
			} else {
                view.showLog(log, showCloseButton, true);
            }
		} else {
			// An empty validity removes the log only in named mode; anonymous mode leaves existing
			// logs alone.
			if ( ! add )
				view.removeLog();
		}
	}


	/**
	 * Performs actions after toolbar has performed some action.
	 */
	public void afterToolbarAction() {
		Migration.afterToolbarAction( view );
	}


	protected void afterReload() {
	 	/*
		 * Perform actions in properties
		 */
		Document document = view.getDocument();
		// Runs the document's AfterReload action; failures are logged and shown as an application
		// error.
		Value afterReload = document.getProperty( "AfterReload" );
		if( afterReload != null) {
			try {
				application.performViewAction( view, afterReload.stringValue() );
			} catch (Exception e) {
				application.log( e );
				view.showError(
					Loc.error( "APPLICATION_ERROR" ).append( "<br>", e ),
					e );
			}
		}
	}


    protected void beforeReload() {
        Document document = view.getDocument();
        // Runs the document's BeforeReload action with the same error handling as afterReload.
        Value beforeReload = document.getProperty( "BeforeReload" );
        if( beforeReload != null) {
            try {
                application.performViewAction( view, beforeReload.stringValue() );
            } catch (Exception e) {
                application.log( e );
                view.showError(
                    Loc.error( "APPLICATION_ERROR" ).append( "<br>", e ),
                    e );
            }
        }
    }

	/**
	 * Reloads.
	 */
	public void reload() {

	    // Runs the before hook, reloads a document that has a datastore, recalculates figures and
	    // rebuilds the layout with user input reset. It then reloads sub views and finally runs
	    // the after hook.
	    beforeReload();

		Document document = view.getDocument();
		if ( document != null && document.getDatastore() != null ) {
		/*
		* already persistent
		*/
			try {
				document.reload();
				document.recalculateFigures( new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY), true, false );
				// This redisplay rebuilds the sub view maps, so the loop below reloads the new sub
				// view tags.
				redisplay( new RedisplayCache(), false, true );
			} catch (DataNotFoundException e) {
			    // A missing document or datastore failure is shown to the user; other exceptions
			    // are only logged.
			    view.showError( Loc.error("Document not found in datastore").append( e.getMessage() ) );

			} catch (DatastoreException e) {
				application.log( e );
			    view.showError( Loc.error("UnableToLoadDocument") );

			} catch (Exception e) {
				application.log( e );
			}
		}


		/*
		 * Reload all subviews
		 */
		Iterator<ViewTag> i = getSubViews();
		while( i.hasNext() ) {
			ViewTag viewTag = i.next();
			viewTag.reload();
		}

		afterReload();
	}



	/**
	 * Recalculates figures.
	 */
	public void recalculateFigures( boolean recalculateAll ) {
		Document document = view.getDocument();
		if( document != null ) {
			// Recalculates all or only stale figures, then rebuilds the layout with a fresh cache.
			Migration.recalculateFigures( application, document, recalculateAll );
			redisplay();
		}
	}


	/**
	 * Opens a history view for a document.
	 */
	public void history() {
		Migration.showHistory( view, application );
	}



	/**
	 * Creates a new, usually non persistent document, for the same doctype.
	 */
	public void newDocument() {
		Migration.createDuplicate(view, application);
	}

	/**
	 * Opens a View for additional information, if any.
	 */
	public void additionalInformation(){
		Migration.showAdditionalInformation(application, view);
	}



	/**
	 * Adapter that exposes this tag's state to Migration.saveView. As an inner class it reads the
	 * outer tag's editors and sub view iterator directly. needSave and willSaveNow cast the view,
	 * so they apply only when isEditListDocumentView is true.
	 */
	class SaveView implements com.cyteto.v20.gui.gui5.migration.SaveView {
	
		private ViewTag viewTag;
		private View view;
	
		public SaveView( ViewTag viewTag ) {
			this.viewTag = viewTag;
			this.view = viewTag.getView();
		}
	
		@Override
		public boolean isEditListDocumentView() {
			return view instanceof EditListDocumentView;
		}
	
		@Override
		public boolean needSave() {
			return ( (EditListDocumentView)view ).needSave();
		}
	
		@Override
		public void willSaveNow() {
			( (EditListDocumentView)view ).willSaveNow();
		}
	
		@Override
		public boolean isSubView() {
			return viewTag.isSubView;
		}
	
		@Override
		public void notifyEditorsOnBeforeSave() {
			// Notify all editors prior to saving the document
			for( ValueEditorTag editorTag: editors.values() ) {
				editorTag.beforeSave();
			}
		}
	
		@Override
		public Application getApplication() {
			return application;
		}
	
		@Override
		public void redisplayEditListViews() {
			/**
			 * Updates all the EditListViews associated
			 * with this ViewTag.
			 */
			Iterator<ViewTag> i = getSubViews();
			while( i.hasNext() ) {
				ViewTag viewTag = i.next();
				// Only sub views that are EditListViews are refreshed, first via redisplaying with
				// all flags false and then redisplay.
				if ( viewTag.getView() instanceof EditListView ) {
					EditListView listView = (EditListView) viewTag.getView();
					listView.redisplaying( false, false, false );
					listView.redisplay();
				}
			}
		}
	
		@Override
		public void showValidity( DocumentValidity validity, boolean add ) {
			viewTag.showValidity( validity, add );
		}
	
		@Override
		public boolean reuseParentTable() {
			return viewTag.reuseParentTable;
		}
	
		@Override
		public ViewTag getParentViewTag() {
			return viewTag.parentViewTag;
		}
	
		@Override
		public void saveSubViews() {
			Iterator<ViewTag> i = getSubViews();
			while( i.hasNext() ) {
				ViewTag viewTag = i.next();
				viewTag.save();
			}
		}
	
		@Override
		public void saveEditors() {
			for( ValueEditorTag editorTag: editors.values() ) {
				editorTag.save();
			}
		}
	
		@Override
		public Document getDocument() {
			return viewTag.getView().getDocument();
		}
	
		@Override
		public boolean isEditListView() {
			return view instanceof EditListView;
		}
	
		@Override
		public void saveInvisibleDocuments( UserTransaction transaction )
				throws IllegalStateException, SystemException {
			
			Document document = viewTag.getView().getDocument();
	
			// Requires the view to be an EditListView, as isEditListView reports.
			EditListView editListView = (EditListView)view;
			
			// We save the invisible list documents
			for ( Document invisibleListDocument: editListView.getInvisibleDocuments() ) {
				// Only invisible list documents that need saving are saved. An unsuccessful save
				// or a datastore or application exception marks the transaction rollback-only.
				if ( invisibleListDocument.getChangeState().needSave() ) {
					try {
						boolean saved = invisibleListDocument.save( false );
						DocumentValidity validity = invisibleListDocument.getValidity();
						if ( validity != null ) {
							viewTag.showValidity( validity, invisibleListDocument, true );
						}
						if ( ! saved )
							transaction.setRollbackOnly();
					} catch (DatastoreException ex) {
						transaction.setRollbackOnly();
						application.log( ex );
						view.showError( application.getCaption("Error", "Error saving the document" ) + " " + document.getCaption(false) + ": " + ex.getLocalizedMessage(application) );
					} catch (ApplicationException ex) {
						transaction.setRollbackOnly();
						application.log( ex );
						view.showError( application.getCaption("Error", "Error saving the document" ) + " " + document.getCaption(false) + ": " + ex.getLocalizedMessage(application) );
					}
				}
			}
		}
	
		@Override
		public void fireCallback( boolean update ) {
			// true fires AFTER_UPDATE and false fires AFTER_INSERT.
			view.fireCallback( update? ViewCallbackType.AFTER_UPDATE: ViewCallbackType.AFTER_INSERT );
		}
	
		@Override
		public void registerView() {
			/*
			 * If we have just saved the document for the first time,
			 * we register the view with the ViewManager.
			 */
			application.getViewManager().registerViewForDocument(
				view,
				new DocumentLink( getDocument() ) );
		}
	
		@Override
		public void showMessage( String message) {
			viewTag.getView().showMessage(message);
		}
	
		@Override
		public void showError(LocalizeableObject message ) {
			viewTag.getView().showError(message);
		}
	
		@Override
		public void showError(LocalizeableObject message, Exception ex ) {
			viewTag.getView().showError(message, ex);
		}
	
		@Override
		public void updateOpenViews() {
			/*
			 * Update all other views, just in case.
			 */
			for( View openView: application.getViews() ) {
				// Redisplays every other open view that has a datastore and contains this
				// document.
				if( openView.getDocument().getDatastore() != null &&
					! openView.equals( viewTag.getView() ) &&
					openView.containsDocument( getDocument().createDocumentLink() ) )
					openView.redisplay( true );
			}
		}
	}


	/**
	 * Saves the document.
	 */
	public boolean save() {
		// Saving is done through Migration.saveView with a fresh adapter over this tag.
		SaveView saveView = new SaveView( this );
		return Migration.saveView( saveView, true );
	}


	/**
	 * Adds the document to the clipboard
	 */
	public void toClipboard() {
		application.getPersonalClipboard().addAndSave( view.getDocument() );
	}


	/**
	 * Performs actions.
	 */
	public void performAction( String name ) {
		performAction( name, false );
	}


	/**
	 * Performs actions.
     * 
	 * @param actionName the name of the action
	 * @param force true if confirmation has already been done
	 */
	public void performAction( String actionName, boolean force ) {
		// A returned name means the action needs confirmation. It is stored so that
		// Option.ConfirmActionYes can replay it with force true.
		String toBeConfirmedAction = Migration.performAction( actionName, force, view, application );
		if ( toBeConfirmedAction != null ) {
			confirmedAction = toBeConfirmedAction;
		}
	}


	/**
	 * Action performed.
	 */
    public void actionPerformed( ActionEvent actionEvent )
		throws Exception {
		// Only prints the action command to standard output.
		System.out.println( "actionEvent=" + actionEvent.getActionCommand() );
    }




	/**
	 * Performs quick search. This "quick search" action is defined in the
	 * properties of the document of the view.
	 */
	protected void performQuickSearch() {
		try {
			// A missing QuickSearch property fails inside the try block and is logged like any
			// action failure.
			application.performViewAction( view, view.getDocument().getProperty( "QuickSearch" ).stringValue() );
		} catch (Exception e) {
			application.log( e );
		}
	}

	/**
	 * Confirms a value to be within a valid domain.
     *
	 * @param fieldname name of the field to be confirmed
	 */
	protected void confirmValue( String fieldname ) {
		Migration.confirmValue( view, view.getDocument(), fieldname );
	}

	/**
	 * Returns the validity of the view.
	 */
	public DocumentValidity getValidity() {
		return view.getViewValidity();
	}

	/**
	 * Returns a button.
	 */
	public String makeButton( String id, String action ) {
		// For example, id "7" and action "Print" give "Id_7.a_Print", which postHandle's "a_"
		// branch recognises.
		return ( "Id_" + id + "." + DIRECT_ACTION + "_" + action );
	}

	/**
	 * Returns an action link.
	 */
	public String makeActionLink( String id, String action ) {
		// Builds "?Id_<id>.a_<action>=1" on the servlet URL and passes it through the
		// application's URL rewriting.
		return application.rewrite( application.getServletURL() + "?Id_" + id + "." + DIRECT_ACTION + "_" + action + "=1" );
	}

	/**
	 * Returns a field.
	 *
	 * @param id id
	 * @param fieldname name of the field
	 */
	public String makeField( String id, String fieldname ) {
		// For example "Id_7.b.Comment", which updateFields writes into the document as a string.
		return ( "Id_" + id + "." + DIRECT_FIELD + "." + fieldname );
	}

	/**
	 * Returns a checkbox.
	 *
	 * @param id id
	 * @param fieldname name of the field
	 */
	public String makeCheckBox( String id, String fieldname ) {
		// For example "Id_7.c.Done", which updateFields sets to true when posted.
		return ( "Id_" + id + "." + DIRECT_CHECKBOX + "." + fieldname );
	}


	/**
	 * Prints with a specific precision
	 */
	public String printPrecision( double number, int precision ) {
		return StringUtils.printPrecision( number, precision );
	}



	/**
	 * Clears subviews.
	 */
	private void clearSubViewTags() {
		// Both maps are cleared together so they always hold the same tags.
		subViewTags.clear();
		subViewTagsOrdered.clear();
	}

	/**
	 * Adds subview.
	 */
	private void addSubViewTag( ViewComponent c, String tab, ViewTag subViewTag ) {
		subViewTags.put( new ComponentName( tab, c.getName() ), subViewTag );
		// The current map size acts as a tiebreaker, so equal geometries keep insertion order
		// instead of overwriting.
		subViewTagsOrdered.put(
			new SimpleCompoundComparable( c.getGeometry(), new Integer( subViewTagsOrdered.size() ) ),
			subViewTag );
	}

	/**
	 * Gets a subview with a specific component name.
	 */
	private ViewTag getSubViewTag( ComponentName componentName ) {
		return subViewTags.get( componentName );
	}

	/**
	 * Returns an iterator for all subviews.
	 */
	private Iterator<ViewTag> getSubViews() {
		// Iterates in geometry order, then insertion order.
		return subViewTagsOrdered.values().iterator();
	}


	/**
	 * Ensamble all the names to compound keys.
	 */
	private class ComponentName extends SimpleCompoundKey {

		/**
		 * Creates a new ComponentName. This is the name of the
		 * tab and the component.
		 */
		private ComponentName( String tab, String name ) {
			// A null tab is stored as "0", so keys from parameters without a tab match the editors
			// on tab "0".
			super( tab == null ? "0": tab, name );
		}
		
	}


	public String toString() {
		return "" + view;
	}


	@Override
    public void clearValidity() {
		view.setViewValidity( null );
	}


	public String getHiddenViewField() {
        // Name of a hidden field scoped to this tag's id.
        return "Id_" + getId() + ".val." + "BsmHiddenViewField";
	}


	public SelectedAction getSelectedBackReferenceAction() {
        // Created on first request and kept afterwards.
        if( selectedBackReferenceAction == null )
            selectedBackReferenceAction = new SimpleSelectedAction();
        return selectedBackReferenceAction;
    }


    public SelectedAction getSelectedAction() {
        // Created on first request and kept afterwards.
        if( selectedAction == null )
            selectedAction = new SimpleSelectedAction();
        return selectedAction;
    }


	public void performVelocityTemplate( String actionName ) {
		Migration.performVelocityTemplate(actionName, view, application);
	}


	public MoneyField getMoneyField( View view, String tab, String fieldName ) {
		// Money fields are shared across the whole tag tree and keyed by view id, tab and field
		// name.
		return moneyFields.get( new MoneyFieldKey( view, tab, fieldName ) );
	}


	public void setMoneyField( View view, String tab, String fieldName, MoneyField moneyField ) {
		moneyFields.put( new MoneyFieldKey( view, tab, fieldName ), moneyField );
	}


	class MoneyFieldKey extends SimpleCompoundKey {

		public MoneyFieldKey( View view, String tab, String fieldName ) {
			// The view id keeps equal field names in different views apart, and a null tab becomes
			// "0".
			super( view.getId(), tab == null ? "0": tab, fieldName );
		}
		
	}


	/**
	 * The same as creating it via a constructor.
	 *
	 * @param view the view
	 * @param hideMultiSelect whether to hide the multi select pane
	 * @return the created viewtag
	 */
	public static ViewTag createView( ServletApplication application, View view, boolean hideMultiSelect ) {
		// Looks up the collaborators from the application and builds a top-level, non-sub-view tag
		// with no redisplay cache.
		VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );
		ReportManager reportManager = application.getComponentOfType( ReportManager.class );
		ArchiveManagerContainer archives = application.getComponentOfType( ArchiveManagerContainer.class );
		TemplateManager templateManager = application.getComponentOfType( TemplateManager.class );
        return new ViewTag( application, view, false,
			null, visualConfig, reportManager, archives, templateManager, hideMultiSelect );
	}


	public TemplateManager getTemplateManager() {
		return templateManager;
	}
	
	public StateFlowManager getStateFlowManager() {
		// Looked up from the application on first use and cached.
		if ( stateFlowManager == null )
			stateFlowManager = application.getComponentOfType( StateFlowManager.class );
		return stateFlowManager;
	}


	public Table getTable() {
		// For a tag sharing its parent's tables this returns the parent's master table.
		return definedTables.get( "0" );
	}


	public void checkboxDisplayed( String name ) {
		// Records a rendered checkbox so updateFields may later treat its absence as unchecked.
		displayedCheckboxes.add( name );
	}
	
	private boolean fit = true;
	
	public boolean getFit() {
		return fit;
	}
	
	public void setFit( boolean fit ) {
		this.fit = fit;
	}


	public void redisplay() {
		// Full rebuild with a fresh cache, validated edit lists and user input kept.
		redisplay( new RedisplayCache(), true, false );
	}


	public void redisplay( RedisplayCache cache, boolean validateEditLists ) {
		redisplay( cache, validateEditLists, false );
	}


	public void renderTab( GuiRuntime guiRuntime, int tabIndex )
    		throws GuiRuntimeException {
    	
    	Table tabTable = null;
    	// Assumes every master-table cell holds a Table first. Renders only the one whose region
    	// matches the tab's table name, and renders nothing when none matches.
    	for( Tablecell cell: getTable().getCells() ) {
    		tabTable = (Table) cell.getElement( 0 );
    		if( J.equal( tabTable.getRegion(), BorderView.tabTableName(tabIndex) ) ) {
       			tabTable.render( guiRuntime );
    			break;
    		}
    	}
    }


	public void registerMessageBubbles() {
		ViewDialog dialog = view.getDialog();
        // Adds a bubble only for a gui4 dialog without an action that needs Ajax and has not yet
        // been marked shown by show.
        if (dialog != null && !dialog.getHasBeenShown() && application.gui4() && J.isEmpty(dialog.getAction())
                && dialog.getDisplayDuration().needsAjax())
        	application.addBubble(dialog.createMessage());
	}

    public boolean isSubView() {
        return isSubView;
    }


}
