/*
 * Builds the component tree of a document view from a Layout, and optionally a matching Gui5 JSON
 * description. install reads document properties into view settings, may create Tabs, and then for
 * each tab adds a toolbar, a tab strip and one grid of field rows. The grid is built either by
 * installClassic, as a caption/field grid, or by installWithTables, as one collapsible table per
 * fieldset that also fills the JSON. Both builders filter fields through getVisibleFields and
 * place each field through shared configuration code. The static autoFocusField is shared state:
 * each builder resets it before its rows and focuses it once all rows are placed.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.bsm.api.action.CommandType;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.gui.Colors;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.Views;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.FieldSet;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Row;
import com.cyteto.v20.gui.gui5.protocol.Tab;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.EmptyComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.FocusableComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.TabsComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unqualified constants used below, such as darkRed, TOOLBAR and TABS, are inherited from the
 * implemented interfaces.
 */
public class ViewFactory implements Colors, Views {

	/**
	 * Reset to null at the start of each grid pass. It then holds the first enabled field placed
	 * while the document's AutoFocus property is true. It gets focus at the end of the pass only
	 * if no enabled field has a true Focus property.
	 */
	private static FocusableComponent autoFocusField;


	/**
	 * Sets up the view, then lays out every tab in index order by appending components below a
	 * shared row counter. When createJson is true, each tab also gets a JSON Tab, and
	 * installWithTables is used whatever the layout type.
	 */
	public static void install( Layout layout, Document document, View view,
			boolean createJson ) {

		Gui5Ref ref = view.getRef();
		// Under gui5 the JSON structures are looked up by the view's ref, so a missing ref is
		// replaced by a UidRef. The problem is logged at fatal level, but building continues.
		if ( ref == null && view.getApplication().gui5() ) {
			ref = new UidRef();
			view.setRef( ref );
			BsmLogger.logger.fatal( "No ref for view, using default UID ("
				+ view.getClass() + ")" );
		}

		view.setType( "document" );

		Gui5ViewJson json = null;
		if ( createJson ) {
			json = view.getGui5Json( true );
		}

		// The structure check runs only for templated documents stored in an XMLDatastore.
		if (
			document.getTemplate() != null
				&& document.getDatastore() != null
				&& document.getDatastore() instanceof XMLDatastore ) {
			document.checkStructure( true, true );
		}

		DocumentTemplate template = document.getTemplate();

		// Later steps call hasValue, getType and getProperty on the template, so a document
		// without one gets a template derived from the document itself.
		if ( template == null ) {
			template = new DocumentBasedTemplate( document, null, false );
		}

		// Only an explicit false Gui4 property changes anything. It drops the view to
		// GuiLevel.THREE and turns off new-tab support, which newTabs below reads through
		// getSupportNewTabs.
		Value gui4Property = document.getProperty( "Gui4" );
		if (
				J.notNull( gui4Property )
				&& ! gui4Property.booleanValue()
			) {
			view.setGuiLevel( GuiLevel.THREE );
			view.setSupportNewTabs( false );
		}

		Value showInTimelineProperty = document.getProperty( "ShowInTimeline" );
		if (
				J.notNull( showInTimelineProperty )
			) {
			view.setShowInTimeline( showInTimelineProperty.booleanValue() );
		}

		// The comparison is exact and case-sensitive. Values other than MultiColumn and
		// SingleColumn leave the layout's own type unchanged.
		Value typeProperty = document.getProperty( "LayoutType" );
		if ( J.notNull( typeProperty ) ) {
			if ( typeProperty.stringValue().equals( "MultiColumn" ) ) {
				layout.setType( LayoutType.MultiColumn );
			} else if ( typeProperty.stringValue().equals( "SingleColumn" ) ) {
				layout.setType( LayoutType.SingleColumn );
			}
		}

		// alternate stays false for the whole call, so getColor paints rows with the theme colors
		// and not with alternating white and shaded backgrounds.
		boolean alternate = false;
		Application application = view.getApplication();

		VisualConfig visual = VisualConfig.getInstance( application );

		// With newTabs, each tab's grid becomes a region of a border view instead of sitting under
		// a TabsComponent, and rowMain keeps counting across tabs.
		boolean newTabs =
			application.gui4() && view.getSupportNewTabs();

		Value warnUnsavedData = document.getProperty( "WarnUnsavedData" );
		// A missing WarnUnsavedData property means the user is warned.
		view.setWarnUnsavedData( warnUnsavedData == null
			? true : warnUnsavedData.booleanValue() );

		Tabs tabs = null;
		// Tabs are built when the layout asks for them or under gui5. createTabs can still return
		// null, and the loop below then runs once without tabs.
		if ( layout.getHasTabs() || application.gui5() ) {
			tabs = createTabs( view, document, template, layout );
			view.setTabsObject( tabs );
		}

		boolean withToolbar = layout.getShowStandardToolbar();
		// Required-field highlighting comes from an application property that defaults to false.
		// Bold comes from the JVM system property RequiredFieldsBold, read with a default of "0",
		// and it only matters when highlighting is on.
		boolean showRequiredFields =
			application.getSystemProperty( "ShowRequiredFields", Value.create( false ) )
				.booleanValue();
		boolean showRequiredFieldsBold =
			Value.toBoolean( System.getProperty( "RequiredFieldsBold", "0" ) );

		view.setName( document.getType() );
		view.setCaption( document.getDisplayName() );
		view.setLayoutId( layout.getId() );
		view.findActionListener();

		Color theme = visual.getThemeDefault();
		Color dark = visual.getThemeDark();

		Color tabsColor = visual.getTabsBackgroundColor();
		// The tab strip falls back to the default theme color when no dedicated color is
		// configured.
		if ( tabsColor == null ) {
			tabsColor = theme;
		}

		if ( view.getOpaque() ) {
			view.setBackgroundColor( Color.white );
		}

		// Without tabs there is a single pass, and the builders then read the rows of the tab
		// named "All".
		int tabCount = (tabs == null ? 1 : tabs.getTabCount());
		int startrow = layout.getYOffset();
		// rowMain is a mutable Value so that the builder methods can advance the same counter that
		// install uses.
		Value rowMain = new Value( startrow );
		for ( int t = 0; t < tabCount; t++ ) {


			if ( tabs != null ) {
				// Each tab is selected and laid out, except under newTabs with more than one tab,
				// where the tab named All is skipped. For example, newTabs with tabs [General,
				// All] lays out only index 0.
				if (
					! newTabs
					|| tabs.size() <= 1 || !tabs.getTab( t ).getName().equals( "All" )
				) {
					tabs.select( t );
				} else {
					continue;
				}
			}

			Tab tabJson = null;
			// One JSON Tab per layout tab, captioned with the localized tab name and registered
			// under the view's ref.
			if ( json != null && tabs != null ) {
				String tabName = tabs.getTab(t).getName();
				tabJson = new Tab( Loc.name( tabName ).toString( application ) );
				json.getStructures().getView( ref, true ).addTab( tabName, tabJson );
			}

			// Without newTabs, every tab starts again at startrow. With newTabs, rows accumulate:
			// toolbar at startrow, tab 0's grid at startrow+1, tab 1's grid at startrow+2.
			if ( ! newTabs ) {
				rowMain = new Value(startrow);
			}

			if ( newTabs ) {
				// Under newTabs the toolbar is added only once, in a NorthTable placed in the
				// NORTH region that spans the 3 columns.
				if ( t == 0 && withToolbar ) {
					TableComponent northTable =
						view.addTable(
							"NorthTable",
							new Geometry( 3, 1, 0, rowMain.intValue() )
						);
					northTable.setRegion( View.Region.NORTH );
					northTable.setWidth( "100%" );
					ToolbarComponent toolbar = (ToolbarComponent) view.add(
						TOOLBAR, new Geometry(), northTable );
					toolbar.setBackgroundColor( dark );
					toolbar.setOpaque( true );
					rowMain.setValue( rowMain.intValue() + 1 );
				}
			} else {
				// In the classic arrangement the toolbar is added again on every tab pass, as the
				// first row of that tab.
				if ( withToolbar ) {
					ToolbarComponent toolbar = (ToolbarComponent) view.add(
						TOOLBAR,
						new Geometry( 3, 1, 0, rowMain.intValue() ),
						(String) null
					);
					toolbar.setBackgroundColor( dark );
					toolbar.setOpaque( true );
					rowMain.setValue( rowMain.intValue() + 1 );
				}
			}

			// The tab strip takes the row below the toolbar and also spans the full 3 columns.
			if ( ! newTabs && tabs != null ) {
				TabsComponent tabsComponent = (TabsComponent) view.add(
					TABS,
					new Geometry( 3, 1, 0, rowMain.intValue() ),
					(String) null
				);
				tabsComponent.setBackgroundColor(tabsColor);
				tabsComponent.setOpaque(true);
				rowMain.setValue(rowMain.intValue() + 1);
			}

			// The per-tab grid name is used as the table name and, under newTabs, as its region
			// name.
			String regionGridName = BorderView.tabTableName(t);
			// The JSON path needs installWithTables because only that builder fills fieldsets and
			// rows.
			if (
					layout.getType() == LayoutType.MultiColumn
					|| tabJson != null
				) {
				installWithTables(layout, document, view, template, visual,
					tabs, newTabs, withToolbar, application, showRequiredFields,
					showRequiredFieldsBold, alternate, regionGridName, rowMain, theme, dark,
					tabJson, json, ref
				);
			} else {
				installClassic(layout, document, view, template, visual,
					tabs, newTabs, withToolbar, application, showRequiredFields,
					showRequiredFieldsBold, alternate, regionGridName, rowMain, theme, dark
				);
			}
		}

		// The loop leaves the last laid-out tab selected, so the selection is reset to the
		// layout's initial tab name, or to index 0 when none is configured.
		if ( tabs != null ) {
			String initialTab = layout.getInitialTab();
			if ( initialTab != null ) {
				tabs.select( initialTab );
			} else {
				tabs.select( 0 );
			}
		}

		view.setNewDocumentView( layout.isNewDocumentLayout() );

	}



