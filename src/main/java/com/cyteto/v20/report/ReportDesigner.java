/*
 * Provides an editor view for a report definition document, built as a grid of tabbed fields plus
 * one editable row per report column, backed by a private working copy of the definition. The
 * constructor prepares the definition, copies it through setDefinition into that copy (which also
 * sets columnCount), fills shared and per-designer choice collections, and then calls update,
 * which clears and rebuilds every component from the document and the Show* flags. Button and
 * toolbar events arrive in actionPerformed or in the named handler methods. These edit the
 * document or columnCount through ReportUtils and then call update again, so the layout always
 * follows the current document. The Show* flags live both in the document and in user preferences,
 * and translateReport turns internal field paths and formulas into readable captions while keeping
 * the document's saved state.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.Views;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.ProviderContainer;
import com.cyteto.v20.importing.base.ImporterImpl;
import com.cyteto.v20.importing.base.ProviderContainerImpl;
import com.cyteto.v20.importing.gui.ImportView;
import com.cyteto.v20.importing.report.ReportBasedImportConfig;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.report.designer.Migration;
import com.cyteto.v20.report.designer.ReportDesignerAdapter;
import com.cyteto.v20.report.designer.ReportDesignerView;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This view allows the definition of reports.
 */
public final class ReportDesigner extends View
								  implements DefaultViewCreator, FormatChangeListener,
								  			 ReportDesignerAdapter,
											 Reporting, Views, ExtendedActionListener {
								 

	/**
	 * Both captions are built once in the constructor as the localized word in parentheses, for
	 * example "(Formula)". They are passed to Migration as the names of the pseudo fields for
	 * formulas and periods, and translateReport writes the same form back into FieldName_ values.
	 */
	private String formulaCaption;
	private String periodsCaption;
	
	/**
	 * Number of column rows in the working document. It bounds the row loop in update and the
	 * scans in invert, firstSelected and lastSelected, and it is only changed through the counts
	 * returned by ReportUtils add, remove, validate and countColumns.
	 */
	private int columnCount = 0;
	
	/*
	 * Here comes the data to be shown in the previews.
	 */
	private DocumentList previewData;
	
	/*
	 * Format to be used to show the preview.
	 */
	private OutputFormat previewFormat = OutputFormat.DEFAULT;
	
	/*
	 * Our action helper.
	 */
	private ActionListenerHelper actionHelper;
	


	/**
	 * For translation of field names into languages.
	 */
	private DocumentCaptionPathProcessor captionProc;
	
	/**
	 * Both collections are passed to every Migration.findAvailableFields call. They start as null
	 * and no code in this class assigns them.
	 */
	private Collection<String/*FieldName*/> linkedFieldNames = null;
	private Collection<String/*FieldName*/> nonLinkedFieldNames = null;

	
	/**
	 * Supplies the collection names for the Aggregate_ and ChartData_ choice fields in update. If
	 * the constructor receives null, it fetches the application's ReportDesignerCollections
	 * component instead.
	 */
	private ReportDesignerCollections collections;
	
	/**
	 * Static, so every designer instance in the JVM draws its id from this one generator.
	 */
	private static final SimpleIdGenerator ids = new SimpleIdGenerator();
	
	/**
	 * Prefix for this view's user preference keys, for example "report.designer.ShowData" for the
	 * data column flag.
	 */
	private static final String USERPREF_PREFIX = "report.designer";
	
	/**
	 * Each instance gets its own id when it is created. uniqueFieldsCollectionName uses it to keep
	 * one field name collection per open designer.
	 */
	private String uniqueId = "" + ids.newId();
	
	/**
	 * Filled lazily by getUserPreferences on first use, because the application component is only
	 * looked up when a flag is read or written.
	 */
	private UserPreferences userPreferences;
	
	/**
	 * Together with ReportManager.BETA, this decides in update whether the Import checkbox and the
	 * import columns can appear. Only its initializer sets it in this class.
	 */
	private boolean allowImport = true;
	
	/**
	 * Builds no document and no GUI. createView, which returns working designers, uses only its
	 * parameters and never reads this instance's fields.
	 */
	public ReportDesigner() {

		super((Application)null);

	}


	/**
	 * The regular constructor, which accepts a report definition and defines a designer to edit it.
	 *
	 * @param	application		The running instance of the application.
	 * @param	definition		The report definition.
	 * @param	previewData		The entire set of data shown in the report, to be used for displaying
	 *								the preview. This may be HUGE.
	 * @param	format			The format to be used for displaying the preview.
	 */
	public ReportDesigner(Application application,
						  ReportDesignerCollections collections,
						  Document definition,
						  DocumentList previewData,
						  OutputFormat format) {

		// The preview data and format are assigned only after the three-argument constructor has
		// returned, so any step inside that constructor that reads previewData sees its default
		// value.
		this(application, collections, definition);

		setPreviewData(previewData);
		setPreviewFormat(format);

	}


	public ReportDesigner(Application application,
						     ReportDesignerCollections collections,
						     Document definition) {

		// The superclass receives the raw definition first. setDefinition later replaces the
		// view's document with a separate working document.
		super(definition);

		this.collections = collections;

		setSupportGui4(false);
		setWarnUnsavedData(true);
		// Applies ReportUtils' automatic update to the incoming definition before its DocumentType
		// and Datastore values are read below.
		ReportUtils.autoUpdate(definition);

		// The processor is keyed by the report's DocumentType and by the template container chosen
		// for its Datastore. translateReport uses it to turn internal field paths into localized
		// captions.
		captionProc = new DocumentCaptionPathProcessor(
			definition.stringValue("DocumentType"),
			new SimpleTranslator(application),
			ReportUtils.getTemplateContainer(
				definition.stringValue("Datastore"), application, previewData));

		// These four properties are removed from the incoming definition so that the working copy
		// made by setDefinition does not carry them.
		definition.removeProperty("Action_CreateDefaultReport");
		definition.removeProperty("Action_ShowAvailableReports");
		definition.removeProperty("Action_CreateBlock");
		definition.removeProperty("Action_ShowBlocks");
		
		
		// The AfterUpdate property is dropped from the document only when a template exists and
		// defines no AfterUpdate of its own. Without a template, the property is left alone.
		DocumentTemplate t = definition.getTemplate();
		if(t != null && t.getProperty("AfterUpdate") == null) {
			/*
			 * The template has no AfterUpdate definition, so drop it from the document.
			 */
			definition.removeProperty("AfterUpdate");
		}
		// The structure check runs on the definition before setDefinition copies the values out of
		// it.
		definition.checkStructure(true, false);
		
		// Replaces the view's document and sets columnCount. update below depends on both of
		// these.
		setDefinition(definition);

		// The caption is the localized "ReportDesigner" followed by the definition's caption,
		// which is marked untranslated so it appears exactly as stored.
		setCaption(
			Loc.name("ReportDesigner")
					.append(" ", 
							Loc.untranslated(definition.getCaption(false))));

		// Uses the same localized captions that translateReport writes for formula and period
		// columns, so both places produce identical placeholder names.
		formulaCaption = "(" + application.getCaption("Report", "Formula") + ")";
		periodsCaption = "(" + application.getCaption("Report", "Periods") + ")";

		/*
		 * Remember the document types of reports handled by this application.
		 */
		ValueList availableDocumentTypes =
			new ValueList(
				application.getCollectionManager().getCollection("AvailableDocumentTypes"));

		// The DocumentType field is added only if the list does not already contain it.
		if(!availableDocumentTypes.contains(definition.getValue("DocumentType"))) {
			// The report's own DocumentType is added only when it is missing, so the list holds no
			// duplicates even when the designer is opened again for the same type.
			availableDocumentTypes.add(definition.getValue("DocumentType"));
		}

		// The merged list is read from "AvailableDocumentTypes" but written under the application
		// prefix plus "Report_AvailableDocumentTypes". The DocumentType field in update binds to
		// that same prefixed name.
		application.getCollectionManager()
					.setCollection(
						application + "Report_AvailableDocumentTypes",
						availableDocumentTypes);


		// Fills this designer's own field name collection, whose name comes from
		// uniqueFieldsCollectionName. The FieldName_ choice fields built in update read from it,
		// and the current column names are passed in as the names already in use.
		Migration.findAvailableFields(
			application,
			previewData,
			this,
			uniqueFieldsCollectionName(),
			formulaCaption,
			periodsCaption,
			getNames(definition),
			linkedFieldNames,
			nonLinkedFieldNames);

		// The fallback runs after findAvailableFields, so only update and the code after it depend
		// on collections being set.
		if(collections == null) {
			this.collections = application.getComponentOfType(ReportDesignerCollections.class);
		}

		/**
		 * A default list of paper sizes.
		 */
		if(Server.getServerCollectionManager().getCollection(null, "Report_PaperSizes") == null) {
			// The paper size list is server wide and is created only when no collection with that
			// name exists yet. It is filled with the standard ISO A and B sizes plus common North
			// American names, and the PaperSize field in the Layout tab uses it.
			ValueList c = new ValueList();
			c.add(Value.create("A0"));
			c.add(Value.create("A1"));
			c.add(Value.create("A2"));
			c.add(Value.create("A3"));
			c.add(Value.create("A4"));
			c.add(Value.create("A5"));
			c.add(Value.create("A6"));
			c.add(Value.create("A7"));
			c.add(Value.create("A8"));
			c.add(Value.create("A9"));
			c.add(Value.create("A10"));
			c.add(Value.create("B0"));
			c.add(Value.create("B1"));
			c.add(Value.create("B2"));
			c.add(Value.create("B3"));
			c.add(Value.create("B4"));
			c.add(Value.create("B5"));
			c.add(Value.create("Letter"));
			c.add(Value.create("Note"));
			c.add(Value.create("Legal"));
			c.add(Value.create("Halfletter"));
			c.add(Value.create("Ledger"));
			c.add(Value.create("11x17"));
			// Stored under the same name that the PaperSize field binds to, "Report_PaperSizes".
			// Later designers find it and skip this block.
			Server.getServerCollectionManager().setCollection("Report_PaperSizes", c);
		}


		// The icon name is a resource key resolved by the view framework.
		setIcon("reportdesigner");

		// Builds the whole GUI. It must run after setDefinition, because it reads columnCount and
		// the document's values.
		update();

		// Commands that actionPerformed does not handle itself are passed to this helper, which is
		// created around this view.
		actionHelper = new ActionListenerHelper(this);
		setActionListener(this);
		// One-time notice. The preference is set to true right after the message is shown, so
		// later designers for the same user skip it unless the stored value is false.
		String prefName =  USERPREF_PREFIX + ".confirm-button-hint-shown";
		Value prefValue = getUserPreferences().get(prefName);
		if(J.isNull(prefValue) || !prefValue.booleanValue()) {
			showInfo(new LocalizedString("Report","Please not that the buttons for 'More fields' and 'Confirm formula' have been merged into one."));
			getUserPreferences().set(prefName, new Value(true));
		}
	}
	
	/**
	 * Get boolean flag, or the given default value if it is not set.
	 */
	private boolean getFlag(String name, boolean defaultValue) {
		// For example, getFlag("ShowData", true) reads "report.designer.ShowData" and returns true
		// when no value is stored.
		String flagName = USERPREF_PREFIX + "." + name;
		Value v = getUserPreferences().get(flagName);
		// A missing preference and a null value are treated the same way: both yield the default.
		if(J.isNull(v)) {
			return defaultValue;
		} else {
			return v.booleanValue();
		}
	}
	
	/**
	 * Set boolean flag.
	 */
	private void setFlag(String name, boolean value) {
		// Writes under the same prefixed key that getFlag reads, so a flag stored here is returned
		// by the next getFlag call with the same name.
		String flagName = USERPREF_PREFIX + "." + name;
		getUserPreferences().set(flagName, new Value(value));
	}
	

	private UserPreferences getUserPreferences() {
		// Looked up only once per designer and cached for every later flag access.
		if(userPreferences == null) {
			userPreferences = application.getComponentOfType(UserPreferences.class);
		}
		return userPreferences;
	}
	
	
	/**
	 * Build or update GUI.
	 */
	private void update() {

		// Each build reads the current document, so the view always reflects the values changed by
		// the action that triggered it.
		final Document document = getDocument();

		// Saved before clear() removes the tab components, so the same tab can be selected again
		// once the layout is rebuilt.
		int selectedTab = getTabs().getSelectedTabIndex();

		// Removes every component. Everything below is recreated, which is why each action that
		// changes rows or flags simply calls update again.
		clear();

		// Make the layout tight
		setComponentSpacing(1);

		// Colors and widths come from the shared visual configuration. shaded1 is the form
		// background, and shaded2 alternates with white on column rows.
		VisualConfig vc = application.getComponentOfType(VisualConfig.class);
		// The field name choice is 1.5 times the default selection width. For example, a default
		// of 200 gives 300 pixels, and the cast truncates any fraction.
		final int selectionWidth = (int)(vc.getDefaultSelectionWidth() * 1.5);
		final Color shaded1 = vc.getShaded1Color();
		final Color shaded2 = vc.getShaded2Color();
		final Color listHeader = vc.getListHeaderColor();

		//
		// Header: Toolbar
		//
		int y = 0;
		

		// A missing ChartReport module removes both the Diagram tab and the ChartData column.
		boolean chartReportModule = application.hasModule("ChartReport");
		
		// The tab list is built in order: Common, Layout, CSV, an extra template tab when the
		// "ooreport" system property is exactly "1", Diagram when the chart module is present, and
		// always Misc last. For example, with the chart module present and the property unset, the
		// result is "Common,Layout,CSV,Diagram,Misc".
		String allTabNames = "Common,Layout,CSV";
		
		String ooreport = System.getProperty("ooreport");
		if(!J.isEmpty(ooreport) && ooreport.equals("1")) {
			allTabNames = allTabNames + ",OpenOffice";
		}
		
		if(chartReportModule) {
			allTabNames = allTabNames + ",Diagram";
		}
		
		allTabNames = allTabNames + ",Misc";
		
		// The same comma-separated list is stored as the document's Tabs property and given to the
		// toolbar and tabs components created next.
		document.setProperty("Tabs", Value.create(allTabNames));

		// Occupies 15 grid columns of row 0. y is then advanced twice, so row 1 stays empty before
		// the tabs header.
		ViewComponent c = createViewComponent(
			TOOLBAR,
			"Toolbar", 0, y, 15, 1, allTabNames );
		c.setBackgroundColor(shaded2);

		++y;
		++y;

		//
		// Header: Tabs
		//
		c = createViewComponent(
			TABS, "Tabs", 0, y, 15, 1, allTabNames );
		c.setBackgroundColor(shaded1);

		//
		// 'Misc' fields
		//
		++y;
		
		// Each tab lays out its fields from this same starting row. The last argument to
		// createViewComponent names the tab that the component belongs to.
		int y1 = y;
		
		// Each Misc and Layout entry is a label in grid column 0 and a field in column 1 bound to
		// the document value of that name.
		c = createViewComponent( LABEL, "Label_Datastore", 0, y, 3, 1, "Misc" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Datastore");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "Datastore", 1, y, 11, 1, "Misc" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_BulkOptimizer", 0, y, 3, 1, "Misc" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("BulkOptimizer");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "BulkOptimizer", 1, y, 11, 1, "Misc" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_BulkSize", 0, y, 3, 1, "Misc" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("BulkSize");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "BulkSize", 1, y, 11, 1, "Misc" );
		c.setBackgroundColor(shaded1);

		// Goes back to the first row for the Common tab's table.
		y = y1;

		TableComponent t;
		Geometry g;
		
		//
		// Parameters
		//
		t = addTable("CommonFields", new Geometry(15, 1, 0, y), (String)null, "Common" );
		t.setComponentSpacing(3);
		t.setBackgroundColor(shaded1);

		// Inside the table, g.next() moves one cell right and g.newLine() starts the next row,
		// giving label and field pairs.
		g = new Geometry();

		// Only the Name label is drawn in red.
		c = addLabel(g, "Name", t);
		c.setBackgroundColor(shaded1);
		c.setForegroundColor(Color.RED);
		((LocalizeableComponent)c).setAutoTranslate(true);
		g = g.next();
		c = addField(g, "Name", t);
		c.setBackgroundColor(shaded1);
		g = g.newLine();

		c = addLabel(g, "Title", t);
		c.setBackgroundColor(shaded1);
		((LocalizeableComponent)c).setAutoTranslate(true);
		g = g.next();
		c = addField(g, "Title", t);
		c.setBackgroundColor(shaded1);
		g = g.newLine();

		c = addLabel(g, "DocumentType", t);
		c.setBackgroundColor(shaded1);
		((LocalizeableComponent)c).setAutoTranslate(true);
		g = g.next();
		c = addField(g, "DocumentType", t);
		// This collection name matches the one written in the constructor, so the choice offers
		// the merged document types for this application.
		c.setBackgroundColor(shaded1);
		((FieldComponent)c).setCollection(
			application + "Report_AvailableDocumentTypes");
		((LocalizeableComponent)c).setAutoTranslate(true);
		((LocalizeableComponent)c).setCaptionsCategory("Document");
		g = g.newLine();

		// The time interval, maximum age and currency fields appear only when the feature preview
		// is active. Otherwise the table ends after DocumentType.
		if(!BsmVersion.getActivateFeaturePreview()) {
		
			//
			// Do nothing
			//
			
		} else {
		
			c = addLabel(g, "Time interval", t);
			c.setBackgroundColor(shaded1);
			((LocalizeableComponent)c).setAutoTranslate(true);
			g = g.next();
	
			// Sub-table
			TableComponent t2 = addTable("CommonFields_Figures", g, t);
			t2.setComponentSpacing(0);
			t2.setComponentPadding(0);
			t2.setBackgroundColor(shaded1);
			
			// This newLine is applied to the outer geometry g, not to gs, which has its own
			// coordinates inside the sub-table.
			g = g.newLine();
			Geometry gs = new Geometry();
			
			// Period takes its choices from the "NamedPeriod" collection and shows them translated
			// under the "Value.ChartPeriod" captions.
			c = addField(gs, "Period", t2);
			((FieldComponent)c).setCollection("NamedPeriod");
			((LocalizeableComponent)c).setCaptionsCategory("Value.ChartPeriod");
			c.setOpaque(false);
			((LocalizeableComponent)c).setAutoTranslate(true);
			((FieldComponent)c).setListMode(true);
			
			gs = gs.next();
			// Four-pixel spacer cells separate the three period fields.
			addSpace(gs, t2).setWidth("4");
			gs = gs.next();
			c = addField(gs, "PeriodStart", t2);
			c.setOpaque(false);
			((LocalizeableComponent)c).setAutoTranslate(true);
			
			gs = gs.next();
			addSpace(gs, t2).setWidth("4");
			gs = gs.next();
			c = addField(gs, "PeriodEnd", t2);
			c.setOpaque(false);
			((LocalizeableComponent)c).setAutoTranslate(true);
			
			gs = gs.next();
			g = g.next();
			
			// Interval is placed in the outer table t, in the cell after the sub-table.
			c = addField(g, "Interval", t);
			((FieldComponent)c).setCollection("TimeInterval");
			((LocalizeableComponent)c).setCaptionsCategory("Value.Period");
			c.setOpaque(false);
			((LocalizeableComponent)c).setAutoTranslate(true);
			g = g.newLine();
			
			c = addLabel(g, "Max figures age", t);
			c.setBackgroundColor(shaded1);
			((LocalizeableComponent)c).setAutoTranslate(true);
			g = g.next();
			c = addField(g, "MaxAge", t);
			c.setBackgroundColor(shaded1);
			g = g.newLine();
			
			// The Currency row exists only when the MultiCurrency2 module is present, and it takes
			// its choices from the "Currencies" query.
			if(application.hasModule("MultiCurrency2")) {
				c = addLabel(g, "Currency", t);
				c.setBackgroundColor(shaded1);
				((LocalizeableComponent)c).setAutoTranslate(true);
				g = g.next();
				c = addField(g, "Currency", t);
				((FieldComponent)c).setQuery("Currencies");
				c.setOpaque(false);
				g = g.newLine();
			}
			
		}
		
		// Because the Common table occupies a single grid row, endRow is the row just below it.
		// The longer Layout and CSV lists that start again at y1 do not move it.
		++y;

		int endRow = y;
		y = y1;

		// Layout fields use the same label and field pattern as Misc, with fields 12 columns wide.
		c = createViewComponent( LABEL, "Label_ReportPageBreak", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("PageBreak");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ReportPageBreak", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_LinesPerPage", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("LinesPerPage");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "LinesPerPage", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_PageCounter", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("PageCounter");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "PageCounter", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_HideSpaces", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("HideSpaces");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "HideSpaces", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowTitle", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowTitle");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowTitle", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowAutoringInformation", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowAutoringInformation");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowAutoringInformation", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_SumsOnly", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("SumsOnly");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "SumsOnly", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_GroupMode", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("GroupMode");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "GroupMode", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowSubTotals", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowSubTotals");
		((LocalizeableComponent)c).setAutoTranslate(true);
		// The SubTotals field carries the "ShowSums" choices. Its label says ShowSubTotals, and
		// the ShowSubTotals document value gets no field in this view.
		c = createViewComponent( FIELD, "SubTotals", 1, y, 12, 1, "Layout" );
		((FieldComponent)c).setCollection("ShowSums");
		((LocalizeableComponent)c).setCaptionsCategory("Value.ShowSums");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowTotals", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowTotals");
		((LocalizeableComponent)c).setAutoTranslate(true);
		// The same pairing applies here: the Totals field uses the "ShowSums" collection under the
		// ShowTotals label.
		c = createViewComponent( FIELD, "Totals", 1, y, 12, 1, "Layout" );
		((FieldComponent)c).setCollection("ShowSums");
		((LocalizeableComponent)c).setCaptionsCategory("Value.ShowSums");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowIndex", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowIndex");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowIndex", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowIdAsLink", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowIdAsLink");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowIdAsLink", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowHeader", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowHeader");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowHeader", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ReportHeader", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Report Header");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ReportHeader", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ReportFooter", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Report Footer");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ReportFooter", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_PageHeader", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Page Header");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "PageHeader", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_PageFooter", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Page Footer");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "PageFooter", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_DefaultFont", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Default Font");
		((LocalizeableComponent)c).setAutoTranslate(true);
		// Both font fields take their choices from the same "ReportFonts" collection.
		c = createViewComponent( FIELD, "DefaultFont", 1, y, 12, 1, "Layout" );
		((FieldComponent)c).setCollection("ReportFonts");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_DefaultFontSize", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Default Font Size");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "DefaultFontSize", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_TitleFontSize", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Title Font Size");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "TitleFontSize", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_SumsBold", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Sums Bold");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "SumsBold", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_SumsItalic", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Sums Italic");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "SumsItalic", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_SumsBackgroundColor", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Sums BackgroundColor");
		((LocalizeableComponent)c).setAutoTranslate(true);

		// The SubType property is set on the document before the field for SumsBackgroundColor is
		// created, and this repeats on every rebuild.
		document.setProperty("SumsBackgroundColor", "SubType", new Value("COLOR"));
		c = createViewComponent( FIELD, "SumsBackgroundColor", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_SumsFont", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Sums Font");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "SumsFont", 1, y, 12, 1, "Layout" );
		((FieldComponent)c).setCollection("ReportFonts");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_SumsFontSize", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Sums Font Size");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "SumsFontSize", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_AlternativeBackgroundColor", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Alternative BackgroundColor");
		((LocalizeableComponent)c).setAutoTranslate(true);

		// The same COLOR subtype is set for the alternating row background field.
		document.setProperty("AlternativeBackgroundColor", "SubType", new Value("COLOR"));
		c = createViewComponent( FIELD, "AlternativeBackgroundColor", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		
		++y;
		c = createViewComponent( LABEL, "Label_WrapTextInCells", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Wrap Text in cells (XLS)");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "WrapTextInCells", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		

		++y;
		c = createViewComponent( LABEL, "Label_FixHeader", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Fix header (XLS)");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "FixHeader", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_PaperSize", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Paper Size");
		((LocalizeableComponent)c).setAutoTranslate(true);
		// Binds to the server collection that the constructor creates when it is missing.
		c = createViewComponent( FIELD, "PaperSize", 1, y, 12, 1, "Layout" );
		((FieldComponent)c).setCollection("Report_PaperSizes");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_LandscapeMode", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Landscape Mode");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "LandscapeMode", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_CollectionDisplay", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("CollectionDisplay");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "CollectionDisplay", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ClassicDurationFormat", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Classic Duration Format");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ClassicDurationFormat", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowEmptyTables", 0, y, 3, 1, "Layout" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowEmptyTables");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowEmptyTables", 1, y, 12, 1, "Layout" );
		c.setBackgroundColor(shaded1);

		// The CSV tab starts again at the first content row.
		y = y1;

		c = createViewComponent( LABEL, "Label_CSVValueSeparator", 0, y, 3, 1, "CSV" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Separator");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "CSV_ValueSeparator", 1, y, 12, 1, "CSV" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_CSV_CollectionSeparator", 0, y, 3, 1, "CSV" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ListSeparator");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "CSV_CollectionSeparator", 1, y, 12, 1, "CSV" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_CSV_ReplaceLineFeeds", 0, y, 3, 1, "CSV" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ReplaceLineFeeds");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "CSV_ReplaceLineFeeds", 1, y, 12, 1, "CSV" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_CSV_UseAlwaysQuotes", 0, y, 3, 1, "CSV" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("UseAlwaysQuotes");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "CSV_UseAlwaysQuotes", 1, y, 12, 1, "CSV" );
		c.setBackgroundColor(shaded1);

		// The template tab fields are always created, even when that tab is not in the list. The
		// tab argument still attaches them to a tab by name.
		y = y1;
		c = createViewComponent( LABEL, "Label_OpenOffice_Template", 0, y, 3, 1, "OpenOffice" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("OpenOffice template");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "OpenOffice_Template", 1, y, 12, 1, "OpenOffice" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_OpenOffice_OutputFormat", 0, y, 3, 1, "OpenOffice" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("OutputFormat");
		((LocalizeableComponent)c).setAutoTranslate(true);
		// The output format choices come from the "Printing_OutputMode" collection.
		c = createViewComponent( FIELD, "OpenOffice_OutputFormat", 1, y, 12, 1, "OpenOffice" );
		((FieldComponent)c).setCollection("Printing_OutputMode");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_OpenOffice_TableName", 0, y, 3, 1, "OpenOffice" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("OpenOffice_TableName");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "OpenOffice_TableName", 1, y, 12, 1, "OpenOffice" );
		c.setBackgroundColor(shaded1);

		// The Diagram tab fields are created whether or not the chart module is present.
		y = y1;

		c = createViewComponent( LABEL, "Label_ChartType", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Chart type");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ChartType", 1, y, 12, 1, "Diagram" );
		((FieldComponent)c).setCollection("ReportDesigner_ChartTypes");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ChartFileFormat", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("File format");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ChartFileFormat", 1, y, 12, 1, "Diagram" );
		((FieldComponent)c).setCollection("ReportDesigner_ChartFileFormats");
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ChartWidth", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Width");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ChartWidth", 1, y, 12, 1, "Diagram" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ChartHeight", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Height");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ChartHeight", 1, y, 12, 1, "Diagram" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ChartLegend", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("Legend");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ChartLegend", 1, y, 12, 1, "Diagram" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowSubTotalsInCharts", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowSubTotalsInCharts");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowSubTotalsInCharts", 1, y, 12, 1, "Diagram" );
		c.setBackgroundColor(shaded1);

		++y;
		c = createViewComponent( LABEL, "Label_ShowTotalsInCharts", 0, y, 3, 1, "Diagram" );
		c.setBackgroundColor(shaded1);
		((LabelComponent)c).setCaption("ShowTotalsInCharts");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c = createViewComponent( FIELD, "ShowTotalsInCharts", 1, y, 12, 1, "Diagram" );
		c.setBackgroundColor(shaded1);

		// The separator, buttons and column table continue directly below the Common table,
		// regardless of how long the other tabs are.
		y = endRow;

		// The row number is part of the label name, so the separator's name stays unique within
		// the grid.
		c = createViewComponent(
			LABEL, "Label_Sep_" + y, 0, y, 15, 1, "Common" );
		((LabelComponent)c).setCaption( "<hr size=\"1\" noshade=\"true\" >" );

		//
		// BUTTONS
		//

		++y;

		// This table spans 5 grid columns. Its cells are placed by the geometry g below, using
		// table-relative coordinates.
		c = add(TABLE,
			    "ActionAndButtonTable", new Geometry(5, 1, 0, y), null, "Common");
		((TableComponent)c).setComponentSpacing( 2 );

		// The geometry starts one cell to the left (x = -1), so the first g = g.next() places the
		// Remove button in the first cell.
		g = new Geometry(1, 1, -1, 0);

		// Each "actionEvent:Name" command reaches actionPerformed and then the action helper. The
		// methods remove, invert, top, up, down, bottom and reloadFlags each modify the document
		// and call update.
		c = addButton(g = g.next(), null, "remove_b1_lightgray_16.gif", "Remove", "actionEvent:Remove", "ActionAndButtonTable");
		c = addButton(g = g.next(), null, "invert_b1_lightgray_16.gif",  "Invert", "actionEvent:Invert", "ActionAndButtonTable");

		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "15" );

		c = addButton(g = g.next(), null, "scroll_top_b1_lightgray_16.gif", "Top",    "actionEvent:Top",    "ActionAndButtonTable");
		c = addButton(g = g.next(), null, "scroll_up_b1_lightgray_16.gif", "Up",     "actionEvent:Up",     "ActionAndButtonTable");
		c = addButton(g = g.next(), null, "scroll_down_b1_lightgray_16.gif", "Down",   "actionEvent:Down",   "ActionAndButtonTable");
		c = addButton(g = g.next(), null, "scroll_bottom_b1_lightgray_16.gif", "Bottom", "actionEvent:Bottom", "ActionAndButtonTable");

		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "40" );

		// On the first build the document has no ShowData value. All five flags are then added
		// from user preferences with their defaults, and the document state is saved and restored
		// so that adding them does not count as a user change.
		if(!document.has("ShowData")) {
			byte state = document.getState();
			document.addValue("ShowData", new Value(getFlag("ShowData", true)));
			document.addValue("ShowDiagram", new Value(getFlag("ShowDiagram", false)));
			document.addValue("ShowFormat", new Value(getFlag("ShowFormat", false)));
			document.addValue("ShowFigure", new Value(getFlag("ShowFigure", false)));
			document.addValue("ShowImport", new Value(getFlag("ShowImport", false)));
			document.setState(state);
		} else {
			/*
			 * Since the document has been loaded, store these flags:
			 */
			setFlag("ShowData", document.booleanValue("ShowData"));
			setFlag("ShowDiagram", document.booleanValue("ShowDiagram"));
			setFlag("ShowFormat", document.booleanValue("ShowFormat"));
			setFlag("ShowFigure", document.booleanValue("ShowFigure"));
			setFlag("ShowImport", document.booleanValue("ShowImport"));
		}

		// The flags are read once per build and decide which header cells and row cells exist.
		// They must agree in both places, or cells would fall under the wrong header.
		final boolean showData = document.booleanValue("ShowData");
		final boolean showDiagram = document.booleanValue("ShowDiagram");
		final boolean showFormat = document.booleanValue("ShowFormat");
		final boolean showFigure = document.booleanValue("ShowFigure");
		// Import columns need all three: the BETA switch, allowImport, and the user's ShowImport
		// flag.
		final boolean showImport = ReportManager.BETA && allowImport && document.booleanValue("ShowImport");

		c = addLabel(g = g.next(), application.getCaption("System", "Show") + ":", "ActionAndButtonTable");
		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "20" );

		c = addLabel(g = g.next(), application.getCaption("Report", "Data"), "ActionAndButtonTable");
		c = addField(g = g.next(), "ShowData", "ActionAndButtonTable");
		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "20" );

		c = addLabel(g = g.next(), application.getCaption("Report", "Diagram"), "ActionAndButtonTable");
		c = addField(g = g.next(), "ShowDiagram", "ActionAndButtonTable" );
		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "20" );

		c = addLabel(g = g.next(), application.getCaption("Report", "Format"), "ActionAndButtonTable");
		c = addField(g = g.next(), "ShowFormat", "ActionAndButtonTable" );
		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "20" );

		c = addLabel(g = g.next(), application.getCaption("Report", "Figure"), "ActionAndButtonTable");
		c = addField(g = g.next(), "ShowFigure", "ActionAndButtonTable" );
		
		// The Import checkbox follows the same BETA and allowImport conditions as showImport, but
		// not the flag itself, so the user can still switch it on.
		if(ReportManager.BETA && allowImport) {
			c = addSpace(g = g.next(), "ActionAndButtonTable");
			c.setWidth( "20" );
			c = addLabel(g = g.next(), application.getCaption("Report", "Import"), "ActionAndButtonTable");
			c = addField(g = g.next(), "ShowImport", "ActionAndButtonTable" );
		}
		
		c = addSpace(g = g.next(), "ActionAndButtonTable");
		c.setWidth( "20" );

		// Reload is the only way to apply changed Show checkboxes. reloadFlags simply calls
		// update, which reads the flags again.
		c = addButton(g = g.next(), null, "reload_b1_lightgray_16.gif",
					  application.getCaption("Tooltip", "Reload"),
					  "actionEvent:ReloadFlags", "ActionAndButtonTable");

		c = addSpace(g = g.newLine(), "ActionAndButtonTable");

		// 
		// REPORT COLUMNS
		//
		++y;

		// The column table takes the row after the button table and spans the full 15 columns of
		// the Common tab.
		c = createViewComponent(
			TABLE, "FieldsTable", 0, y,
			15, 1, "Common" );
		((TableComponent)c).setComponentSpacing( 1 );

		// From here on, y and x are coordinates inside FieldsTable, so both restart at 0.
		y = 0;
		// Header cells are placed in the same order as the row cells below, so x must advance
		// identically in both. For example, with every flag off, the header is arrow 0, # 1,
		// content 2, a two-column space 3 to 4, Visible 5 and # 6. A row is then Select 0, number
		// 1, FieldName 2, More 3, ValueBasedFormat 4, Visible 5 and number 6.
		int x = 0;

		c = createViewComponent(
			LABEL, "Label_Arrow", x++, y, 1, 1, "Common", "FieldsTable");
		((LabelComponent)c).setImage("thin_arrow_down.gif");
		c.setBackgroundColor(listHeader);

		c = createViewComponent(
			LABEL, "Label_Index", x++, y, 1, 1, "Common", "FieldsTable");
		((LabelComponent)c).setCaption("#");
		c.setBackgroundColor(listHeader);

		c = createViewComponent(
			LABEL, "Label_ColumnContent", x++, y, 1, 1, "Common", "FieldsTable");
		if(!BsmVersion.getActivateFeaturePreview()) {
			((LabelComponent)c).setCaption("Column content");
		} else {
			((LabelComponent)c).setCaption("Column content  (* Figure)");
		}
		((LocalizeableComponent)c).setAutoTranslate(true);
		c.setBackgroundColor(listHeader);

		// The two-column blank header cell sits above the More and ValueBasedFormat buttons of
		// every row.
		c = createViewComponent(
			EMPTY, "Space_" + x + "_" + y, x, y, 2, 1, "Common", "FieldsTable");
		x += 2;
		c.setBackgroundColor(listHeader);

		// With showData, three headers (Aggregate, Group, PageBreak) come before Visible and two
		// (Sort Key, Asc) after it. This shifts each later column by five.
		if(showData) {
			c = createViewComponent(
				LABEL, "Label_Aggregate", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Aggregate");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);

			c = createViewComponent(
				LABEL, "Label_Group", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Group");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);

			c = createViewComponent(
				LABEL, "Label_PageBreak", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("PageBreak");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}

		c = createViewComponent(
			LABEL, "Label_Visible", x++, y, 1, 1, "Common", "FieldsTable");
		((LabelComponent)c).setCaption("Visible");
		((LocalizeableComponent)c).setAutoTranslate(true);
		c.setBackgroundColor(listHeader);
		
		if(showData) {
			c = createViewComponent( LABEL, "Label_SortKey", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Sort Key");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
	
			c = createViewComponent( LABEL, "Label_Asc", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Asc");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}

		c = createViewComponent(
			LABEL, "Label_Index2", x++, y, 1, 1, "Common", "FieldsTable");
		((LabelComponent)c).setCaption("#");
		c.setBackgroundColor(listHeader);

		// The ChartData header needs both the Diagram flag and the chart module, which is the same
		// test used for the ChartData_ cell in each row.
		if(showDiagram && chartReportModule) {
			c = createViewComponent(
				LABEL, "Label_ChartData", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("ChartData");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}

		if(showFormat) {
			c = createViewComponent(
				LABEL, "Label_Caption", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Caption");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}

		// This single header covers the NumberFormat_ cell, which the rows create when either the
		// format or the import flag is on.
		if(showFormat || showImport) {
			c = createViewComponent(
				LABEL, "Label_NumberFormat", x++, y, 1, 1, "Common", "FieldsTable");

			// Each help link is added only if its system property is set. Both links are separated
			// by "&nbsp;/&nbsp;", and a single link goes on its own line.
			String dateFormatLink = System.getProperty("bsm.link.dateFormat");
			String numberFormatLink = System.getProperty("bsm.link.numberFormat");

			String caption = "Format";

			if( dateFormatLink != null ) {
				// The link text is the localized "DateFormat" caption, and the link opens in a
				// window or frame named "help". For example, with both properties set, the caption
				// becomes "Format<br>" followed by the date link, "&nbsp;/&nbsp;" and then the
				// number link.
				dateFormatLink = "<a href=\"" + dateFormatLink + "\" target=\"help\">" + application.getCaption("Report", "DateFormat") + "</a>";
				caption = caption + "<br>" + dateFormatLink;
			}

			if( numberFormatLink != null ) {
				numberFormatLink= "<a href=\"" + numberFormatLink+ "\" target=\"help\">" + application.getCaption("Report", "NumberFormat") + "</a>";
				if( dateFormatLink != null ) {
					caption = caption + "&nbsp;/&nbsp;" + numberFormatLink;
				} else {
					caption = caption + "<br>" + numberFormatLink;
				}
			}

			((LabelComponent)c).setCaption(caption);
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}
		
		if(showFormat) {
			c = createViewComponent(
				LABEL, "Label_ColumnWidth", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Width (%/pixel)");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}

		// The Periodic and Flat headers, like their row cells, also require the feature preview to
		// be active.
		if(showFigure && BsmVersion.getActivateFeaturePreview()) {
		
			c = createViewComponent(
				LABEL, "Label_PeriodicColumnMode", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Periodic");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			
			c = createViewComponent(
				LABEL, "Label_Flat", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Flat");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		
		}

		// Eight import headers are added, matching the eight import cells that each row creates
		// under the same flag.
		if(showImport) {
			c = createViewComponent(
				LABEL, "Label_IsImported", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("IsImported");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_ImportKey", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("ImportKey");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_ImportColumn", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("ImportColumn");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_LookupField", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("LookupField");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_Pattern", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Pattern");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_Mapping", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Mapping");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_DefaultValue", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("DefaultValue");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
			c = createViewComponent(
				LABEL, "Label_AutoTranslate", x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("Translate");
			((LocalizeableComponent)c).setAutoTranslate(true);
			c.setBackgroundColor(listHeader);
		}

		// One grid row per report column, plus an extra row directly below any column whose field
		// name is a formula.
		for(int i = 0; i < columnCount; ++i) {

			// The selection is read from each row's Select_ value, which is the checkbox created
			// in the first cell of that row.
			boolean selected = get(document, i,  "Select_").booleanValue();
			// Rows alternate colors by index: row 0 uses shaded2, row 1 white, row 2 shaded2. A
			// selected row uses the selection color instead.
			Color lineColor = i % 2 == 0 ? shaded2 : Color.WHITE;

			if(selected) {
				lineColor = vc.getSelectedColor();
			}

			x = 0;
			++y;

			c = createViewComponent(
				FIELD, "Select_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			c.setBackgroundColor(lineColor);

			c = createViewComponent(
				LABEL, "Label_Column_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("" + (i + 1) + ".");
			c.setBackgroundColor(lineColor);

			// Every FieldName_ choice reads this designer's own collection. Migration fills it
			// with the available fields and the formula and period placeholders.
			c = createViewComponent(
				FIELD, "FieldName_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			((FieldComponent)c).setCollection(this.uniqueFieldsCollectionName());
			((FieldComponent)c).setStyle(
				"width:" + selectionWidth + "px");
			c.setBackgroundColor(lineColor);

			// The command embeds the row index, for example "actionEvent:More_3". actionPerformed
			// takes the index back from the text after "More_".
			c = createViewComponent( BUTTON, "More_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			((ButtonComponent)c).setOnAction("actionEvent:More_" + i);
			((LabelComponent)c).setImage("more_b1_lightgray_22.gif");
			c.setBackgroundColor(lineColor);

			c = createViewComponent(
				BUTTON, "ValueBasedFormat_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			((ButtonComponent)c).setOnAction("actionEvent:ValueBasedFormat_" + i);
			// The button shows the lit traffic light image only when the column has a non-null
			// value-based format.
			Value valueBasedFormat = get(document, i,  "ValueBasedFormat_");
			if(valueBasedFormat != null && !valueBasedFormat.isNull()) {
				((LabelComponent)c).setImage("traffic_light_b1_lightgray_22.gif");
			} else {
				((LabelComponent)c).setImage("traffic_light_off_b1_lightgray_22.gif");
			}

			if(showData) {
				c = createViewComponent(
					FIELD, "Aggregate_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setCollection(
					collections.aggregations().getCollectionName());
				((LocalizeableComponent)c).setAutoTranslate(true);
				// The captions category is set on the document property on each rebuild, so the
				// aggregate choices are always shown translated under
				// "Value.ReportDesigner_Aggregations".
				document.setProperty(
					"Aggregate_" + i, "CaptionsCategory",
					new Value("Value.ReportDesigner_Aggregations"));
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "Group_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "PageBreak_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
			}

			c = createViewComponent(
				FIELD, "Visible_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			c.setBackgroundColor(lineColor);

			if(showData) {
				c = createViewComponent(
					FIELD, "SortKey_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 3 );
				((FieldComponent)c).setCharacterCounter(false);
	
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "Asc_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
			}

			// A second row number is placed after the basic cells, so a row can be identified on
			// the right side of a wide table.
			c = createViewComponent(
				LABEL, "Label_Column2_" + i, x++, y, 1, 1, "Common", "FieldsTable");
			((LabelComponent)c).setCaption("" + (i + 1) + ".");
			c.setBackgroundColor(lineColor);

			if(showDiagram && chartReportModule) {
				c = createViewComponent(
					FIELD, "ChartData_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setCollection(
					collections.chartData().getCollectionName());
				document.setProperty("ChartData_" + i, "CaptionsCategory", new Value("Value.ChartData"));
				c.setBackgroundColor(lineColor);
			}

			if(showFormat) {
				c = createViewComponent(
					FIELD, "Caption_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setCharacterCounter(false);
				c.setBackgroundColor(lineColor);
			}

			if(showFormat || showImport) {
				c = createViewComponent(
					FIELD, "NumberFormat_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setCharacterCounter(false);
				((FieldComponent)c).setTextColumns( 7 );
				c.setBackgroundColor(lineColor);
			}

			if(showFormat) {
				c = createViewComponent(
					FIELD, "ColumnWidth_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 5 );
				c.setBackgroundColor(lineColor);
			}

			
			// Periodic and Flat cells appear only with both the Figure flag and the feature
			// preview active, which matches their headers.
			if(showFigure && BsmVersion.getActivateFeaturePreview()) {
				c = createViewComponent(
					FIELD, "PeriodicColumnMode_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setCollection("PeriodicColumnMode");
				document.setProperty("PeriodicColumnMode_" + i, "CaptionsCategory", new Value("Value.PeriodicColumnMode"));
				c.setBackgroundColor(lineColor);
				((LocalizeableComponent)c).setCaptionsCategory("Value.PeriodicColumnMode");
				((LocalizeableComponent)c).setAutoTranslate(true);
				
				c = createViewComponent(
					FIELD, "Flat_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
			}

			// The text widths of the import cells (7, 12, 12, 25, 12, 12) set how many characters
			// each input shows.
			if(showImport) {
				c = createViewComponent(
					FIELD, "IsImported_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "ImportKey_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "ImportColumn_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 7 );
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "LookupField_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 12 );
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "Pattern_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 25 );
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "Mapping_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 12 );
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "DefaultValue_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 12 );
				c.setBackgroundColor(lineColor);
	
				c = createViewComponent(
					FIELD, "AutoTranslate_" + i, x++, y, 1, 1, "Common", "FieldsTable");
				c.setBackgroundColor(lineColor);
			}
			

			// If FieldName_ holds a formula, y is advanced again, and an editor two rows high and
			// 80 characters wide is placed from grid column 2 across 10 columns. It is colored
			// like its column row.
			String fieldNameI = get(document, i, "FieldName_").stringValue();
			if(fieldNameI != null && ReportUtils.isFormula(fieldNameI, application)) {
				++y;
				String name = "Formula_" + i;
				c = createViewComponent(
					FIELD, name, 2, y, 10, 1, "Common", "FieldsTable");
				((FieldComponent)c).setTextColumns( 80 );
				((FieldComponent)c).setTextRows( 2 );
				((FieldComponent)c).setCharacterCounter(false);
				c.setBackgroundColor(lineColor);
			}

		}

		// The rebuilt components are shown. If clearing reset the selected tab, the saved tab is
		// selected again and the view is redrawn once more.
		redisplay();

		if(getTabs().getSelectedTabIndex() != selectedTab) {
			getTabs().select(selectedTab);
			redisplay();
		}

	}


	/**
	 * Reads the value named by the prefix plus the row index, for example index 2 and "Select_"
	 * give the "Select_2" value, with the lookup done by ReportUtils.
	 */
	private Value get(Document document, int index, String name) {
		return ReportUtils.get(document, index, name);
	}
	
	
	/**
	 * For example, if the generator gave this instance the id 7, the collection is named
	 * "ReportDesignerFieldNames_7".
	 */
	private String uniqueFieldsCollectionName() {
		return "ReportDesignerFieldNames_" + uniqueId;
	}


	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		final Document document = getDocument();

		// For example, the command "More_4" gives index 4, and that row's FieldName_ value decides
		// what happens.
		if(e.getActionCommand().startsWith("More_")) {

			int index = Value.toInt( e.getActionCommand().substring("More_".length()) );
			String fieldName = get(document, index, "FieldName_").stringValue();

			// A blank or missing field name means there is nothing to expand, so the method
			// returns without reaching the validity check at its end.
			if(fieldName == null || fieldName.trim().length() == 0) {
				/*
				 * Pressing this button MUST be done
				 * after a field name has been selected
				 */
				return;
			}

			// A name ending in "..." stands for a field with more fields below it. For
			// "Customer...", the prefix "Customer" is passed to Migration, which adds the nested
			// fields to this designer's collection. Only a redisplay is needed, because no row
			// changes.
			if(fieldName.endsWith("...")) {
				fieldName = fieldName.substring(0, fieldName.length() - "...".length());
				Migration.moreAvailableFields(
					application, this, previewData, fieldName,
					uniqueFieldsCollectionName(), null );
				redisplay();
			} else {
				// Otherwise rebuild the view
				update();
			}

		} else if(e.getActionCommand().startsWith("ValueBasedFormat_")) {

			// The column index is whatever follows "ValueBasedFormat_" in the command. It is
			// passed to Migration wrapped in a Value.
			int index = Value.toInt( StringUtils.after(e.getActionCommand(), "ValueBasedFormat_") );
			Migration.valueBasedFormats(application, previewData, this, new Value(index));

		} else {

			// All remaining commands, such as the toolbar and row buttons, are handled by the
			// helper created in the constructor.
			actionHelper.handle( e );

		}

        // After any handled command, entries in the document's validity set are turned into a log
        // and shown to the user.
        if((document.getValidity() != null) && (document.getValidity().size() > 0)) {
            showLog(document.getValidity().createLog(document));
        }
		
	}

	
	/**
	 * Called when the period has been confirmed.
	 */
	public void onConfirm_Period(ActionEvent actionEvent, View v) throws BsmException {
		// Delegates the period confirmation for the working document to Migration.
		Migration.confirmPeriod(application, getDocument());
	}
	
	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void top(ActionEvent actionEvent, View v) throws BsmException {

		// Moves the selected rows and then rebuilds, because row order and colors are laid out
		// only by update. The same pattern is used by up, down and bottom.
		top();
		update();

	}
	
	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void up(ActionEvent actionEvent, View v) throws BsmException {

		up();
		update();

	}
	
	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void down(ActionEvent actionEvent, View v) throws BsmException {
		
		down();
		update();

	}
	
	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void bottom(ActionEvent actionEvent, View v) throws BsmException {
		
		bottom();
		update();

	}



	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void remove(ActionEvent actionEvent, View v) throws BsmException {
		
		// delete already keeps columnCount up to date. validate is then applied to the document
		// with that count, and its result becomes the new count before the rebuild.
		delete();
		columnCount = ReportUtils.validate(document, columnCount);
		update();
		
	}

	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void invert(ActionEvent actionEvent, View v) throws BsmException {

		// Only Select_ values change. The rebuild repaints the selection colors.
		invert();
		update();
		
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void reloadFlags(ActionEvent actionEvent, View v) throws BsmException {
		
		// No document change is made. Rebuilding reads the Show checkboxes again and adds or
		// removes the matching columns.
		update();
		
	}
	
	

	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void afterToolbarAction(ActionEvent actionEvent, View v) throws BsmException {

		// Save flag
		boolean needSave = (document.getState() == Document.SAVED);
		
		// A toolbar action may have changed the document's values, so the names are translated and
		// the column count is taken again from the document itself, not from the previous field.
		translateReport();
		columnCount = ReportUtils.countColumns(document);
		update();
		
		// If the document was saved before the action, it is marked unchanged and saved again.
		// This keeps the translation edits from making it look modified.
		if(needSave) {
			document.setUnchanged();
			document.setState(Document.SAVED);
		}

	}
	
	/**
	 * If the report document contains internalized
	 * field names *and* the report "HasInternalFieldnames" 
	 * flag is set, then this function translates
	 * these internalized field names into
	 * readable language.<p/>
	 * If invoked, this function also resets the
	 * "HasInternalFieldnames" attribute. 
	 * <p/>
	 * This function may be called without 
	 * any harm even with a new
	 * document.
	 */
	private void translateReport() {
	
		// Works on the working document, whose FieldName_ values may hold internal paths copied
		// from the definition.
		Document document = getDocument();

		/**
		 * Only convert column names to "readable" language
		 * if the "HasInternalFieldnames" property is set.
		 */
		if(!document.hasValue("HasInternalFieldnames") ||
		   !document.booleanValue("HasInternalFieldnames")) {
			// Without the flag set to true, no values are touched, not even the flag itself.
			return;
		}
	
		// Scans from index 0 and stops at the first missing FieldName_ value, so columns after a
		// gap are not visited.
		for(int i=0; document.hasValue("FieldName_" + i); ++i) {

			String file_name_path = document.stringValue("FieldName_" + i);
			
			// The three branches are: plain field paths are translated, formulas are localized
			// only when marked valid and internalized, and period columns get the period
			// placeholder.
			if(file_name_path != null &&
			   !ReportUtils.isFormula(file_name_path, application) &&
			   !ReportUtils.isPeriods(file_name_path, application)) {

				// Ends with " *" => Figure
				String language_name_path = file_name_path;
				boolean is_figure = false;
				// A trailing " *" marks a figure. It is removed before translation and added back
				// afterward. For example, "Customer.Name *" is translated as "Customer.Name" and
				// then gets " *" again.
				if(language_name_path.endsWith(" *")) {
					language_name_path = 	language_name_path.substring(0, language_name_path.length() - " *".length());
					is_figure = true;
				}

				try {
					language_name_path = captionProc.translate(application, language_name_path);
					if(is_figure) {
						language_name_path = language_name_path + " *";
					}
					// The translated flag is cleared and the readable name is stored. If
					// translation throws LocalizationException, both steps are skipped and the
					// internal path stays.
					ReportUtils.setTranslatedFlag(document, i, false);
					document.setValue("FieldName_" + i, language_name_path);
				} catch (LocalizationException e) {}

			} else if(	file_name_path != null && 
						ReportUtils.isFormula(file_name_path, application) &&
						document.booleanValue("FormulaIsValidAndInternalized_" + i)) {
				// The field name is replaced by the formula placeholder first. If parsing or
				// localization then fails, Formula_ keeps its internal text.
				document.setValue(
					"FieldName_" + i, "(" + application.getCaption("Report", "Formula") + ")");
				String file_formula = document.stringValue("Formula_" + i);
				
				try {
					Expression e = Expression.parse(file_formula);
					String language_formula = e.toLocalizedString(application, captionProc);
					// A null result and the literal text "null" are both ignored, so an empty
					// localization never overwrites the stored formula.
					if(language_formula != null && !language_formula.equals("null")) {
						document.setValue("Formula_" + i, language_formula);
					}
					ReportUtils.setTranslatedFlag(document, i, false);
				} catch (ParseException e) {
				} catch (LocalizationException e) {}
			} else if(file_name_path != null &&
			   ReportUtils.isPeriods(file_name_path, application)) {
				// Period columns need no translation. Only the placeholder caption is written.
				document.setValue(
					"FieldName_" + i,
					"(" + application.getCaption("Report", "Periods") + ")");
			}
		}
		
		// Cleared even if some entries failed, so later calls do not translate the same document
		// again.
		document.setValue("HasInternalFieldnames", false);
	
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void createDefaultReport(ActionEvent actionEvent, View v) throws BsmException {

		// Nothing happens unless DocumentType is set and not blank.
		String documentType = document.stringValue("DocumentType");
		if(documentType != null && documentType.trim().length() > 0) {
			// The template is looked up in the application's current datastore. The report's
			// Datastore value is not used here.
			DocumentTemplate template = 
				Templates.getTemplate(
					application,
					application.getCurrentDatastore().getName(),
					documentType);
			ReportDefinition reportDefinition = 
				new StandardReport(
					application,
					document.stringValue("Name"),
					template);
			// The generated standard report replaces the working document through setDefinition,
			// which also recounts the columns.
			Document definition = reportDefinition.toDocument(application);
			setDefinition(definition);
			// The field collection is filled again for the new definition's column names before
			// the GUI is rebuilt.
			Migration.findAvailableFields(application, 
										  previewData, 
										  this, 
										  uniqueFieldsCollectionName(), 
										  formulaCaption,
										  periodsCaption,
										  getNames(definition), linkedFieldNames, nonLinkedFieldNames);
			update();
		}

	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void showAvailableReports(ActionEvent actionEvent, View v) throws BsmException {
	
		ReportUtils.showAvailableReports(application);
	
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void createBlock(ActionEvent actionEvent, View v) throws BsmException {
	
		// Opens a new document of type Block in the Blocks datastore.
		application.show(
			application.create("Blocks", "Block"));
	
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void showBlocks(ActionEvent actionEvent, View v) throws BsmException {
	
		// Runs an empty Query against Blocks and shows the result list.
		application.show(
			application.perform(new Query(), "Blocks"));
	
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void preview(ActionEvent actionEvent, View v) throws BsmException {
		
		// Without preview data, an error caption is shown and no report is built.
		if(previewData == null) {
			showError(application.getCaption("System", "No data found"));
		} else {
			// The preview is built from the current working document, so unsaved edits are
			// included.
			ReportDefinition definition = new ReportDefinition(getDocument());
			Migration.preview( 
				application,
				definition, 
				previewData, 
				this, 
				previewFormat );
		}
	
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 */
	public void showParameters(ActionEvent actionEvent, View v) {
		
		Migration.showParameters(application);
	
	}
	
	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void importData(ActionEvent actionEvent, View v) throws BsmException, IOException, ParseException {
	
		// The importer and provider container are application instances. The import configuration
		// is derived from the working document and the template that Migration chooses for the
		// preview data.
		Importer importer = ImporterImpl.getInstance(application);
		ProviderContainer pc = ProviderContainerImpl.getInstance(application);
		
		DocumentTemplate template = Migration.getTemplate(application, previewData, this);
		ImportConfig config = new ReportBasedImportConfig(document, template);
		
		// Creating the import view is the whole action. The reference is not kept.
		new ImportView(application, null, config, importer, pc, null, null, null);
	
	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void previewInFormat(ActionEvent actionEvent, View v) throws BsmException {
		
		// The same no-data check as in preview, performed before the format dialog opens.
		if(previewData == null) {

			showError(application.getCaption("System", "No data found"));

		} else {
	
			String message = application.getCaption("Application", "Please select");
			// A temporary one-field document holds the choice, which is preset to the current
			// preview format's name and limited to ReportManager's output formats collection.
			Document d = new Document(application);
			d.addValue("Format", new Value(previewFormat.getName()), false);
			d.setProperty("Format", "Collection", 
				ReportManager.getOutputFormatsCollectionName(application));
			// Confirming the field triggers the SelectPreviewFormatOK command, which is handled by
			// selectPreviewFormatOK with the dialog view as v.
			d.setProperty("Format", "OnConfirm", "actionEvent:SelectPreviewFormatOK");
			application.show(
				new SimpleInputDialog(
					message,
					d,
					this,
					"SelectPreviewFormat",
					"SelectPreviewFormat"));
		
		}

	}


	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void selectPreviewFormatOK(ActionEvent actionEvent, View v) throws BsmException {
	
		String formatName = v.getDocument().stringValue("Format");
		// If OutputFormat.forName throws ClassNotFoundException, previewFormat keeps its previous
		// value and the preview still runs with it.
		try {
			previewFormat = OutputFormat.forName(formatName);
		} catch (ClassNotFoundException e) { }
		// The dialog is closed before the preview starts.
		application.close(v);
		ReportDefinition definition = new ReportDefinition(getDocument());
		Migration.preview( 
			application,
			definition, 
			previewData, 
			this, 
			previewFormat );

	}
	
	
	/**
	 * This is called when the given action event occurs in this application.
	 *
	 * @param	actionEvent		The action event.
	 * @throws	BsmException	In case any error occurs.
	 */
	public void selectPreviewFormatCancel(ActionEvent actionEvent, View v) throws BsmException {
		
		// Closes the dialog without changing the preview format.
		application.close(v);

	}


	/**
	 * Sets the value in a certain column and a row.
	 *
	 * @param	row		The row.
	 * @param	col		The column.
	 * @param	v		The actual value to be set.
	 */
	public void set(int row, String col, Value v) {

		// The value name is the column prefix followed by the row. For example, set(2, "Select_",
		// v) writes "Select_2".
		getDocument().setValue(col + row, v);

	}


	// Removes the selected rows from the document
	public void delete() {

		// The search restarts at 0 after each removal, because removing a row renumbers the rows
		// after it. The loop ends when firstSelected returns -1.
		for(int i = firstSelected(0); i != -1; i = firstSelected(0)) {
			columnCount = ReportUtils.remove(document, columnCount, i);
		}

	}


	public void top() {

		// up is repeated until the first selected row reaches index 0, so for example rows at 3
		// and 5 move up three times. If no row is selected, nothing moves.
		int i = firstSelected(0);
		while(i != -1 && i != 0) {
			up();
			i = firstSelected(0);
		}

	}
	
	
	public void bottom() {
	
		// Stops when no row is selected, when the last selected row is at the end of the table, or
		// when it reaches the last used row from ReportUtils.lastUsed. Both values are recomputed
		// after each down.
		int i = lastSelected(columnCount - 1);
		int last = ReportUtils.lastUsed(document, columnCount);
		
		while(i != -1 && i != columnCount - 1 && i != last) {
			down();
			i = lastSelected(columnCount - 1);
			last = ReportUtils.lastUsed(document, columnCount);
		}
	
	}


	public void up() {

		// If row 0 is selected, the loop does not start, so no selected row moves. Otherwise each
		// selected row is moved by -1, and the search resumes at the same index to find the next
		// selected row.
		int i = firstSelected(0);
		while(i != 0 && i != -1) {
			ReportUtils.move(document, i, -1);
			i = firstSelected(i);
		}
		
	}


	public void down() {

		// The mirror of up. If the last row is selected, nothing moves. Otherwise selected rows
		// are moved by +1, searching backward from the moved index.
		int i = lastSelected(columnCount - 1);
		while(i != columnCount - 1 && i != -1) {
			ReportUtils.move(document, i, 1);
			i = lastSelected(i);
		}
		
	}


	// Inverts selection
	public void invert() {

		// Every row from 0 to columnCount - 1 is flipped, including rows without a field name.
		for(int i = 0; i < columnCount; ++i) {
			set(i, "Select_", new Value(!get(document, i, "Select_").booleanValue()));
		}

	}


	/*
	 * Returns the index of the first selected row.
	 */
	public int firstSelected(int startIndex) {
	
		// Returns the first selected index at or after startIndex, or -1 when there is none. A
		// startIndex at or beyond columnCount also gives -1.
		for(int i = startIndex; i < columnCount; ++i) {
			if(get(document, i, "Select_").booleanValue()) {
				return i;
			}
		}
		
		return -1;

	}


	/**
	 * Returns the index of the last selected row.
	 */
	public int lastSelected(int startIndex) {

		// Searches backward from startIndex down to 0. For example, lastSelected(columnCount - 1)
		// finds the lowest selected row in the table.
		for(int i = startIndex; i > -1; --i) {
			if(get(document, i, "Select_").booleanValue()) {
				return i;
			}
		}
		
		return -1;

	}


	/**
	 * Takes a definition document and copies its values
	 * into the document edited by this designer.
	 *
	 * @param	definition	The definition of a report.
	 */
	public void setDefinition(Document definition) {

		// The new working document is built from the definition and then emptied of all values, so
		// every value it holds comes from the explicit copies below.
		setDocument(new Document(definition));
		Document document = getDocument();

		// Take over the state of the source document.
		document.setState(definition.getState());
		
		// Remove everything.
		while(document.size() > 0) {
			document.removeValue(0);
		}
		
		/*
		 * Copy the report attributes.
		 */
		try {
			// Access rights are obtained from AccessManager for the definition and attached to the
			// working document.
			document.setAccessRights(
				AccessManager.getRights(definition, true));
			// Name is the only value added with true as its third argument. All the others pass
			// false.
			document.addValue("Name", definition.getValue("Name"), true);
			document.addValue("Title", definition.getValue("Title"), false);
			document.addValue("DocumentType", definition.getValue("DocumentType"), false);
			document.addValue("Datastore", definition.getValue("Datastore"), false);
			
			document.addValue("Interval", definition.getValue("Interval"), false);
			document.addValue("Period", definition.getValue("Period"), false);
			document.addValue("PeriodStart", definition.getValue("PeriodStart"), false);
			document.addValue("PeriodEnd", definition.getValue("PeriodEnd"), false);
			document.addValue("MaxAge", definition.getValue("MaxAge"), false);
			document.addValue("Currency", definition.getValue("Currency"), false);
			
			document.addValue("BulkOptimizer", definition.getValue("BulkOptimizer"), false);
			document.addValue("BulkSize", definition.getValue("BulkSize"), false);
			
			document.addValue("LinesPerPage", definition.getValue("LinesPerPage"), false);
			document.addValue("ReportPageBreak", definition.getValue("ReportPageBreak"), false);
			document.addValue("PageCounter", definition.getValue("PageCounter"), false);
			document.addValue("HideSpaces", definition.getValue("HideSpaces"), false);
			document.addValue("ShowTitle", definition.getValue("ShowTitle"), false);
			document.addValue("ShowAutoringInformation", definition.getValue("ShowAutoringInformation"), false);
			document.addValue("SumsOnly", definition.getValue("SumsOnly"), false);
			document.addValue("GroupMode", definition.getValue("GroupMode"), false);
			document.addValue("ShowSubTotals", definition.getValue("ShowSubTotals"), false);
			document.addValue("ShowTotals", definition.getValue("ShowTotals"), false);
			
			document.addValue("SubTotals", definition.getValue("SubTotals"), false);
			document.addValue("Totals", definition.getValue("Totals"), false);
			document.addValue("ShowSubTotalsInCharts", definition.getValue("ShowSubTotalsInCharts"), false);
			document.addValue("ShowTotalsInCharts", definition.getValue("ShowTotalsInCharts"), false);
			
			document.addValue("ShowEmptyTables", definition.getValue("ShowEmptyTables"), false);
			document.addValue("ShowIndex", definition.getValue("ShowIndex"), false);
			document.addValue("ShowIdAsLink", definition.getValue("ShowIdAsLink"), false);
			document.addValue("ShowHeader", definition.getValue("ShowHeader"), false);
			document.addValue("PageHeader", definition.getValue("PageHeader"), false);
			document.addValue("PageFooter", definition.getValue("PageFooter"), false);
			document.addValue("ReportHeader", definition.getValue("ReportHeader"), false);
			document.addValue("ReportFooter", definition.getValue("ReportFooter"), false);
			document.addValue("DefaultFont", definition.getValue("DefaultFont"), false);
			document.addValue("DefaultFontSize", definition.getValue("DefaultFontSize"), false);
			document.addValue("TitleFontSize", definition.getValue("TitleFontSize"), false);
			document.addValue("SumsBold", definition.getValue("SumsBold"), false);
			document.addValue("SumsItalic", definition.getValue("SumsItalic"), false);
			document.addValue("SumsBackgroundColor", definition.getValue("SumsBackgroundColor"), false);
			document.addValue("AlternativeBackgroundColor", definition.getValue("AlternativeBackgroundColor"), false);
			document.addValue("PaperSize", definition.getValue("PaperSize"), false);
			document.addValue("LandscapeMode", definition.getValue("LandscapeMode"), false);
			document.addValue("CollectionDisplay", definition.getValue("CollectionDisplay"), false);
			document.addValue("ClassicDurationFormat", definition.getValue("ClassicDurationFormat"), false);
			
			document.addValue("CSV_ValueSeparator", definition.getValue("CSV_ValueSeparator"), false);
			document.addValue("CSV_CollectionSeparator", definition.getValue("CSV_CollectionSeparator"), false);
			document.addValue("CSV_ReplaceLineFeeds", definition.getValue("CSV_ReplaceLineFeeds"), false);
			document.addValue("CSV_UseAlwaysQuotes", definition.getValue("CSV_UseAlwaysQuotes"), false);
			
			document.addValue("OpenOffice_OutputFormat", definition.getValue("OpenOffice_OutputFormat"), false);
			document.addValue("OpenOffice_TableName", definition.getValue("OpenOffice_TableName"), false);
			document.addValue("OpenOffice_Template", definition.getValue("OpenOffice_Template"), false);
		
			document.addValue("ChartType", definition.getValue("ChartType"), false);
			document.addValue("ChartFileFormat", definition.getValue("ChartFileFormat"), false);
			document.addValue("ChartWidth", definition.getValue("ChartWidth"), false);
			document.addValue("ChartHeight", definition.getValue("ChartHeight"), false);
			document.addValue("ChartLegend", definition.getValue("ChartLegend"), false);
	
			// Action always starts empty and is not copied from the definition.
			document.addValue("Action", new Value(Value.STRING), false);
			document.addValue("HasInternalFieldnames", definition.getValue("HasInternalFieldnames"), false);
			document.addValue("FixHeader", definition.getValue("FixHeader"), false);
			document.addValue("WrapTextInCells", definition.getValue("WrapTextInCells"), false);
			document.addValue("SumsFont", definition.getValue("SumsFont"), false);
			document.addValue("SumsFontSize", definition.getValue("SumsFontSize"), false);
		} catch (DuplicateValueException e) {
		}

		// Now create the columns
		columnCount = 0;
		// Columns are read from index 0 upward until the first missing FieldName_ value, so they
		// are numbered without gaps.
		for(int i = 0; definition.hasValue("FieldName_" + i); ++i) {
			Value visible               = definition.getValue("Visible_" + i);
			Value flat			        = definition.getValue("Flat_" + i);
			Value aggregate             = definition.getValue("Aggregate_" + i);
			Value group                 = definition.getValue("Group_" + i);
			Value pagebreak             = definition.getValue("PageBreak_" + i);
			Value formula               = definition.getValue("Formula_" + i);
			Value caption               = definition.getValue("Caption_" + i);
			Value chartdata             = definition.getValue("ChartData_" + i);
			Value valueBasedFormat      = definition.getValue("ValueBasedFormat_" + i);
			Value numberFormat          = definition.getValue("NumberFormat_" + i);
			Value sortKey               = definition.getValue("SortKey_" + i);
			Value asc                   = definition.getValue("Asc_" + i);
			Value columnWidth			= definition.getValue("ColumnWidth_" + i);
			Value formulaIsValidAndInternalized = definition.getValue("FormulaIsValidAndInternalized_" + i);
			Value periodicColumnMode = definition.getValue("PeriodicColumnMode_" + i);
			Value isImported = definition.getValue("IsImported_" + i);
			Value importKey = definition.getValue("ImportKey_" + i);
			Value lookupField = definition.getValue("LookupField_" + i);
			Value importColumn = definition.getValue("ImportColumn_" + i);
			Value mapping = definition.getValue("Mapping_" + i);
			Value defaultValue = definition.getValue("DefaultValue_" + i);
			Value pattern = definition.getValue("Pattern_" + i);
			Value autoTranslate = definition.getValue("AutoTranslate_" + i);

			// Missing column values get defaults: visible, ascending, imported and auto-translate
			// default to true, while flat, group, page break and the formula marker default to
			// false. The other values become null values of their type.
			if(visible == null) {
				visible = new Value(true);
			}

			if(flat == null) {
				flat = new Value(false);
			}
			
			if(aggregate == null) {
				aggregate = new Value(Value.STRING);
			}
			
			if(group == null) {
				group = new Value(false);
			}
			
			if(pagebreak == null) {
				pagebreak = new Value(false);
			}
			
			if(formula == null) {
				formula = new Value(Value.STRING);
			}

			if(caption == null) {
				caption = new Value(Value.STRING);
			}
			
			if(chartdata == null) {
				chartdata = new Value(Value.STRING);
			}

			if(valueBasedFormat == null) {
				valueBasedFormat = new Value(Value.STRING);
			}
			
			if(numberFormat == null) {
				numberFormat = new Value(Value.STRING);
			}
			
			if(sortKey == null) {
				sortKey = new Value(Value.STRING);
			}
			
			if(asc == null) {
				asc = new Value(true);
			}
			
			if(columnWidth == null) {
				columnWidth = new Value(Value.FLOAT);
			}
			
			if(formulaIsValidAndInternalized == null) {
				formulaIsValidAndInternalized = new Value(false);
				// But ... it could be, we can't know.
			}
			
			if(periodicColumnMode == null) {
				periodicColumnMode = new Value(Value.STRING);
			}
			
			if(isImported == null) {
				isImported = new Value(true);
			}
			
			if(importKey == null) {
				importKey = new Value(Value.BOOLEAN);
			}
			
			if(lookupField == null) {
				lookupField = new Value(Value.STRING);
			}
			
			if(mapping == null) {
				mapping = new Value(Value.COLLECTION);
			}
			
			if(defaultValue== null) {
				defaultValue = new Value(Value.STRING);
			}
			
			if(pattern == null) {
				pattern = new Value(Value.STRING);
			}
			
			if(autoTranslate == null) {
				autoTranslate = new Value(true);
			}
			
			// ReportUtils.add appends the column to the working document and returns the new
			// count. The fresh false value in the ninth position is not read from the definition.
			// importColumn is passed as it was read, even when it is null.
			columnCount = ReportUtils.add(
				document,  columnCount, definition.getValue("FieldName_" + i),
				visible, flat, aggregate, group, pagebreak, formula, caption, new Value(false),
				chartdata, valueBasedFormat, numberFormat, sortKey, asc,
				formulaIsValidAndInternalized, columnWidth, periodicColumnMode, 
				isImported, importKey, importColumn, lookupField, mapping, defaultValue,
				pattern, autoTranslate);
			
		}
		
		// After validation and translation, the document is marked unchanged and given the
		// definition's state again, so the copying itself is never reported as an edit.
		columnCount = ReportUtils.validate(document, columnCount);
		translateReport();

		document.setUnchanged();
		document.setState(definition.getState());

	}

	
	/**
	 * Allows access to the actual data being shown
	 * in the report.
	 */
	public DocumentList getPreviewData() {
		// Returns the preview data set by setPreviewData, which is null if none was given.
		return previewData;
	}

	
	public void setPreviewData(DocumentList v) {
		// Used by preview, previewInFormat and the Migration calls. Setting it does not rebuild
		// the view.
		previewData = v;
	}

	
	public OutputFormat getPreviewFormat() {
		return previewFormat;
	}
	


	public void setPreviewFormat(OutputFormat v) {
		// This format is used by preview and preset in the format dialog. selectPreviewFormatOK
		// changes it.
		this.previewFormat = v;
	}

	
	/**
	 * Called when the value based formats of a column have changed.
	 *
	 * @param	name	The index of the column.
	 * @param	formats	The new value based formats.
	 */
	@Override
	public void formatChanged(String name, ValueBasedFormats formats) {

		set(
			Value.toInt(name), 
			"ValueBasedFormat_", new Value(formats.format()));

		// Rebuilding switches the row's traffic light image to match the new format.
		update();

		try {
			// The document is saved at once. A BsmException is shown to the user, and the method
			// continues.
			document.save(false);
		} catch (BsmException ex) {
			show(ex);
		}
		
		// The state is checked after the save, so a successful save keeps the document marked as
		// saved while translateReport edits its names.
		boolean needSave = (document.getState() == Document.SAVED);
		
		translateReport();
		
		// Restore the unchanged state if necessary
		if (needSave) {
			document.setUnchanged();
			document.setState(Document.SAVED);
		}
	}
	
	
	/**
	 * Returns the template container to be used for
	 * format-dependent functions in this context:
	 */
	public TemplateFactory getTemplateContainer() {
		// Prefers the container chosen from the document's Datastore value and the preview data.
		// If that gives null, the current datastore's container is used.
		TemplateFactory x = 
			ReportUtils.getTemplateContainer(
				document.stringValue("Datastore"),
				application,
				previewData);
		
		if(x == null) {
			return application.getCurrentDatastore().getTemplateContainer();
		}
		return x;
	}


	@Override
	public View createView(Application application, Document document) {
		
		ReportDesignerCollections collections = null;
		// In gui5 mode, the report is converted into definition documents and the first one opens
		// in ReportDesignerView. Otherwise a classic designer is built with the application's
		// collections component.
		if(application.gui5()) {

			// Transform report into definition..
			List<Document> definition = 
				ReportDefinitionDatastore.report2definition(
					document, 
					ReportDefinitionDatastore.getInstance(application));
			
			return new ReportDesignerView(definition.get(0), null);
		
		} else {
		
			collections = application.getComponentOfType(ReportDesignerCollections.class);
			return new ReportDesigner(application, collections, document);
		
		}

	}


	@Override
	public List<Value> getColumns(Document document) {

		// Collects the suffix of each FieldName_ value that is not null, in document order. For
		// example, "FieldName_3" adds the value "3". Values with other names are skipped.
		List<Value> cols = new ArrayList<Value>();
		
		for(int i = 0; i < document.size(); ++i) {
			if(!document.getName(i).startsWith("FieldName_") ||
			   document.getValue(i).isNull()) {
				continue;
			}
			String name = document.getName(i);
			cols.add(new Value(J.after(name, "FieldName_")));
		}
		
		return cols;
		
	}


	@Override
	public List<String> getNames(Document document) {
		
		List<String> names = new ArrayList<String>();
		
		// One name is returned per column found by getColumns, in the same order.
		for(Value col : getColumns(document)) {
			names.add(getName(col));
		}

		return names;
		
	}


	@Override
	public String getName(Value column) {
		// The column value is appended to "FieldName_" using its string form. Note that this reads
		// this view's own document, not a document passed to getNames.
		return getDocument().stringValue("FieldName_" + column);
	}


	@Override
	public void setName(Value column, String name) {
		// Writes into the working document under the same "FieldName_" plus column name that
		// getName reads.
		getDocument().setValue("FieldName_" + column, name);
	}
	
	
	@Override
	public String getValueBasedFormat(Value column) {
		// Returns the stored format text. update checks this same value to choose the button
		// image.
		return getDocument().stringValue("ValueBasedFormat_" + column);
	}


	@Override
	public void setValueBasedFormat(Value column, String valueBasedFormat) {
		// Does not rebuild the view, so the button image changes only at the next update.
		getDocument().setValue("ValueBasedFormat_" + column, valueBasedFormat);
	}

	

}