	/**
	 * Fills New, Open and Find actions from the field's template properties only where the list
	 * config has none of its own. DeleteDocuments and SortableColumns override the config whenever
	 * present. A null config leaves nothing to change.
	 */
	private static void overrideListConfigFromTemplate(
		com.cyteto.v20.gui.cgi.list.ListConfig listConfig,
		Document document,
		String fieldName
	) {
		if ( listConfig == null ) {
			return;
		}

		DocumentField field = document.getField( fieldName );

		if ( J.isEmpty( listConfig.getNewAction() ) ) {
			Value property = field.getProperty( "NewAction" );
			if ( J.notNull( property ) ) {
				listConfig.setNewAction( property.stringValue() );
			}
		}

		if ( J.isEmpty( listConfig.getOpenAction() ) ) {
			Value property = field.getProperty( "OpenAction" );
			if ( J.notNull( property ) ) {
				listConfig.setOpenAction( property.stringValue() );
			}
		}

		if ( J.isEmpty( listConfig.getFindAction() ) ) {
			Value property = field.getProperty( "FindAction" );
			if ( J.notNull( property ) ) {
				listConfig.setFindAction( property.stringValue() );
			}
		}

		Value property = field.getProperty( "DeleteDocuments" );
		if ( J.notNull( property ) ) {
			listConfig.setDeleteDocuments( property.booleanValue() );
		}

		property = field.getProperty( "SortableColumns" );
		if ( J.notNull( property ) ) {
			listConfig.setSortableColumns( property.booleanValue() );
		}

	}



	/**
	 * A field counts as visible unless it has both a Figure property and a FigureAvailability of
	 * NONE or REPORT. An availability name that FigureAvailability cannot resolve also leaves the
	 * field visible.
	 */
	private static boolean figureVisible( Document document, String fieldName ) {

		Value figureName =
			document.getProperty( fieldName, "Figure" );

		if ( figureName == null || figureName.isNull() ) {
			return true;
		}

		Value figureAvailabilityName = document.getProperty(
			fieldName, "FigureAvailability" );

		if ( figureAvailabilityName == null || figureAvailabilityName.isNull() ) {
			return true;
		}

		try {

			FigureAvailability figureAvailability =
					FigureAvailability.forName(
							figureAvailabilityName.stringValue() );

			// TODO create ReportAvailability and separate in separated places
			if ( figureAvailability == FigureAvailability.NONE
					|| figureAvailability == FigureAvailability.REPORT ) {
				return false;
			} else {
				return true;
			}

		} catch ( ClassNotFoundException e ) {
			return true;
		}


	}


	/**
	 * Places a row caption in the caption column, or across allColumns when fullwidth. If actions
	 * remain, the caption and a ButtonsTable_<fieldName> of action buttons are wrapped together in
	 * a LabelTable_<fieldName> sub-table. When rowJson is given, the same caption and its actions
	 * are recorded in the JSON row.
	 */
	private static void createLabel( View view, String fieldName, int row,
			LocalizedString caption, boolean fullwidth, int allColumns,
			int captionColumns, int shade, Color shaded1, boolean alternate,
			boolean requiredField, boolean bold,
			List<SimpleAction> actions, TableComponent grid,
			VisualConfig visualConfig, Row rowJson,
			Application application ) {

		Geometry geometry = new Geometry( fullwidth
			? allColumns : captionColumns, 1, 0, row );

		TableComponent table = grid;

		// Only rows with actions get the extra sub-table, and the label then sits in its own cell
		// inside that sub-table rather than in the grid.
		if ( actions.size() > 0 ) {
			table = view.addTable( "LabelTable_" + fieldName, geometry, grid );
			getColor( table, shade, shaded1, alternate, !fullwidth, visualConfig );
			geometry = new Geometry( fullwidth ? allColumns : 1, 2, 0, 0 );
		}

		ViewComponent c = view.addLabel( geometry, caption, table );

		((LocalizeableComponent)c).setAutoTranslate(false);

		getColor( c, shade, shaded1, alternate, !fullwidth, visualConfig );
		// Required rows are marked by a dark red caption. The bold flag reaches only the JSON
		// label.
		if ( requiredField ) {
			c.setForegroundColor( darkRed );
		}

		if ( rowJson != null ) {
			rowJson.addLabel(
				caption.toString(application), requiredField, bold, actions,
				view.getRef(), fieldName );
		}

		if ( actions.size() > 0 ) {

			// For a full-width caption the buttons go two cells to the right of the label.
			// Otherwise they go on a new line below it.
			if ( fullwidth ) {
				geometry = geometry.next().next();
			} else {
				geometry = geometry.newLine();
			}

			String buttonsTable = "ButtonsTable_" + fieldName;

			c = view.addTable( buttonsTable, geometry, table );

			((TableComponent)c).setComponentSpacing( 2 );

			getColor( c, shade, shaded1, alternate, !fullwidth, visualConfig );

			Geometry buttonGeometry = new Geometry( 1, 1, 0, 0 );

			// Buttons are laid out left to right in one row. A velocitylink command is rendered as
			// a velocity component. Any other command becomes a button whose icon is the action's
			// icon name plus a fixed suffix, or a default perform icon when the action has none.
			for (SimpleAction action : actions) {
				String icon =
					action.getIcon() == null
						? "perform_b1_lightgray_22.gif"
						: action.getIcon() + "_b1_lightgray_22.gif";
				String commandLine = action.getActionCommand();
				ActionCommand command = ActionCommand.parse(commandLine);
				if (command.getType() == CommandType.velocitylink) {
					c = view.addVelocity(buttonGeometry, null, command.getCommand(), buttonsTable);
				} else {
					c = view.addButton(
						buttonGeometry, null, icon,
						action.getCaption().toString( view.getApplication() ),
						commandLine, buttonsTable
					);
				}
				getColor(c, shade, shaded1, alternate, !fullwidth, visualConfig);
				buttonGeometry = buttonGeometry.next();
			}
		}
	}


	/**
	 * Sets, rather than returns, a background color. In alternate mode, even indexes get white and
	 * odd indexes get the given color, so index 3 gets color. Otherwise caption-column cells get
	 * the dark theme color and all others the default theme color.
	 */
	private static void getColor( ViewComponent c, int index, Color color,
			boolean alternate, boolean captionColumn, VisualConfig visualConfig ) {
		if ( alternate ) {
			if ( index % 2 == 0 ) {
				c.setBackgroundColor( Color.white );
			} else {
				c.setBackgroundColor( color );
			}
		} else {
			if ( captionColumn ) {
				c.setBackgroundColor( visualConfig.getThemeDark() );
			} else {
				c.setBackgroundColor( visualConfig.getThemeDefault() );
			}
		}
	}


	/**
	 * Chooses a tab order by precedence. The layout's own order comes first. A document Tabs
	 * property replaces it only when the template defines no Tabs. View-defined tabs replace both.
	 * Under gui5 with nothing set, an order with the All tab on the right is used. When an order
	 * is found, it is stored on the layout before Tabs is built from it. With no order the result
	 * is null.
	 */
	public static Tabs createTabs(
		View view, Document document, DocumentTemplate template, Layout layout) {
		Tabs tabs = null;

		// Get default settings from Layout
		TabOrder tabOrder = layout.getTabOrder();

		// TODO remove AllTab support completely
		// Support legacy "AllTab" property:
		AllTab allTab =
			AllTab.parse( document.getProperty( "AllTab" ) );

		Value documentTabs = document == null ? null : document.getProperty( "Tabs" );
		Value templateTabs = template == null ? null : template.getProperty( "Tabs" );
		if ( J.notNull( documentTabs ) && J.isNull( templateTabs ) ) {
			TabOrder documentTabOrder =
				TabOrder.fromTabsProperty( documentTabs, allTab );
			if ( documentTabOrder != null ) {
				tabOrder = documentTabOrder;
			}
		}

		if ( view != null ) {
			Value viewTabs = view.getViewDefinedTabs();
			if ( J.notNull( viewTabs ) ) {
				TabOrder viewTabOrder =
					TabOrder.fromTabsProperty( viewTabs, allTab );
				if ( viewTabOrder != null ) {
					tabOrder = viewTabOrder;
				}
			}
		}

		// TODO remove this hack in favor of layout templates
		Application application = view.getApplication();
		if ( J.isNull( tabOrder ) && application.gui5() ) {
			tabOrder = new TabOrder( AllTab.RIGHT );
		}

		if ( J.notNull( tabOrder ) ) {
			layout.setTabOrder( tabOrder );
			tabs = new Tabs( application, view.getDocument(),
				FieldCredentials.getInstance( application ),
				layout, view, VisualConfig.getInstance( application ) );
		}

		return tabs;
	}



	/**
	 * Lays out the selected tab as one grid of three columns: caption, data and one extra. A
	 * single-field row puts the field in column 1, or under the caption across all three columns
	 * when full width. A multi-field row puts a sub-table in column 1. Fieldset headings and
	 * separators span the whole grid.
	 */
	private static void installClassic( Layout layout, Document document,
			View view, DocumentTemplate template,
			VisualConfig visual, Tabs tabs, boolean newTabs, boolean withToolbar,
			Application application,
			boolean showRequiredFields,
			boolean showRequiredFieldsBold,
			boolean alternate, String regionGridName, Value rowMain,
			Color theme, Color dark ) {

		int captionColumns = 1;
		int dataColumns = 1;
		int allColumns = captionColumns + 1 + dataColumns;

		TableComponent grid =
			view.addTable( regionGridName,
				new Geometry( allColumns, 1, 0, rowMain.intValue() ) );

		if ( newTabs ) {
			grid.setRegion( regionGridName );
		}

		// The grid background uses the separator color, and cells are spaced one unit apart.
		grid.setBackgroundColor( visual.getSeparatorLinesColor() );
		grid.setComponentSpacing( 1 );
		grid.setComponentPadding( layout.getSpacing() );

		// The whole grid occupies a single row of the view, so rowMain advances by one however
		// many field rows follow.
		rowMain.setValue( rowMain.intValue() + 1 );

		// row counts rows inside the grid. shade counts rendered field rows and is passed to
		// getColor.
		int row = 0;
		int shade = 0;
		// A heading is emitted only when the fieldset name changes. Leaving a fieldset for unnamed
		// rows inserts one blank line.
		String lastFieldSet = null;
		Value hasFocusFields = new Value(false);
		autoFocusField = null;
		boolean autoFocus = false;
		if( document.getProperty( "AutoFocus" ) != null ) {
			autoFocus = document.getProperty( "AutoFocus" ).booleanValue();
		}

		String tabName = tabs == null ? "All" : tabs.getSelectedTabName();
		List<FieldRow> rows = layout.getRows( tabName );

		if ( rows != null ) {

			for ( FieldRow fieldRow : rows ) {

				List<Field> visibleFields =
					getVisibleFields( fieldRow, template, layout, tabName, document );

				// Rows without visible fields add no components and do not advance shade.
				if ( visibleFields.size() > 0 ) {

					Geometry geometry =
						new Geometry( allColumns, 1, 0, row );

					// Note: Label contains HTML code!
					LabelComponent label = null;

					// A separator above takes a full-width grid row: <hr> for a Line, two line
					// breaks for a Space.
					Separator separator = fieldRow.getSeparatorAbove();

					if ( separator != null ) {

						if ( separator == Separator.Line ) {
							label = view.addLabel( geometry, "<hr>", grid );
						} else if ( separator == Separator.Space ) {
							label = view.addLabel( geometry, "<br><br>", grid );
						}
						label.setAutoTranslate( false );

						row += 1;

					}

					String fieldSet = fieldRow.getFieldSet();

					if ( fieldSet != null ) {

						if ( lastFieldSet == null || ! lastFieldSet.equals( fieldSet ) ) {

							geometry = new Geometry( allColumns, 1, 0, row );

							label = view.addLabel( geometry,
								"<div><span class=\"pcl_fieldsetlabel\">"
								+ application.name( fieldSet ) + "</span><hr></div>",
								grid );

							label.setAutoTranslate( false );
							row += 1;

						}

						lastFieldSet = fieldSet;

					} else {

						// TODO improve indentation

						if ( lastFieldSet != null ) {

							// One extra separator:
							geometry = new Geometry( allColumns, 1, 0, row );

							label = view.addLabel( geometry, "&nbsp;", grid );
							label.setAutoTranslate( false );
							row += 1;

						}

						lastFieldSet = null;

					}

					// TODO use this for all layouts!
					DocumentActionAccessManager acl =
							DocumentActionAccessManager.getInstance(application);
					// Row-level actions are kept only if the access manager enables them for the
					// template's type and the action's name.
					List<SimpleAction> actions = new ArrayList<>();
					for ( SimpleAction action : fieldRow.getActions() ) {
						if ( acl.isEnabled( template.getType(), action.getName() ) ) {
							actions.add( action );
						}
					}

					// The group name and caption come from the first visible field. If the row
					// defines no caption, the document's caption for that field is used.
					String groupName = fieldRow.getName(visibleFields.get(0));
					LocalizedString caption =
						fieldRow.getCaption(visibleFields.get(0));
					if ( caption == null ) {
						caption = new LocalizedString(null,
							document.getCaption(visibleFields.get(0).getName()));
					}

					// Required marking uses the first visible field and applies only when
					// showRequiredFields is on. Bold additionally needs the bold flag.
					boolean rowRequired = false;
					boolean rowBold = false;
					if( showRequiredFields ) {
						rowRequired =
							fieldRow.getRequired(document, visibleFields.get(0));
						rowBold = showRequiredFieldsBold ? rowRequired : false;
					}

					// When true, the first field's group item text is not used as its inline
					// caption.
					boolean hideFirstGroupItem =
						fieldRow.hasDuplicateCaption(visibleFields.get(0));

					// Classic layouts pass no JSON row, so nothing is recorded for Gui5.
					createLabel(view, groupName, row, caption, false, allColumns,
						captionColumns, shade, theme, alternate, rowRequired,
						rowBold, actions, grid, visual, null, application );

					// TODO check, if always true!!
					if ( visibleFields.size() == 1 ) {

						Field field = visibleFields.get(0);
						String fieldName = field.getName();
						DocumentField documentField = document.getField(fieldName);
						caption = documentField.getCaption();

						// A full-width field goes on the grid row below its caption and spans all
						// columns, so it uses two rows. Otherwise it sits beside the caption in
						// column 1 and uses one row.
						boolean fullwidth = field.getFullWidth();

						geometry = fullwidth ?
							new Geometry(allColumns, 1, 0, row + 1) :
							new Geometry(dataColumns, 1, 1, row);

						FieldComponent fieldComponent =
							view.addField(geometry, fieldName, grid);

						fieldComponent.setEnabled( ! field.getReadOnly() );

						fieldComponent.setRequired( rowRequired );

						getColor( fieldComponent, shade, theme, alternate, false, visual );

						// A width from the layout wins. The field's Width property is used only
						// when the layout gives none.
						String width = field.getWidth();
						if( width == null ) {

							Value widthProperty =
								document.getProperty( fieldName, "Width" );

							if ( widthProperty != null ) {
								width = widthProperty.stringValue();
							}

						}
						if( width != null ) {
							fieldComponent.setWidth(width);
						}

						// Buttons defined in the layout take priority. Otherwise they are derived
						// from the template field, with the noApp variant.
						Buttons buttons = null;
						if ( field.getButtons() != null ) {
							buttons = field.getButtons();
						} else {
							buttons = new TemplateBasedButtons( documentField )
								.noApp();
						}
						fieldComponent.setButtons(buttons);

						ListStyle listStyle = field.getListStyle();
						if( listStyle != null )
							fieldComponent.setListStyle(listStyle);

						// The layout's list config object is modified in place: it is disabled
						// while not persistent, and it is then given the template defaults.
						com.cyteto.v20.gui.cgi.list.ListConfig listConfig = field.getListConfig();
						if ( listConfig != null ) {
							listConfig.setDisableIfNotPersistent( true );
						}
						overrideListConfigFromTemplate(listConfig, document, fieldName);
						fieldComponent.setListConfig(listConfig);

						// Without a list config, ten columns per row are assumed when building the
						// list columns.
						int columnsPerRow = listConfig == null ? 10 : listConfig.getColumnsPerRow();
						fieldComponent.setListColumns( field.getListColumns(
							columnsPerRow ) );
						boolean hasOptions = view.hasOptions( fieldName );
						JSONMaker.setTextColumnsRows(field, fieldComponent, document,
							fieldName, null, hasOptions );
						if( J.notEmpty( field.getAboveCaption() ) ) {
							fieldComponent.setAboveCaption(
								new LocalizedString( "Document", field.getAboveCaption() ) );
						}

						// Either source is enough to make the field secret: a true Secret property
						// on the template field, or the layout's secret flag.
						boolean secret = false;
						if ( documentField.getProperty( "Secret" ) != null ) {
							secret = documentField.getProperty( "Secret" ).booleanValue();
						}
						if ( ! secret && field.getSecret() ) {
							secret = true;
						}
						fieldComponent.setSecret( secret );

						// EmptyText is a document-wide property, so every field in the view gets
						// the same empty text.
						if ( document.getProperty( "EmptyText" ) != null ) {
							fieldComponent.setEmptyText(
								document.getProperty( "EmptyText" ).stringValue() );
						}

						if ( J.notEmpty( field.getQuery() ) ) {
							fieldComponent.setQuery( field.getQuery() );
						}

						if ( J.notEmpty( field.getCollectionName() ) ) {
							fieldComponent.setCollection( field.getCollectionName() );
						}

						fieldComponent.setCaptionsCategory(
								field.getCaptionsCategory() );

						// Only enabled fields take part in focusing. The first such field becomes
						// the autofocus candidate. A true Focus property on any enabled field
						// marks that explicit focus exists, and this suppresses autofocus at the
						// end.
						boolean fieldEnabled = document.isEnabled( fieldName );

						if ( fieldEnabled && autoFocus && autoFocusField == null ) {
							autoFocusField = fieldComponent;
						}

						if ( fieldEnabled
								&& document.getProperty( fieldName, "Focus" ) != null
								&& document.getProperty( fieldName, "Focus" )
										.booleanValue() ) {
							hasFocusFields.setValue(true);
						}

						if ( fullwidth ) {
							row += 2;
						} else {
							row += 1;
						}

					} else { // visibleFields.size() > 1

						// Several fields share a Table_<groupName> sub-table in the data column,
						// where inline caption cells and field cells alternate along one line.
						geometry = new Geometry( dataColumns, 1, 1, row );

						String tableName = "Table_" + groupName;
						TableComponent table =
							view.addTable( tableName,
								new Geometry( dataColumns, 1, 1, row ),
								grid
							);
						getColor( table, shade, theme, alternate, false, visual );
						geometry = new Geometry( 1, 1, 0, 0 );
						String sep = "";
						for ( int f = 0; f < visibleFields.size(); f++ ) {

							Field field = visibleFields.get( f );

							if ( visibleFields.size() > 1 ) {

								// Field captions become an empty string for the first field and a
								// single space for later ones. A group item replaces this, except
								// on the first field when hideFirstGroupItem is set. Any non-empty
								// text is kept on one line with a trailing non-breaking space.
								caption = new LocalizedString( null, sep );
								sep = " ";
								String groupItem = field.getGroupItem();
								if( J.notEmpty( groupItem ) &&
									!(f == 0 && hideFirstGroupItem) )
									caption = new LocalizedString( "Document", groupItem );
								if ( StringUtils.isNotEmpty( caption.getMessage() ) ) {
									caption = new LocalizedString( null,
										"<nobr>"
										+ caption.toString( application )
										+ " &nbsp;</nobr>" );
								}
								label = view.addLabel( geometry, caption, tableName );
								label.setAutoTranslate( false );
								getColor( label, shade, theme, alternate, false, visual );
								// Required fields get a dark red inline label only when required
								// marking is on.
								if ( showRequiredFields ) {
									if( field.getRequired(document) ) {
										label.setForegroundColor( darkRed );
									}
								}
								geometry = geometry.next();

							}

							// Every field except the last is followed by a 30-wide spacer, which
							// installField adds. The returned geometry points at that spacer.
							boolean addSpace = f < visibleFields.size() - 1;

							geometry = installField( field, view, null, document, theme,
								geometry, alternate, visual, tableName, autoFocus,
								hasFocusFields, shade, addSpace,
								null, null, null, null, null, null );
							geometry = geometry.next();
						}

						// TODO don't do this, if the remaining space is too much
						EmptyComponent space = view.addSpace( geometry, tableName );
						space.setWidth( "10" );
						getColor( space, shade, theme, alternate, false, visual );

						row += 1;

					}

					// A separator below takes its own grid row, like the separator above, but the
					// Space variant uses one line break.
					separator = fieldRow.getSeparatorBelow();

					if ( separator != null ) {

						geometry = new Geometry( allColumns, 1, 0, row );

						if ( separator == Separator.Line ) {
							label = view.addLabel( geometry, "<hr>", grid );
						} else if ( separator == Separator.Space ) {
							// The separator below takes its own grid row. The same null label
							// risk exists as for the separator above.
							label = view.addLabel( geometry, "<br>", grid );
						}
						label.setAutoTranslate( false );
						row += 1;

					}

					// shade advances once per rendered row, whatever number of grid rows that row
					// took.
					shade++;

				}

			}

			// Autofocus is applied only after all rows are placed, so a Focus field anywhere in
			// the tab suppresses it.
			if (! hasFocusFields.booleanValue() && autoFocusField != null ) {
				autoFocusField.setFocus( true );
			}

		}

	}


	/**
	 * Lays out the selected tab as one grid column of fieldset tables, each named
	 * "<tab>_<fieldset>". Each row inside a table is a caption followed by spacer, label and field
	 * cells for every field. Column counts per table come from the FieldsetInfo statistics
	 * computed first. When tabJson is given, a JSON FieldSet and its Rows are built alongside, and
	 * empty fieldsets are pruned at the end.
	 */
	private static void installWithTables( Layout layout, Document document,
			View view, DocumentTemplate template,
			VisualConfig visual, Tabs tabs, boolean newTabs, boolean withToolbar,
			Application application,
			boolean showRequiredFields,
			boolean showRequiredFieldsBold,
			boolean alternate, String regionGridName, Value rowMain,
			Color theme, Color dark, Tab tabJson, Gui5ViewJson json, Gui5Ref ref ) {

		int captionColumns = 1;

		// Layout TABLE = captionColumns, TABLE, spacer
		// TABLE = [label, field+spacer]*
		// (label = caption+buttons) with alternate lines

		int allColumns = 3 /* captionColumns + 1 + dataColumns */;

		TableComponent grid =
			view.addTable( regionGridName, new Geometry( allColumns, 1, 0,
				rowMain.intValue() ) );

		if ( newTabs ) {
			grid.setRegion( regionGridName );
		}

		// Unlike the classic grid, this grid uses the default theme color with spacing and padding
		// of 3.
		grid.setBackgroundColor( visual.getThemeDefault() );
		grid.setComponentSpacing( 3 );
		grid.setComponentPadding( 3 );

		rowMain.setValue( rowMain.intValue() + 1 );

		int row = 0;

		// The column configuration is fetched only when JSON is being produced.
		ColumnConfigContainer columnConfigContainer = null;
		if ( tabJson != null ) {
			columnConfigContainer =
				application.getComponentOfType( ColumnConfigContainer.class );
		}

		Value hasFocusFields = new Value( false );
		autoFocusField = null;
		boolean autoFocus = false;
		if( document.getProperty( "AutoFocus" ) != null ) {
			autoFocus = document.getProperty( "AutoFocus" ).booleanValue();
		}

		String tabName = tabs == null ? "All" : tabs.getSelectedTabName();
		List<FieldRow> rows = layout.getRows( tabName );

		TableComponent currentTable = null;
		FieldSet fieldSetJson = null;
		String currentFieldSet = null;
		int subrow = 0;

		// Statistics are computed before any components are added, because every table's width
		// depends on the widest row of its fieldset.
		Map<String,FieldsetInfo> fieldSets =
			getFieldSets( rows, template, layout, document, tabName, tabs );

		// Fieldset captions are hidden only if the layout asks for it and at most one fieldset key
		// exists. Invisible fieldsets also count toward that number.
		boolean hideFieldsets = layout.getHideSingleFieldsets();
		if ( fieldSets.size() > 1 ) {
			hideFieldsets = false;
		}
		
		boolean gui5 = application.gui5();

		if ( rows != null ) {

			// singleField tells whether the current row stands alone in its fieldset. It decides
			// below whether a full-width field loses its caption.
			boolean singleField = true;

			for ( int i = 0; i < rows.size(); i++ ) {

				FieldRow fieldRow = rows.get(i);

				List<Field> visibleFields =
					getVisibleFields( fieldRow, template, layout, tabName, document );

				if ( visibleFields.size() > 0 ) {

					// TODO this should be fixed, but not sure when/where:
					Field first = visibleFields.size() == 1 ? visibleFields.get(0) : null;

					boolean fullwidth = first != null && first.getFullWidth();
					boolean importantList = gui5
						&& first != null
						&& first.getImportantList();

					boolean fieldSetExpanded = true;
					boolean fieldSetFixed = false;

					// An unnamed row falls into a fieldset named after the tab when there are
					// several tabs, or otherwise after the document type. Such a fieldset is
					// always expanded and never fixed, and only named fieldsets read these flags
					// from the layout.
					String newFieldSet = fieldRow.getFieldSet();
					if ( newFieldSet == null ) {
						if ( tabs != null && tabs.size() != 1 ) {
							newFieldSet = tabName;
						} else {
							newFieldSet = document.getType();
						}
					} else {
						fieldSetExpanded = layout.getFieldSetExpanded( newFieldSet );
						fieldSetFixed = layout.getFieldSetFixed( newFieldSet );
					}

					// A row in the same fieldset as the previous row continues the current table
					// and is never single. When a new fieldset starts, a one-field row counts as
					// single only if it is the last row, or the next row names a different
					// fieldset. For example, [A: one field, B] is single, while [A: one field,
					// unnamed row] is not.
					if ( currentFieldSet != null && J.equal( currentFieldSet, newFieldSet ) ) {
						singleField = false;
					} else {
						currentTable = null;
						currentFieldSet = newFieldSet;
						singleField = first != null;
						if ( singleField && i + 1 < rows.size() ) {
							FieldRow nextRow = rows.get( i + 1 );
							String nextFieldSet = nextRow.getFieldSet();
							singleField = nextFieldSet != null
								&& !J.equal( currentFieldSet, nextFieldSet );
						}
					}

					String key = tabName + "_" + currentFieldSet;

					FieldsetInfo fieldset = fieldSets.get( key );
					// Rows of a fieldset whose condition evaluated to False are skipped entirely.
					if ( fieldset.visible ) {

						// Each field takes three slots (spacer, label, field), plus one leading
						// and one trailing column, and one more when rows differ in field count.
						// For example, max 2 and min 1 give 1+6+1+1 = 9 columns.
						boolean fieldsetHasSpacers =
							fieldset.maxFieldsPerRow != fieldset.minFieldsPerRow;
						int tableColumnCount = 1 + fieldset.maxFieldsPerRow * 3 + 1;
						if ( fieldsetHasSpacers ) {
							tableColumnCount += 1;
						}

						// Only rows that have the maximum number of fields get the trailing
						// spacer, so they line up with the stretched last field of shorter rows.
						boolean addSpacerInCurrentRow =
							fieldsetHasSpacers
							&& visibleFields.size() == fieldset.maxFieldsPerRow;

						// The first row of a fieldset opens its table on the next grid row. A
						// toggle caption, collapsed state and expand-state id (datastore, type and
						// key) are set only when captions are shown, and the id only for fieldsets
						// that are not fixed.
						if ( currentTable == null ) {

							if ( J.isEmpty( currentFieldSet ) ) {
								currentFieldSet = document.getType();
							}

							currentTable = view.addTable( key,
								new Geometry( 1, 1, 0, row ), grid );
							currentTable.setComponentSpacing( 4 );
							currentTable.setComponentPadding( 1 );

							String fieldSetCaption = Loc.name(currentFieldSet).toString( application );
							if ( ! hideFieldsets ) {
								currentTable.setToggleCaption( fieldSetCaption );
								currentTable.setShowCollapsed( ! fieldSetExpanded );
								if ( ! fieldSetFixed ) {
									String expandStateId =
										"gui.fieldset.expand."
										+ template.getDatastore() + "_"
										+ template.getType() + "_" + key;
									currentTable.setExpandStateId( expandStateId );
								}
							}

							// row counts fieldset tables in the grid, and subrow counts rows
							// inside the current table.
							row++;
							subrow = 0;

							// The JSON fieldset mirrors the table: same caption, collapsed when
							// not expanded, stateful when not fixed.
							if ( tabJson != null ) {
								fieldSetJson = new FieldSet();
								fieldSetJson.caption = fieldSetCaption;
								fieldSetJson.collapsed = ! fieldSetExpanded;
								fieldSetJson.stateful = ! fieldSetFixed;
								fieldSetJson.xtype = null;
								tabJson.addFieldSet( currentFieldSet, fieldSetJson );
							}

						}

						Geometry geometry = new Geometry( 1, 1, 0, subrow );

						// Note: Label contains HTML code!
						LabelComponent label = null;

						Separator separator = fieldRow.getSeparatorAbove();

						if ( separator != null ) {

							if ( separator == Separator.Line ) {
								label = view.addLabel(
									geometry.scale( tableColumnCount, 1 ), "<hr>", currentTable );
							} else if ( separator == Separator.Space ) {
								label = view.addLabel(
									geometry.scale( tableColumnCount, 1 ),
									"<br><br>", currentTable );
							}
							label.setAutoTranslate( false );

							subrow += 1;

						}

						// Each JSON row carries a companion row for captions above the fields.
						// That companion row is added to the fieldset, before the main row, only
						// when it actually holds such captions.
						Row rowJson = null;
						Row rowJsonAbove = null;
						if ( fieldSetJson != null ) {
							rowJson = new Row();
							rowJsonAbove = new Row();
							rowJson.setRowAbove( rowJsonAbove );
						}

						// TODO use this for all layouts!
						DocumentActionAccessManager acl =
								DocumentActionAccessManager.getInstance( application );

						// Actions are collected from every field of the row, including fields that
						// are not visible. Each enabled action is tagged with its field's name.
						List<SimpleAction> actions = new ArrayList<>();
						for ( Field field : fieldRow ) {
							for ( SimpleAction action : J.iterable( field.getActions() ) ) {
								if ( acl.isEnabled( template.getType(), action.getName() ) ) {
									action.setFieldName( field.getName() );
									actions.add( action );
								}
							}
						}

						String groupName = fieldRow.getName( visibleFields.get( 0 ) );
						LocalizedString caption =
							fieldRow.getCaption( visibleFields.get( 0 ) );
						if ( caption == null ) {
							caption = new LocalizedString(
								null,
								document.getCaption( visibleFields.get( 0 ).getName() )
							);
						}
						String fieldRowCaption = caption.toString( application );

						boolean rowRequired = false;
						boolean rowBold = false;
						if ( showRequiredFields ) {
							rowRequired = fieldRow.getRequired(document, visibleFields.get(0));
							rowBold = showRequiredFieldsBold ? rowRequired: false;
						}

						boolean hideFirstGroupItem =
							fieldRow.hasDuplicateCaption(visibleFields.get(0));

						// By operator precedence, the caption is hidden for full-width rows under
						// gui5 or when alone in their fieldset, and for every important-list row.
						// Under gui5, full-width rows that share their fieldset and are not
						// important lists show the row caption above the first field instead.
						boolean hideFieldCaption =
							fullwidth && (gui5 || singleField) || importantList;
						boolean showFieldRowCaption =
							gui5 && fullwidth && !importantList && !singleField;

						if ( ! hideFieldCaption ) {
							createLabel( view, groupName, subrow, caption, fullwidth,
								tableColumnCount, captionColumns, 0, theme, alternate, rowRequired,
								rowBold, actions, currentTable, visual, rowJson, application );
						}
						String tableName = currentTable.getName();

						// TODO should place this on same line, if possible:
						geometry = new Geometry( 1, 1, 1, subrow );
						if ( fullwidth ) {
							geometry = geometry.newLine();
							subrow++;
						}

						String sep = "";

						for ( int f = 0; f < visibleFields.size(); f++ ) {

							Field field = visibleFields.get( f );
							String aboveCaption = null;
							if ( showFieldRowCaption && f == 0 ) {
								aboveCaption = fieldRowCaption;
							}

							// The last field stretches over the unused field slots, plus one
							// column for its button bar when it takes more than one. For example,
							// max 3 with a two-field row gives the second field 3-1 = 2, then 3.
							// Without gui5 that is 3*3-1 = 8 columns.
							int fieldColumns = 1;

							if ( f == visibleFields.size() - 1 ) {
								fieldColumns = fieldset.maxFieldsPerRow - f;
							}

							// Add extra columns for button bars right of input fields:
							if ( fieldColumns > 1 ) {
								fieldColumns++;
							}

							caption = new LocalizedString( null, sep );
							sep = " ";

							String groupItem = field.getGroupItem();
							if ( J.notEmpty( groupItem ) && !( f == 0 && hideFirstGroupItem ) ) {
								caption = new LocalizedString( "Document", groupItem );
							}

							// Non-full-width fields get a spacer cell first, 10 wide except before
							// the first field. Next comes a right-aligned label, and then the
							// field cell resized to fieldColumns.
							if ( ! fullwidth ) {
								EmptyComponent spacer =
									view.addSpace( geometry, tableName );
								if ( f > 0 ) {
									spacer.setWidth( "10" );
								}
								geometry = geometry.next();

								// Required marking is evaluated per field here, and bold also
								// depends on the required flag.
								boolean isRequired =
									showRequiredFields && field.getRequired(document);
								boolean isBold =
									showRequiredFieldsBold && isRequired;

								label = view.addLabel( geometry, caption, tableName );
								label.setAutoTranslate( false );
								label.setHAlign( HAlign.RIGHT );

								getColor( label, 0, theme, alternate, false, visual );
								if ( isRequired ) {
									label.setForegroundColor( darkRed );
								}

								if ( rowJson != null ) {
									rowJson.addLabel(
										caption.toString( application ),
										isRequired, isBold );
								}

								if ( fullwidth ) {
									geometry = geometry.newLine();
									geometry = geometry.resize( tableColumnCount, 1 );
								} else {
									geometry = geometry.next();
									if ( gui5 ) {
										geometry = geometry.resize( fieldColumns, 1 );
									} else {
										geometry = geometry.resize( fieldColumns * 3 - 1, 1 );
									}
								}
							}

							boolean addSpace = false;

							// A full-width field is scaled over the whole table width.
							Geometry fieldGeometry = geometry;
							if ( fullwidth ) {
								fieldGeometry = fieldGeometry.scale( tableColumnCount, 1 );
							}

							geometry = installField( field, view, tabJson, document, theme,
								fieldGeometry, alternate, visual, tableName, autoFocus,
								hasFocusFields, 0, addSpace, aboveCaption,
								rowJson, template, columnConfigContainer, json, ref );
							// The returned geometry is shrunk back to one cell before stepping on,
							// so the next spacer and label are single cells.
							geometry = geometry.resize( 1, 1 );
							geometry = geometry.next();

						}

						// Multi-field rows with the maximum field count get a trailing 100-wide
						// space when the fieldset mixes row lengths.
						if ( visibleFields.size() > 1 && addSpacerInCurrentRow ) {
							EmptyComponent space = view.addSpace( geometry, tableName );
							// TODO why 100???
							space.setWidth( "100" );
							getColor( space, 0, theme, alternate, false, visual );

						}

						// Rows that received no labels or fields are left out of the JSON.
						if ( rowJson != null && ! rowJson.isEmpty() ) {
							if ( rowJsonAbove.hasCaptionsAbove() ) {
								fieldSetJson.addRow( rowJsonAbove );
							}
							fieldSetJson.addRow( rowJson );
						}
						subrow++;

						separator = fieldRow.getSeparatorBelow();

						if ( separator != null ) {

							geometry = new Geometry( 1, 1, 0, subrow );

							if ( separator == Separator.Line ) {
								label = view.addLabel(
									geometry.scale( tableColumnCount, 1 ), "<hr>", currentTable );
							} else if (separator == Separator.Space) {
								label = view.addLabel(
									geometry.scale( tableColumnCount, 1 ), "<br>", currentTable );
							}
							label.setAutoTranslate( false );
							subrow += 1;

						}

					}

				}

			}

			// Same autofocus rule as the classic layout: it applies only when no explicit Focus
			// field was found in this tab.
			if (! hasFocusFields.booleanValue() && autoFocusField != null ) {
				autoFocusField.setFocus( true );
			}

		}

		if ( json != null ) {

			// The view's JSON structure may hold entries that are not Tabs, so only Tab entries
			// are pruned of empty fieldsets.
			for ( Object _tab : json.getStructures().getView( ref, true ).values() ) {

				if ( _tab instanceof Tab ) {
					Tab tab = (Tab) _tab;
					tab.removeEmptyFieldSets();
				}

			}

		}

	}



	/**
	 * Keeps the row's fields in layout order if the tab includes them, the document shows them and
	 * figureVisible allows them. A field missing from the template is reported through BSM.fatal
	 * and then dropped.
	 */
	private static List<Field> getVisibleFields( FieldRow fieldRow,
			DocumentTemplate template,
			Layout layout,
			String tabName,
			Document document ) {
		List<Field> visibleFields = new ArrayList<>();
		for ( Field field : fieldRow ) {
			String fieldName = field.getName();
			if ( ! template.hasValue( fieldName ) ) {
				BSM.fatal( "Field '" + fieldName + "' is used in layout, but does not exist in document type '" + template.getType() + "'" );
			} else {
				if ( layout.isIncluded( tabName, fieldName )
						&& document.isVisible( fieldName )
						&& figureVisible( document, fieldName ) ) {
					visibleFields.add( field );
				}
			}
		}
		return visibleFields;
	}



	/**
	 * Per-fieldset statistics for one tab. minFieldsPerRow starts at Integer.MAX_VALUE so that the
	 * first counted row sets it, and maxFieldsPerRow starts at 1.
	 */
	static class FieldsetInfo {

		int maxFieldsPerRow = 1;

		int minFieldsPerRow = Integer.MAX_VALUE;

		boolean visible = true;

	}


	/**
	 * Names fieldsets the same way installWithTables does and keys them "<tab>_<fieldset>", so
	 * lookups there find these entries. Rows without visible fields are ignored, and visibility is
	 * evaluated once, when a key first appears.
	 */
	private static Map<String, FieldsetInfo> getFieldSets( List<FieldRow> rows,
			DocumentTemplate template, Layout layout, Document document, String tabName,
			Tabs tabs ) {

		String currentFieldSet = null;

		Map<String, FieldsetInfo> fieldSets = new HashMap<>();

		if ( rows != null ) {

			for ( FieldRow fieldRow : rows ) {

				List<Field> visibleFields =
					getVisibleFields( fieldRow, template, layout, tabName, document );

				if ( visibleFields.size() > 0 ) {

					String newFieldSet = fieldRow.getFieldSet();
					if ( newFieldSet == null ) {
						if ( tabs != null && tabs.size() != 1 ) {
							newFieldSet = tabName;
						} else {
							newFieldSet = document.getType();
						}
					}
					if ( currentFieldSet == null || ! J.equal( currentFieldSet, newFieldSet ) ) {
						currentFieldSet = newFieldSet;
					}

					String key = tabName + "_" + currentFieldSet;

					FieldsetInfo fieldset = fieldSets.get( key );
					if ( fieldset == null ) {
						fieldset = new FieldsetInfo();
						fieldset.visible = isFieldsetVisible(
							currentFieldSet, tabName, document, layout,
							document.getApplication()
						);
						fieldSets.put( key, fieldset );
					}

					// For example, rows with 2, 1 and 2 visible fields give max 2 and min 1, which
					// marks the fieldset as having spacers.
					if ( visibleFields.size() > fieldset.maxFieldsPerRow ) {
						fieldset.maxFieldsPerRow = visibleFields.size();
					}
					if ( visibleFields.size() < fieldset.minFieldsPerRow ) {
						fieldset.minFieldsPerRow = visibleFields.size();
					}

				}

			}

		}

		return fieldSets;

	}



	/**
	 * Looks for a condition name in this order: the layout entry without a tab, the layout entry
	 * for the tab, the document property FieldsetCondition_<name>, then
	 * FieldsetCondition_<tab>_<name>. The condition is evaluated without showing messages. Only a
	 * False result hides the fieldset. A missing condition or any other result leaves it visible.
	 */
	private static boolean isFieldsetVisible(
		String name,
		String tab,
		Document document,
		Layout layout,
		Application application
	) {
		String fieldsetCondition = layout.getFieldsetCondition( null, name );
		if ( fieldsetCondition == null ) {
			fieldsetCondition = layout.getFieldsetCondition( tab, name );
		}

		if ( fieldsetCondition == null ) {
			Value property = document.getProperty( "FieldsetCondition_" + name );
			if ( property == null ) {
				 property = document.getProperty( "FieldsetCondition_" + tab + "_" + name );
			}
			if ( property != null ) {
				fieldsetCondition = property.toString();
			}
		}

		if ( fieldsetCondition != null ) {
			Condition condition = application.getConditionManager().get(
				application.getClientId(), fieldsetCondition );
			if ( condition != null ) {
				ConditionResult.Type result =
					condition.evaluate( document, ShowMessage.If.Never ).getResult();
				if ( result == ConditionResult.Type.True ) {
					return true;
				} else if ( result == ConditionResult.Type.False ) {
					return false;
				}
			}
		}

		return true;
	}



	/**
	 * Adds one field component at the given cell of tableName and copies the layout and template
	 * settings onto it. It returns the geometry of the last cell used: the field's cell, or the
	 * cell of the 30-wide spacer when addSpace is set. When rowJson is given, it also builds the
	 * field's JSON entry.
	 */
	private static Geometry installField(
		Field field,
		View view,
		com.cyteto.v20.gui.gui5.protocol.Tab tab,
		Document document,
		Color theme,
		Geometry geometry,
		boolean alternate,
		VisualConfig visual,
		String tableName,
		boolean autoFocus,
		Value hasFocusFields,
		int shade,
		boolean addSpace,
		String aboveCaption,
		Row rowJson,
		DocumentTemplate template,
		ColumnConfigContainer columnConfigContainer,
		Gui5ViewJson json,
		Gui5Ref ref
	) {

		String fieldName = field.getName();

		FieldComponent fieldComponent = view.addField(geometry, fieldName, tableName );

		fieldComponent.setEnabled( ! field.getReadOnly() );

		// The required flag comes straight from the field, whether or not required marking is
		// switched on.
		fieldComponent.setRequired( field.getRequired(document) );

		getColor(fieldComponent, 0, theme, alternate, false, visual);

		String width = field.getWidth();
		if( width == null ) {

			Value widthProperty =
				document.getProperty( fieldName, "Width" );

			if ( widthProperty != null ) {
				width = widthProperty.stringValue();
			}

		}
		if( width != null ) {
			fieldComponent.setWidth(width);
		}

		Buttons buttons = null;
		if ( field.getButtons() != null ) {
			buttons = field.getButtons();
		} else {
			buttons = new TemplateBasedButtons( document.getField(fieldName) ).noApp();
		}
		fieldComponent.setButtons(buttons);

		ListStyle listStyle = field.getListStyle();
		if( listStyle != null )
			fieldComponent.setListStyle(listStyle);

		com.cyteto.v20.gui.cgi.list.ListConfig listConfig = field.getListConfig();
		if ( listConfig != null ) {
			listConfig.setDisableIfNotPersistent( true );
		}
		overrideListConfigFromTemplate(listConfig, document, fieldName);
		fieldComponent.setListConfig(listConfig);

		int columnsPerRow = listConfig == null ? 10 : listConfig.getColumnsPerRow();
		fieldComponent.setListColumns( field.getListColumns( columnsPerRow ) );

		boolean secret = false;
		// Secret is read from the document's property for this field, and the layout flag can
		// still turn it on.
		if ( document.getProperty( fieldName, "Secret" ) != null ) {
			secret = document.getProperty( fieldName, "Secret" ).booleanValue();
		}
		if ( ! secret && field.getSecret() ) {
			secret = true;
		}
		fieldComponent.setSecret( secret );

		if ( document.getProperty( "EmptyText" ) != null ) {
			fieldComponent.setEmptyText( document.getProperty( "EmptyText" ).stringValue() );
		}

		if ( J.notEmpty( field.getQuery() ) ) {
			fieldComponent.setQuery( field.getQuery() );
		}

		if ( J.notEmpty( field.getCollectionName() ) ) {
			fieldComponent.setCollection( field.getCollectionName() );
		}

		fieldComponent.setCaptionsCategory( field.getCaptionsCategory() );

		boolean fieldEnabled = document.isEnabled( fieldName );

		if ( fieldEnabled && autoFocus && autoFocusField == null ) {
			autoFocusField = fieldComponent;
		}

		if ( fieldEnabled
				&& document.getProperty( fieldName, "Focus" ) != null
				&& document.getProperty( fieldName, "Focus" ).booleanValue() ) {
			hasFocusFields.setValue( true );
		}

		if ( J.notEmpty( field.getAboveCaption() ) ) {
			fieldComponent.setAboveCaption(
				new LocalizedString( "Document", field.getAboveCaption() ) );
		}

		if ( addSpace ) {
			geometry = geometry.next();
			EmptyComponent space = view.addSpace( geometry, tableName );
			space.setWidth("30");
			getColor( space, shade, theme, alternate, false, visual );
		}

		com.cyteto.v20.gui.gui5.protocol.Field fieldJson = null;
		if ( rowJson != null ) {
			// The component is tuned before JSONMaker reads it, so the JSON reflects the tuned
			// component.
			view.tuneFieldComponent( fieldComponent );
			fieldJson = JSONMaker.makeField(
				view,
				field,
				fieldComponent,
				json,
				columnConfigContainer
			);
			Application application = view.getApplication();
			boolean importantList =
				application.gui5() && field.getImportantList();

			// Under gui5, an important list goes to the tab's list area instead of the row. Fields
			// shown as overview are left out of the row. Any other field takes its own
			// above-caption, or else the row caption passed in.
			if (
				tab != null
				&& Xtype.isList( fieldJson.getXtype() )
				&& importantList
			) {
				tab.addList( fieldJson );
			} else if ( ! field.getShowAsOverview() ) {
				String caption = null;
				if ( fieldComponent.getAboveCaption() != null ) {
					caption = fieldComponent.getAboveCaption().toString(application);
				} else if ( aboveCaption != null ) {
					caption = aboveCaption;
				}
				rowJson.addField( fieldJson, caption );
			}
		}
		boolean hasOptions = view.hasOptions( fieldName );
		// fieldJson stays null when no JSON is built, so text rows and columns are then applied
		// only to the component.
		JSONMaker.setTextColumnsRows(field, fieldComponent, document, fieldName, fieldJson, hasOptions );

		return geometry;
	}
}
