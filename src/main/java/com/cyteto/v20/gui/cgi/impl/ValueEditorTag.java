/*
 * Builds and drives the editor for one value of the document shown by a parent ViewTag. The
 * constructors store the settings and call init, which reads the value's type and the field's
 * document properties and picks the GUI component: a checkbox, select field, date, duration,
 * money, colour, number or text input, a document-link tag, or a collection or list tag. For
 * collection values with an element input, init can also build a second collection pane. setValue
 * and setUserInput push data into whichever component was built and then write getValue back into
 * the document. show and render write the HTML. updateSelection later refreshes the choices of a
 * select field from a named collection.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.HierarchicCollection;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.BasicHierarchicCollection;
import com.cyteto.v20.document.base.CurrentRowContext;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.properties.SnapshotFieldProperties;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.CommonGuiCode;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.NavigatorNode;
import com.cyteto.v20.gui.OnReturnAction;
import com.cyteto.v20.gui.RedisplayCache;
import com.cyteto.v20.gui.TagKey;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.ValueRenderer;
import com.cyteto.v20.gui.cgi.html.AutoConfirmAction;
import com.cyteto.v20.gui.cgi.html.Checkbox;
import com.cyteto.v20.gui.cgi.html.ColorField;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.cgi.list.impl.ListTag;
import com.cyteto.v20.gui.cgi.list.impl.StandardListModel;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.runtime.RuntimeField;
import com.cyteto.v20.gui.selectfield.DefaultSelectfieldModel;
import com.cyteto.v20.gui.selectfield.HierarchySelectField;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.gui.selectfield.Selectfield;
import com.cyteto.v20.gui.selectfield.SelectfieldIndexListener;
import com.cyteto.v20.gui.selectfield.SelectfieldModel;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.LocalizedSorting;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.ObjectUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Most of the state is fixed by a constructor and by init. component is the main editor,
 * selectfield aliases it when a select field was built, and collectionPane is an optional second
 * pane. All later methods dispatch on the runtime class of component.
 */
public class ValueEditorTag
  extends PaneImpl
  implements Constants
{

	// ============================================================
	//  Fields
	// ============================================================

	/**
	 *  The in the scope of a transaction existing GUI-session
	 */
	protected ServletApplication application;

	/**
	 *  The displayed document.
	 */
	protected Document document;

	/**
	 *  The value-index within the current edited document
	 */
	protected int index;

	/**
	 *  The identifier
	 */
	public String id;

	/**
	 *  The GUI component.
	 */
	protected Pane component;
	/**
	 * Built only for collection values that already got an input component, such as a text field
	 * for typed elements, and whose list style is not List or EditorGrid. show renders it in a
	 * second table row, and setEnabled and beforeSave also act on it.
	 */
	protected Pane collectionPane;

	/**
	 *  The Selectfield, if any
	 */
	protected Selectfield selectfield;

	/**
	 *  The count of lines in a 'text area'.
	 *  1 means that a 'Input' field is displayed, everything taller
	 *  than 1 leads to a 'text area'.
	 */
	protected int rows;

	/**
	 *  The text length in characters.
	 */
	protected int columns;

	/**
	 *  The selection list, if any
	 */
	protected ValueList selection;

	/**
	 *  Maybe the query by which the selection is created
	 */
	protected String queryName;

	/**
	 *  The parent ViewTag
	 */
	protected ViewTag viewTag;

	/**
	 *  Is the field enabled for user input?
	 */
	protected boolean enabled = true;

	/**
	 *  Should the selection values be translated?
	 */
	protected boolean translateSelection;

	/**
	 *  The name of the captions category which is used to translate
	 *  the selection. The default is Value.fieldname.
	 */
	protected String captionCategory;

	/**
	 *  A confirm button, if any
	 */
	protected ImageButton confirmButton;

	/**
	 *  Is the field to display a password?
	 */
	protected boolean secret;

	/**
	 *  Should the list view used to display collections?
	 */
	private boolean listMode = false;

	/**
	 *  The number format
	 */
	private NumberFormat numberFormat;

	/**
	 * Passed only to the NumberField that init builds for plain integer and float values.
	 */
	private boolean emptyIsZero;

	/**
	 * Passed to a newly built ListTag in createListTag. A ListTag reused from the view cache keeps
	 * the one it was created with.
	 */
	private ReportManager reportManager;

	/**
	 * Together with the Focus property, this makes init register the field's tag name as the focus
	 * tag of the top-level View.
	 */
	private boolean focus;

	/**
	 * Takes precedence over the OnReturn property when both are present.
	 */
	private String onReturn;

	/**
	 * Applied to the component at the end of init, before the style is passed through the same
	 * setter.
	 */
	private String extraHtmlTagAttributes;

	/**
	 * Supplies width, drop-down width, empty text, tool tip, caption category, list style and list
	 * settings. Each of these wins over the matching document property. init dereferences it
	 * without a null check, so every constructor needs a non-null value.
	 */
	private FieldComponent viewComponent;

	/**
	 * Defaults to "0" in init. It is part of the field tag name and of the view-cache keys for
	 * MoneyField and ListTag, so editors of the same field on different tabs do not share cached
	 * tags.
	 */
	private String tab;

	/**
	 * Set in init. When true, show keeps the confirm button even for select fields in
	 * JavaScript-capable browsers.
	 */
	private boolean forceConfirmButton = false;

	/**
	 * The one and only encoding manager
	 */
	private static EncodingManager encodingManager = EncodingManager.getInstance();

	/**
	 * A cached MoneyField is reused only while its document currency equals this value. The value
	 * is also the unit suffix for MONEY select fields.
	 */
	private String currency;

	/**
	 * Provides the unit text and the button set (goto, paste, remove, find) used for links and
	 * collections. init dereferences it without a null check.
	 */
	private RuntimeField runtimeField;


	// ############################################################
	//  Public Methods
	// ############################################################

	// ============================================================
	//  Construction / Destruction
	// ============================================================

	/**
	 *  Creates this tag
	 */
	public ValueEditorTag( ServletApplication application,
	                       ViewTag viewTag, int index,
	                       String id, int rows, int columns,
	                       boolean secret,
	                       boolean listMode,
	                       RedisplayCache cache,
	                       NumberFormat numberFormat,
	                       boolean emptyIsZero,
	                       ReportManager reportManager,
	                       boolean focus,
	                       String onReturn,
	                       String extraHtmlTagAttributes,
	                       FieldComponent viewComponent,
	                       String style, String tab, String currency, RuntimeField runtimeField )
	{
		// init data
		this.application = application;
		this.viewTag = viewTag;
		this.index = index;
		this.id = id;
		// Non-positive sizes fall back to defaults. For example, rows 0 becomes 1, which later
		// selects a single-line Textfield instead of a Textarea, and columns 0 becomes 25.
		this.rows = rows > 0 ? rows : 1;
		this.columns = columns > 0 ? columns : 25;
		this.secret = secret;
		this.listMode = listMode;
		this.numberFormat = numberFormat;
		this.emptyIsZero = emptyIsZero;
		this.reportManager = reportManager;
		this.focus = focus;
		this.onReturn = onReturn;
		this.extraHtmlTagAttributes = extraHtmlTagAttributes;
		this.viewComponent = viewComponent;
		this.style = style;
		this.tab = tab;
		this.currency = currency;
		this.runtimeField = runtimeField;

		// init reads every field assigned above, so it has to run last.
		init( cache );

	} // ValueEditorTag()


	/**
	 * Variant for a ready-made selection list. The size is fixed at one row and 25 columns, and a
	 * non-null selection steers init toward a select field or a hierarchy.
	 */
	public ValueEditorTag( ServletApplication application,
	                       ViewTag viewTag, int index,
	                       String id,
	                       ValueList selection,
	                       boolean secret,
	                       boolean listMode,
	                       RedisplayCache cache,
	                       NumberFormat numberFormat,
	                       boolean emptyIsZero,
	                       ReportManager reportManager,
	                       boolean focus,
	                       String onReturn,
	                       String extraHtmlTagAttributes,
	                       FieldComponent viewComponent,
	                       String style, String tab, String currency, RuntimeField runtimeField )
	{
		// init data
		this.application = application;
		this.viewTag = viewTag;
		this.index = index;
		this.id = id;
		this.rows = 1;
		this.columns = 25;
		this.selection = selection;
		this.secret = secret;
		this.listMode = listMode;
		this.numberFormat = numberFormat;
		this.emptyIsZero = emptyIsZero;
		this.reportManager = reportManager;
		this.focus = focus;
		this.onReturn = onReturn;
		this.extraHtmlTagAttributes = extraHtmlTagAttributes;
		this.viewComponent = viewComponent;
		this.style = style;
		this.tab = tab;
		this.currency = currency;
		this.runtimeField = runtimeField;

		init( cache );

	} // ValueEditorTag()


	/**
	 * Variant for a named query. When isSelectBox is set, the query's result collection becomes
	 * the selection. Otherwise the name is only handed on to the document-link or collection tags.
	 */
	public ValueEditorTag( ServletApplication application,
	                       ViewTag viewTag, int index,
	                       String id,
	                       String queryName,
	                       boolean secret,
	                       boolean isSelectBox,
	                       boolean listMode,
	                       RedisplayCache cache,
	                       NumberFormat numberFormat,
	                       boolean emptyIsZero,
	                       ReportManager reportManager,
	                       boolean focus,
	                       String onReturn,
	                       String extraHtmlTagAttributes,
	                       FieldComponent viewComponent,
	                       String style, String tab, String currency, RuntimeField runtimeField )
	{
		// init data
		this.application = application;
		this.viewTag = viewTag;
		this.index = index;
		this.id = id;
		this.rows = 1;
		this.columns = 25;
		this.queryName = queryName;
		this.secret = secret;
		this.listMode = listMode;
		this.numberFormat = numberFormat;
		this.emptyIsZero = emptyIsZero;
		this.reportManager = reportManager;
		this.focus = focus;
		this.onReturn = onReturn;
		this.extraHtmlTagAttributes = extraHtmlTagAttributes;
		this.style = style;
		this.viewComponent = viewComponent;
		this.tab = tab;
		this.currency = currency;
		this.runtimeField = runtimeField;
		if (isSelectBox) {
			// With forceReload false, the query cache may return an earlier result instead of
			// running the query again.
			boolean forceReload = false;
			CollectionDocument collectionDocument = application.getQueryCache().get( queryName, forceReload, viewTag.getView().getDocument());
			// When the cache returns null, selection stays null. init then builds a non-selection
			// editor for this value.
			if (collectionDocument != null) this.selection = collectionDocument.getCollection();
		}
		init( cache );

	} // ValueEditorTag()


	/**
	 *  Initiates the instance because my values are available.
	 */
	private void init( RedisplayCache cache )
	{
		// The document is captured once from the view. Every later method works on this instance
		// and on the value at index.
		document = viewTag.getView().getDocument();
		Value value = document.getValue( index );
		byte type = value.getType();

		// Each of these properties may be null. defaultType matters only for collection values,
		// where it names the element type that the input field edits.
		Value defaultType = document.getProperty( index, "DefaultType" );

		Value subtype = document.getProperty( index, "SubType" );

		Value precision = document.getProperty( index, "Precision" );
		
		String unit = runtimeField.getUnit();

		VisualConfig visualConfig = application.getVisualConfig();

		TemplateManager templateManager = viewTag.getTemplateManager();

		boolean supportGui4 = viewTag.getView().getSupportGui4();

		DocumentField field = document.getField( index );

		// Disable-instead-of-lock is off unless the LockToDisable system property is set, and it
		// is ignored for the NS4 browser class.
		boolean lockToDisable = false; // default

		// Lock to disable mode, configured by system property
		if ( System.getProperty( "LockToDisable" ) != null
		        && application.getBrowserClass() != BROWSER_CLASS_NS4 )
			lockToDisable = Value.toBoolean( System.getProperty( "LockToDisable" ) );

		// The find button of a document-link tag is offered only when the field has a Collection
		// or a Query property and the runtime buttons also allow find.
		boolean mayFind = document.getProperty( index, "Collection" ) != null
		                  || document.getProperty( index, "Query" ) != null;

		// When true, a non-link value that has a selection skips the select field and falls
		// through to the text or collection editors.
		boolean showListTag = false; // default
		if ( document.getProperty( index, "ShowListTag" ) != null )
			showListTag = document.getProperty( index, "ShowListTag" ).booleanValue();

		String aboveCaption = null;
		if (viewComponent.getAboveCaption() != null) aboveCaption = viewComponent.getAboveCaption().toString(application);


		// ---------------
		// Confirm Button
		// ---------------

		AutoConfirmAction autoConfirmAction = null;

		Value property = document.getProperty(index,"ConfirmButton");
		// The ConfirmButton property is the base setting. Global auto-commit or any non-null
		// OnConfirm property forces it to true.
		forceConfirmButton = property == null ? false : property.booleanValue();

		if( visualConfig.getEnableAutoCommit() ) {
			forceConfirmButton = true;
		} else if (J.notNull(document.getProperty(index, "OnConfirm"))) {
			forceConfirmButton = true;
		}

		// Whether the button exists at all is decided by Migration.showConfirmButton.
		// forceConfirmButton only affects whether show hides it later.
		if ( Migration.showConfirmButton( document, index ) )
		{
			String confirmAction = "Value.Confirm_" + document.getName( index );
			// For example, editor id "V1" and field "Status" give the button name
			// "Id_V1.Value.Confirm_Status".
			confirmButton = new ImageButton( "Id_" + id + '.' + confirmAction,
			                                 "images/famfamfam/accept.png" );
			confirmButton.setAlternativeText(application.getCaption("Tooltip","Confirm value in this field"));

			Value autoCommit = document.getProperty(index,"AutoCommit");
			// The auto-confirm action needs global auto-commit and an AutoCommit property that is
			// absent or true. Components that receive null here get no automatic confirm.
			if( visualConfig.getEnableAutoCommit()
			  && ( autoCommit == null || autoCommit.booleanValue() ) ) {
				autoConfirmAction = new AutoConfirmAction( id, confirmAction );
			}
		}

		// --------------------
		// Show a load button
		// --------------------

		boolean showLoadButton = document.getProperty( index, "ShowLoadButton" ) != null
		  && document.getProperty( index, "ShowLoadButton" ).booleanValue();

		// A load button turns the text input into a file chooser, so it is forced to a single
		// line. That keeps it out of the Textarea branch.
		if ( showLoadButton )
		{
			rows = 1;
		}

		// ---------------
		// Captions stuff
		// ---------------

		// translation
		if ( document.getProperty( index, "AutoTranslate" ) != null
		        && document.getProperty( index, "AutoTranslate" ).booleanValue() == false )
			translateSelection = false; // default is true
		else {
			// The caption category is resolved only when translation is on. The order is the view
			// component (if localizable), then the template field, then "Value." plus the field
			// name, e.g. "Value.Status". With AutoTranslate false, captionCategory stays null for
			// the renderers.
			translateSelection = true;
			if (viewComponent instanceof LocalizeableComponent) captionCategory = viewComponent.getCaptionsCategory();

			if (captionCategory == null && field != null) captionCategory = field.getCaptionsCategory();
			if (captionCategory == null) captionCategory = "Value." + document.getName( index );
		}

		// ---------------
		// Focus stuff
		// ---------------

		property = document.getProperty(index,"Focus");
		// Re-reads the property that was just fetched into property.
		boolean focusProperty = property == null ? false : document.getProperty(index,"Focus").booleanValue();

		String fieldName = document.getName( index );
		if (tab == null) tab = "0";
		// For example, view tag id "7", no tab and field "Name" give "Id_7.Field.0.Name". This
		// name identifies the input, the focus target and the on-return registration.
		String fieldTagName = "Id_" + viewTag.getId() + ".Field." + tab + '.' + fieldName;

		// Register field, if it should have the focus
		if (focus || focusProperty) {
			((View)viewTag.getView().getTopLevelParent()).setFocusTag(fieldTagName);
		}

		// onReturn stuff
		property = document.getProperty(index,"OnReturn");
		// The constructor's onReturn wins over the OnReturn property. The action is registered on
		// the top-level view under the field tag name.
		if (onReturn != null || property != null) {
			String action;
			if (onReturn != null) {
				action = onReturn;
			} else {
				action = property.stringValue();
			}

			((View)viewTag.getView().getTopLevelParent()).registerOnReturnAction(fieldTagName,new OnReturnAction(action, viewTag.getView()));
		}

		// ==================
		//  The GUI-component
		// ==================

		// -------------
		//  Selection
		// -------------

		if ( type == Value.BOOLEAN )
		{

			// A boolean value with a selection gets a select field. Without a selection it gets a
			// checkbox.
			if ( selection != null )
			{
				// Each size comes from the view component, then the matching property, then the
				// visual configuration's default. The width ends up as a string and the drop-down
				// width as an Integer.
				String width = viewComponent.getWidth();
				if (width == null) {
					Value widthValue = document.getProperty(index, "Width");
					if (widthValue != null) {
						width = widthValue.stringValue();
					} else {
						width = Integer.toString(application.getVisualConfig().getDefaultSelectionWidth());
					}
				}

				Integer dropDownWidth = viewComponent.getDropDownWidth();
				if (dropDownWidth == null) {
					Value propValue = document.getProperty(index, "DropDownWidth");
					if (propValue != null) {
						dropDownWidth = propValue.intValue();
					} else {
						dropDownWidth = application.getVisualConfig().getDefaultDropDownWidth();
					}
				}

				String emptyText = viewComponent.getEmptyText();
				if (emptyText == null && document.getProperty( index, "EmptyText" ) != null) {
					emptyText = document.getProperty( index, "EmptyText" ).stringValue();
				}
				// Boolean selections are passed no filters, unlike the select field for other
				// types below.
				selectfield = createSelectfield( fieldTagName, lockToDisable,
				                                 autoConfirmAction, aboveCaption,
				                                 templateManager, null, style, width , dropDownWidth, emptyText, supportGui4, subtype );
				selectfield.setToolTip(viewComponent.getToolTip());
				component = selectfield;
			}

			// -------------
			//  CheckBox
			// -------------

			else
			{
				// The Gui4 look is used only when both the application and the view support it.
				component = new Checkbox( fieldTagName,
				                          "images/checked_i1_16.gif",
				                          "images/unchecked_i1_16.gif",
				                          application.gui4() && supportGui4,
				                          templateManager,
				                          viewTag,
				                          aboveCaption );
				((Checkbox) component).setValue( value );

			}


			if (style != null) component.setStyle(style);

		}

		// --------------------
		//  Date/DateTime-Field
		// --------------------

		else if ( type == Value.DATE
		          || type == Value.DATETIME
		          || type == Value.TIME )
		{

			Byte individualViewDetails = viewComponent.getViewDetails();
			boolean forceGui3 = viewComponent.getForceGui3();
			boolean alwaysExpanded = viewComponent.getAlwaysExpanded();

			// A ViewDetails property replaces the view component's details. Its int value is cast
			// to byte, so only the low eight bits are kept.
			if ( document.getProperty( index, "ViewDetails" ) != null )
			{
				individualViewDetails = new Byte( (byte) document.getProperty( index, "ViewDetails" ).intValue() );
			}

			// DATE, DATETIME and TIME all share DateTimeField, which receives the type to tell
			// them apart.
			component = new DateTimeField( application, fieldTagName,
			                               type, document, index,
			                               aboveCaption, templateManager, autoConfirmAction, forceGui3, alwaysExpanded );
			((DateTimeField) component).setValue( value );
			((DateTimeField) component).setIndividualViewDetails( individualViewDetails );

			if (style != null) component.setStyle(style);

		}

		// ----------------------------
		//  string, numbers and proxies
		// ----------------------------

		else
		{

			// -----------------------
			//  Document as reference
			// -----------------------

			if ( type == Value.DOCUMENT_LINK )
			{

				// This local shadows the enabled field. It takes the document's own enabled state
				// for this index and leaves the editor's flag unchanged.
				boolean enabled = document.isEnabled( index );

				boolean showDocumentType = false;
				if ( document.getProperty( index, "ShowDocumentTypes" ) != null )
				{
					showDocumentType = document.getProperty( index, "ShowDocumentTypes" ).booleanValue();
				}

				boolean showNavigator = false;
				if ( document.getProperty( index, "ShowNavigator" ) != null )
				{
					showNavigator = document.getProperty( index, "ShowNavigator" ).booleanValue();
				}

				// A query given to the constructor wins over the Query property.
				if ( queryName == null && document.getProperty( index, "Query" ) != null )
				{
					queryName = document.getProperty( index, "Query" ).stringValue();
				}

				// hierarchy mode
				Value hierarchyListModeProperty = document.getProperty( index, "HierarchyListMode" );
				// Defaults to true, so hierarchies are also built in list mode unless
				// HierarchyListMode is false.
				boolean hierarchyListMode = true;
				if ( hierarchyListModeProperty != null )
				{
					hierarchyListMode = hierarchyListModeProperty.booleanValue();
				}
				
				// Hierarchy
				HierarchicCollection hierarchy = null;
				Value hierarchyProperty = document.getProperty( index, "Hierarchy" );
				// The tokenized hierarchy needs an enabled field, a Hierarchy property and a
				// selection. For example, "Country,City" becomes the definition ["Country",
				// "City"].
				if ( enabled
				        && hierarchyProperty != null
				        && selection != null
				        && ( listMode == false || hierarchyListMode ) )
				{
					List<String> hierarchyDefinition = new ArrayList<String>();
					StringTokenizer tokens = new StringTokenizer( hierarchyProperty.stringValue(), "," );
					CollectionUtils.addAll( hierarchyDefinition, tokens );

					hierarchy = new BasicHierarchicCollection( application,
					            selection, hierarchyDefinition, cache );
				}

				// Hierarchy 2
				HierarchySelectField hierarchySelectField = null;
				Value hierarchy2Property = document.getProperty( index, "Hierarchy2" );
				if ( enabled
				        && hierarchy2Property != null
				        && ( listMode == false || hierarchyListMode ) )
				{
					// Expects "DocumentType.FieldName" and splits it at the first dot. For
					// example, "Project.Parent" gives the document type "Project" and the field
					// name "Parent".
					String definition = hierarchy2Property.stringValue();
					String hierarchyFieldName = definition.substring( definition.indexOf( "." ) + 1 );
					String documentType = definition.substring( 0, definition.indexOf( "." ) );

					hierarchySelectField = new HierarchySelectField( document, index,
					        hierarchyFieldName,
					        documentType );
				}

				String emptyText = viewComponent.getEmptyText();
				if (emptyText == null && document.getProperty( index, "EmptyText" ) != null) {
					emptyText = document.getProperty( index, "EmptyText" ).stringValue();
				}
				Buttons buttons = runtimeField.getButtons();
				// The document-link tag handles selection, hierarchy, navigation and find itself.
				// This editor only passes the settings gathered above and the runtime buttons.
				component = new DocumentLinkTag( application,
				                                 viewTag,
				                                 fieldTagName,
				                                 document,
				                                 index,
				                                 selection,
				                                 captionCategory,
				                                 enabled,
				                                 hierarchy,
				                                 hierarchySelectField,
				                                 buttons.getGoto(),
				                                 buttons.getPaste(),
				                                 buttons.getRemove(),
				                                 listMode,
				                                 mayFind && buttons.getFind(),
				                                 queryName,
				                                 showDocumentType,
				                                 showNavigator,
				                                 autoConfirmAction,
				                                 aboveCaption,
				                                 viewComponent,
				                                 supportGui4,
				                                 emptyText,
				                                 runtimeField);
				// The style is applied to a link tag only when it carries a Hierarchy2 select
				// field.
				if (style != null && hierarchySelectField != null) {
					component.set("style",style);
					component.setStyle(style);
				}
				// -----------------
				//  Selection field
				// -----------------

			}
			else if ( selection != null && showListTag == false )
			{
				// Non-boolean select fields receive the default filters that LayoutUtils derives
				// from the document and index.
				List<SelectFilter> filters = LayoutUtils.createDefaultFilters( document, index );

				String width = viewComponent.getWidth();
				if (width == null) {
					Value widthValue = document.getProperty(index, "Width");
					if (widthValue != null) {
						width = widthValue.stringValue();
					} else {
						width = Integer.toString(application.getVisualConfig().getDefaultSelectionWidth());
					}
				}

				Integer dropDownWidth = viewComponent.getDropDownWidth();
				if (dropDownWidth == null) {
					Value propValue = document.getProperty(index, "DropDownWidth");
					if (propValue != null) {
						dropDownWidth = propValue.intValue();
					} else {
						dropDownWidth = application.getVisualConfig().getDefaultDropDownWidth();
					}
				}

				String emptyText = viewComponent.getEmptyText();
				if (emptyText == null && document.getProperty( index, "EmptyText" ) != null) {
					emptyText = document.getProperty( index, "EmptyText" ).stringValue();
				}
				selectfield = createSelectfield( fieldTagName, lockToDisable,
				                                 autoConfirmAction, aboveCaption,
				                                 templateManager, filters, style, width, dropDownWidth, emptyText, supportGui4, subtype );
				selectfield.setToolTip(viewComponent.getToolTip());
				component = selectfield;

				if (style != null) component.setStyle(style);

			}


			// ---------------------
			// Textfield or Textarea
			// ---------------------


			else if ( type != Value.COLLECTION || type == Value.COLLECTION && defaultType != null )
			{

				byte thisType = type;
				// Value.type turns the DefaultType name into the type code, so the type-specific
				// branches below apply to collection elements as well.
				if ( type == Value.COLLECTION )
					thisType = Value.type( defaultType.stringValue() );

				boolean isLink = false;
				// check if this should treated as a URL/Link
				if ( document.getProperty( index, "IsLink" ) != null )
				{
					isLink = document.getProperty( index, "IsLink" ).booleanValue();
				}

				// LinkPreference
				String linkPreference = null;
				if ( document.getProperty( index, "LinkPreference" ) != null )
				{
					linkPreference = document.getProperty( index, "LinkPreference" ).stringValue();
				}

				// LinkPreviewMode
				String linkPreviewMode = null;
				if ( document.getProperty( index, "LinkPreviewMode" ) != null )
				{
					linkPreviewMode = document.getProperty( index, "LinkPreviewMode" ).stringValue();
				}

				// this is for time entering

				// show durations separated in hours and days
				// or just in hours
				if ( thisType == Value.FLOAT
				        && subtype != null
				        && subtype.stringValue().equals( "DURATION" ) )
				{

					// Show hours
					boolean showHours = true;
					if ( document.getProperty( index, "ShowHours" ) != null )
					{
						showHours = document.getProperty( index, "ShowHours" ).booleanValue();
					}

					// Show days
					boolean showDays = true;
					if ( document.getProperty( index, "ShowDays" ) != null )
					{
						showDays = document.getProperty( index, "ShowDays" ).booleanValue();
					}

					// Hours of a day
					double hoursPerDay = application.getUserHoursPerDay();
					if ( document.getProperty( index, "HoursPerDay" ) != null )
					{
						hoursPerDay = document.getProperty( index, "HoursPerDay" ).doubleValue();
					}

					// Show duration unit
					boolean showUnit = true;
					if ( document.getProperty( index, "ShowUnit" ) != null )
					{
						showUnit = document.getProperty( index, "ShowUnit" ).booleanValue();
					}

					// Precision (decimal places)
					int precisionInt = precision != null ? precision.intValue() : -1;

					component = new DurationField( application, fieldTagName,
					                               document, index,
					                               listMode,
					                               showHours,
					                               showDays,
					                               hoursPerDay,
					                               showUnit,
					                               precisionInt,
					                               columns,
					                               aboveCaption,
					                               templateManager, supportGui4 );

					if (style != null) component.setStyle(style);

				}
				else if ( thisType == Value.FLOAT
				          && subtype != null
				          && subtype.stringValue().equals( "MONEY" ) )
				{

					// ShowAmount defaults to false. Dates for conversion come from the field named
					// by DateSource, or from the application's local time when that property is
					// absent.
					Value showAmountValue = document.getProperty( index, "ShowAmount" );
					boolean showAmount = false;
					if (showAmountValue != null) showAmount = showAmountValue.booleanValue();

					Value dateSourceProperty = document.getProperty( index, "DateSource" );
					MoneyField.DateSource dateSource = null;
					if (J.notNull(dateSourceProperty)) {
						dateSource = new MoneyField.DateSource(document, dateSourceProperty.stringValue());
					} else {
						dateSource = new MoneyField.DateSource(application.getLocalTime());
					}

					// The view keeps one MoneyField per view, tab and field. It is reused with the
					// new value only while its currency equals this editor's. Otherwise a new
					// field replaces it in the cache.
					MoneyField moneyField = viewTag.getMoneyField( viewTag.getView(), tab, fieldName );
					if (moneyField != null && moneyField.getDocumentCurrency().equals(currency)) {
						moneyField.setValue(value);
					} else {
						moneyField = new MoneyField(application, fieldTagName, value, showAmount, listMode, document.getProperty(index, "TextColumns"), aboveCaption, templateManager, supportGui4, dateSource, currency );
						viewTag.setMoneyField(viewTag.getView(), tab, fieldName, moneyField);
					}
					component = moneyField;

					if (style != null) component.setStyle(style);

				}

				// This is for the colour picker
				else if ( thisType == Value.INTEGER
				          && subtype != null
				          && subtype.stringValue().equals( "COLOR" ) )
				{

					// INTEGER values with subtype COLOR get a colour picker. It is not styled
					// here.
					component = new ColorField( columns, fieldTagName,
					                            lockToDisable, application, document, index, aboveCaption, templateManager, supportGui4 );
				}

				// this is for number fields
				else if ( thisType == Value.FLOAT
				          || thisType == Value.INTEGER )
				{

					// Precision (decimal places)
					int precisionInt = precision != null ? precision.intValue() : -1;

					// A positive precision widens the field. For example, precision 2 gives 10 + 2
					// = 12 columns. A TextColumns property overrides this.
					if( precisionInt > 0 ) columns = 10 + precisionInt;

					if ( document.getProperty( index, "TextColumns" ) != null ) {
						columns = document.getProperty( index, "TextColumns" ).intValue();
					}

					component = new NumberField( fieldTagName,
					                             thisType, precisionInt, columns,
					                             lockToDisable, numberFormat, emptyIsZero,
					                             aboveCaption, application, templateManager,
					                             supportGui4 );

					if (style != null) component.setStyle(style);

				}

				// this is for text values
				else if ( thisType != Value.DOCUMENT_LINK )
				{

					// 0 means no character counter. A limit is computed only when the visual
					// configuration enables counters and the CharacterCounter property, or else
					// the view component, asks for one.
					int maxLength = 0;
					if ( visualConfig.getCharacterCounter() ) {
						boolean characterCounter = viewComponent.getCharacterCounter();

						Value characterCounterProperty = document.getProperty( index, "CharacterCounter" );
						if( characterCounterProperty != null) {
							characterCounter = characterCounterProperty.booleanValue();
						}

						if ( characterCounter ) {
							maxLength = DocumentUtils.calculateMaxLength( document, fieldName );
						}
					}

					// ---------------
					//  HTML-Markup
					// ---------------

					boolean htmlEditor = viewComponent.getHtmlEditor() || document.getProperty( index, "HtmlEditor", new Value(false) ).booleanValue();

					// ----------
					//  Textarea
					// ----------

					if ( rows != 1
					        && linkPreviewMode == null )
					{
						int columnsVisible = columns / 2;
						component = new Textarea( rows, columnsVisible, fieldTagName,
						                          lockToDisable, aboveCaption, maxLength,
						                          application, templateManager, supportGui4, htmlEditor, isLink );

						if (style != null) component.setStyle(style);

						((Textarea) component).setLinkPreference( linkPreference );

						if ( isLink )
						{
							((Textarea) component).setLinkImage( "images/tree_www.gif" );
						}
					}

					// ---------
					//  Textfield
					// ---------

					else
					{
						component = new Textfield( columns, fieldTagName, isLink,
						                           lockToDisable, aboveCaption, maxLength,
						                           application, templateManager, htmlEditor );

						((Textfield) component).setLinkPreference( linkPreference );
						((Textfield) component).setLinkPreviewMode( linkPreviewMode );

						((Textfield) component).setSecret( secret );

						if (style != null) component.setStyle(style);

						if ( thisType == Value.INTEGER || thisType == Value.FLOAT )
							((Textfield) component).setTextAlign( Textfield.RIGHT );

						// With a load button the text field becomes a browser file input, and its
						// maximum length is set to 0.
						if( component instanceof Textfield && showLoadButton) {
							((Textfield) component).set("TYPE","FILE");
							((Textfield) component).setMaxLength(0);
						}

						if ( isLink )
						{
							((Textfield) component).setLinkImage( "images/tree_www.gif" );
						}
					}
				}
			}


		}

		// Show Unit if any
		if(component != null && unit != null) {
			if (component instanceof Textfield) {
				((Textfield) component).setUnit(" "+unit);
			} else if (component instanceof DocumentLinkTag) {
				((DocumentLinkTag)component).setUnit(" "+unit);
			}
		}

		// Applies to whatever component was built. The tool tip set here is applied after any tool
		// tip set on a select field above.
		if(component != null) {
			if(extraHtmlTagAttributes != null) {
				component.setExtraHtmlTagAttributes(extraHtmlTagAttributes);
			}
			if(style != null) {
				component.setExtraHtmlTagAttributes(style);
			}
			component.setToolTip(viewComponent.getToolTip());
		}

		// =================
		//  The collection
		// =================

		// it is possible to show a selection and a collection of values
		// them.
		if ( type == Value.COLLECTION )
		{

			// Uses field without a null check, so collection values need a template field.
			boolean allowDuplicates = field.getAllowDuplicates();

			String allowedDocumentType = field.getAllowedDocumentType();

			boolean allowCircles = field.getAllowCircles();

			boolean preferUrl = field.getPreferUrl();

			Set<String> allowedExtensions = field.getAllowedExtensions();

			// The field's collection rules are taken once into a snapshot and shared by the
			// collection or list tag built below.
			FieldProperties fieldProperties = new SnapshotFieldProperties(allowDuplicates, allowedDocumentType, allowCircles, preferUrl, allowedExtensions);

			// search if we need a list tag
			CollectionField collectionField = new CollectionField( document, fieldName );

			ListStyle listStyle = viewComponent.getListStyle();
			if ( listStyle == null ) {
				listStyle = collectionField.getStyle();
			}

			NavigatorNode node = new NavigatorNode(application, value, "");

			// Null means the view has not recorded an expanded state for this index yet.
			Boolean expanded = viewTag.getView().getExpanded( index );

			// the caller can delete all displayed documents
			boolean deleteDocuments = false;
			if ( document.getProperty( index, "DeleteDocuments" ) != null )
			{
				deleteDocuments = document.getProperty( index, "DeleteDocuments" ).booleanValue();
			}

			// if no expanded flag was specified for this collection
			if ( expanded == null ) {

				// a Collections is always expanded
				if ( document instanceof CollectionDocument ) {
					expanded = Boolean.TRUE;
				}

				// the collection contains just one element
				else if ( value.collectionValue() != null && value.collectionValue().size() < 2 ) {
					expanded = Boolean.TRUE;
				}
			}

			boolean showToolbar = collectionField.getShowToolbar();

			boolean showTable = collectionField.getShowTable();
			if (showTable) {
				expanded = Boolean.TRUE;
			}

			boolean showDocumentTypes = collectionField.getShowDocumentTypes();
			// An untemplated document of type "Collection" always shows document types.
			if ( !showDocumentTypes && document.getTemplate() == null
					&& document.getType() != null && document.getType().equals("Collection") ) {
				showDocumentTypes = true;
			}

			// preferences can override default values
			if ( expanded == null ) {
				expanded = collectionField.getDefaultExpanded();
			}
			int scrollAmount = collectionField.getScrollAmount();

			if ( expanded == null ) {
				expanded = Boolean.FALSE;
			}

			// Storing the resolved state lets the next init of this view find it and skip the
			// defaults.
			viewTag.getView().setExpanded( index, expanded );

			// Without an element input, the collection display itself becomes the main component.
			// List and EditorGrid styles use a ListTag, and any other style uses a CollectionTag.
			if(component == null) {
				if ( listStyle == ListStyle.List || listStyle == ListStyle.EditorGrid ) {
					component = createListTag( tab, fieldName, fieldProperties, aboveCaption, viewComponent, listStyle, fieldTagName );
				} else {
					component = new CollectionTag( application,
							fieldProperties,
							document,
							node,
							this,
							scrollAmount,
							enabled,
							showToolbar,
							true,
							queryName,
							index,
							expanded,
							viewTag,
							deleteDocuments,
							showDocumentTypes,
							templateManager,
							supportGui4,
							runtimeField.getButtons());

					((CollectionTag) component).setViewmode(showTable ? CollectionTag.VIEWMODE_TABLE : CollectionTag.VIEWMODE_LIST);

					((CollectionTag) component).getEventSender().add(new SimpleCallback() {
						// Each event sent by the collection tag accepts the document's changes and
						// shows the validity log when the document is not valid.
						public void callback(String e) {
							acceptChange();
						}
					});
				}

			} else {

				// With a load button, the element input becomes a 60-column file chooser.
				if( component instanceof Textfield && showLoadButton) {
					((Textfield) component).set("TYPE","FILE");
					((Textfield) component).setMaxLength(0);
					((Textfield) component).setColumns(60);
				}

				if ( listStyle == ListStyle.List || listStyle == ListStyle.EditorGrid ) {
					// With a list style, the ListTag replaces the element input as the main
					// component and no collection pane is built.
					component = createListTag( tab, fieldName, fieldProperties, aboveCaption, viewComponent, listStyle, fieldTagName );
				} else {
					// Otherwise the element input stays the main component and the CollectionTag
					// becomes the secondary pane shown beneath it. preferURL follows the
					// load-button setting.
					collectionPane = new CollectionTag( application,
							fieldProperties,
							document,
							node,
							this,
							scrollAmount,
							enabled,
							showToolbar,
							true,
							queryName,
							index,
							expanded,
							viewTag,
							deleteDocuments,
							showDocumentTypes,
							templateManager,
							supportGui4,
							runtimeField.getButtons());

					((CollectionTag) collectionPane).preferURL( showLoadButton );

					((CollectionTag) collectionPane).setViewmode(showTable ? CollectionTag.VIEWMODE_TABLE : CollectionTag.VIEWMODE_LIST);


					((CollectionTag) collectionPane).getEventSender().add(new SimpleCallback() {
						public void callback(String e) {
							acceptChange();
						}
					});

				}
			}

		}


	} // init()

	/**
	 * Requires a non-null selection and sorts it in place. Also stores the new select field in
	 * component as well as returning it.
	 */
	private Selectfield createSelectfield(String fieldTagName,
			boolean lockToDisable, AutoConfirmAction autoConfirmAction,
			String aboveCaption, TemplateManager templateManager, List<SelectFilter> filters, String style, String width, Integer dropDownWidth, String emptyText, boolean supportGui4, Value subtype)
	{
		// The same captions map is given to the sorter and to the renderer, so each value's
		// caption is looked up at most once across sorting and display.
		Map<Value, String> captionsCache = new HashMap<Value, String>(selection.size());

		// Sort
		Value sorting = document.getProperty( index, "Sorting" );
		// Sorting is skipped only when translation is off and the Sorting property is exactly
		// "No". With translation on, the list is sorted by localized caption even if Sorting says
		// "No".
		if (translateSelection || sorting == null
				|| sorting.stringValue().equals("No") == false )
			selection.sort( new LocalizedSorting( application, captionCategory, false, captionsCache ).getComparator( application ) );

		// try to get the FieldBasedIndexListener#Field to  a property named "CollectionIndexField"
		Value collectionIndexField = document.getProperty( index, "CollectionIndexField" );
		SelectfieldIndexListener indexListener = null;

		// When CollectionIndexField is set, picking an item writes its index into that other field
		// of the document.
		if(collectionIndexField != null) indexListener = new FieldBasedIndexListener(document, collectionIndexField.stringValue());

		SelectfieldModel model = new DefaultSelectfieldModel( application, selection , indexListener, filters);

		String collectionGroupSeparator = null;
		Value property = document.getProperty( index,
				"SelectionGroupSeparator" );
		// A SelectionGroupSeparator property whose string value is null still turns grouping on,
		// with a single space as the separator.
		if ( property != null ) {
			collectionGroupSeparator = property.stringValue();
			if ( collectionGroupSeparator == null ) {
				collectionGroupSeparator = " ";
			}
		}

		Selectfield selectfield;
		selectfield = new Selectfield( application, fieldTagName,
		model, new ValueRenderer( application, captionCategory, false, captionsCache ),
		1, lockToDisable,
		collectionGroupSeparator, autoConfirmAction, aboveCaption, templateManager, style, width, dropDownWidth, emptyText, supportGui4);

		component = selectfield;

		// For MONEY subtypes, the currency becomes the unit suffix, with a leading space, when the
		// new component is a Textfield or DocumentLinkTag.
		if (subtype != null && subtype.stringValue().equals("MONEY")) {
			if (component instanceof Textfield) {
				((Textfield) component).setUnit(" " + currency);
			} else if (component instanceof DocumentLinkTag) {
				((DocumentLinkTag)component).setUnit(" " + currency);
			}
		}

		return selectfield;
	}

	/**
	 * Returns a list display for a collection field and caches it in the view under the tab and
	 * field name. A cached ListTag gets the current list configuration and is redisplayed. Its
	 * pane is returned, whereas a new ListTag is returned itself.
	 */
	private Pane createListTag(String tab, String fieldName,
			FieldProperties fieldProperties, String aboveCaption, FieldComponent fieldComponent, ListStyle listStyle, String fieldTagName) {

		Pane component = null;
		ListConfig listConfig = CommonGuiCode.getListConfig( document, fieldComponent, fieldName);

		TagKey cachingKey= new TagKey(tab, fieldName);
		ListTag redisplayable = (ListTag)viewTag.getView().getTagFromCache(cachingKey);
		if(redisplayable != null) {
			redisplayable.setListConfig(listConfig);
			redisplayable.redisplay();
			component = redisplayable.getPane();
		} else {
			ColumnConfigContainer columnConfigContainer = application.getComponentOfType(ColumnConfigContainer.class);
			DocumentTemplate template = document.getTemplate();
			// Documents without a template get one derived from the document, using the document's
			// datastore name or the application's default datastore.
			if ( template == null ) {
				Datastore datastore = document.getDatastore();
				if ( datastore == null ) {
					datastore = application.getDefaultDatastore();
				}
				template = new DocumentBasedTemplate( document, datastore.getName(), true );
			}
			ColumnConfig columnConfig = fieldComponent.getColumnConfig();
			ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);

			// Use Context object to pass correct ListTag reference to loader and avoid circular dependency between ListTag
			// and loader
			CurrentRowContext loadContext = new CurrentRowContext();

			// Column configuration comes from the view component first. Next it is built from the
			// component's list columns when the collection has a target template. Otherwise the
			// application's column configuration container supplies it.
			if(columnConfig == null && fieldComponent.getListColumns() != null) {
				CollectionField collectionField = new CollectionField( document, fieldName );
				DocumentTemplate targetTemplate = collectionField.getTargetTemplate();
				if(targetTemplate != null) {
					columnConfig = new SimpleColumnConfig( application, targetTemplate, fieldComponent.getListColumns(), valueFormatContainer, template, template.getField(fieldName), loadContext);
				}
			}

			if(columnConfig == null) columnConfig = columnConfigContainer.getColumnConfiguration( template, fieldName, document );
			boolean dropDown = application.getVisualConfig().getCollectionMenusDropDown();

			ValueFormat valueFormat = null;
			if(template != null) valueFormat = valueFormatContainer.getTextFormat(template, fieldName);
			// Falls back to a template-based format when the container has no text format for this
			// field.
			if(valueFormat == null) valueFormat = new TemplateBasedValueFormat();

			// Under gui5 there is no default persisted state id. Otherwise it is built from the
			// document type and field, e.g. type "Order" and field "Items" give
			// "persist_list-Order_Items". A non-null StateId property replaces either.
			String stateId = application.gui5() ? null : "persist_list-" + document.getType() + '_' + fieldName;
			Value stateIdProperty = document.getProperty( index, "StateId");
			if(ObjectUtils.isNotNull(stateIdProperty)) stateId = stateIdProperty.stringValue();

			NewDocumentCreator newDocumentCreator = DocumentUtils.getNewDocumentCreator( document, index, true );

			ListModel listModel = fieldComponent.getListModel();

			// A list model supplied by the view component is used as is. Only when none is given
			// does a StandardListModel with the default comparison get built here.
			if (listModel == null) {
				listModel = new StandardListModel(
						application,
						listConfig,
						fieldProperties,
						columnConfig,
						document, index,
						dropDown,
						valueFormat,
						stateId,
						null, // default comparison
						newDocumentCreator,
						listStyle);
			}
			ArchiveManagerContainer archives = application.getComponentOfType(ArchiveManagerContainer.class);

			// The selenium id is the part of the field tag name that J.afterFirst returns for the
			// marker ".Field.".
			String seleniumId = J.afterFirst(fieldTagName, ".Field.");

			component = new ListTag(application,
					listModel,
					listConfig,
					fieldProperties,
					viewTag.getView(),
					index,
					reportManager,
					archives,
					com.cyteto.v20.common.Constants.SessionContext.TRANSACTION,
					aboveCaption,
					listStyle,
					seleniumId);
			

			// The load context was handed to the column configuration before the ListTag existed.
			// It receives the tag here, before the tag is cached and used.
			loadContext.setListTag( (ListTag)component );
			// Caching makes later calls of init for the same tab and field reuse this ListTag
			// instead of building a new one.
			viewTag.getView().putTagIntoCache(cachingKey,(RedisplayableTag)component);
		}
		return component;
	}


	// ============================================================
	//  Public Methods
	// ============================================================

	/**
	 *  Sets the value which is shown in this tag.
	 *
	 *  @param value is the value to be displayed.
	 */
	public void setValue( Value value )
	{

		// Dispatch order matters. NumberField is tested before the generic Textfield. Select
		// fields are kept out of the Textfield branch and handled by the selection branch, and
		// checkboxes come last.
		if ( component instanceof NumberField )
		{
			((NumberField) component).setValue( value );
		}

		else if ( component instanceof Textfield
		          && ( ( component instanceof Selectfield ) == false ) )
		{
			((Textfield) component).setValue( value );
		}

		else if ( component instanceof DurationField )
		{
			((DurationField) component).setValue( value );
		}

		else if ( component instanceof MoneyField )
		{
			((MoneyField) component).setValue( value );
		}

		else if ( component instanceof DateTimeField )
		{
			((DateTimeField) component).setValue( value );
		}

		else if ( component instanceof DocumentLinkTag )
		{
			((DocumentLinkTag) component).setValue( value );
		}

		else if ( selection != null )
		{
			// Relies on selectfield having been built by init whenever this branch is reached.
			selectfield.setValue( value );
		}

		else if ( component instanceof Checkbox )
		{
			((Checkbox) component).setValue( value );
		}

		// Collection values are never overwritten from here, since the component then edits one
		// element or the collection display manages the list itself.
		if ( document.getValue( index ).getType() != Value.COLLECTION )
		{
			Value valueInDocument = document.getValue( index );

			Value newValue = getValue();

			// Keeps a null boolean null when a checkbox reports false. Showing an untouched
			// checkbox therefore does not change the stored value, while a boolean select field
			// still writes its false.
			if ( valueInDocument.getType() == Value.BOOLEAN // we have boolean
			        && valueInDocument.isNull() // which is null
			        && newValue.booleanValue() == false // but now it should be false
			        && selectfield == null ) // do no set this selectbox-stuff to the document

			{
				// do nothing
			}
			else // all other cases
			{
				document.setValue( index, newValue );
			}

		} // if document is a collection

	} // setValue()


	/**
	 *  Sets the value which came from the user over POST, GET...
	 *
	 *  @param userInput is the userInput to be displayed.
	 */
	public void setUserInput( String userInput )
	{

		// Same dispatch order as setValue, but starting from the raw request string.
		if ( component instanceof NumberField )
		{
			((NumberField) component).setUserInput( userInput );
		}

		else if ( component instanceof Textfield
		          && ( ( component instanceof Selectfield ) == false ) )
		{
			// Only plain text inputs convert the browser encoding to Unicode. Every other
			// component receives the string unchanged.
			userInput = encodingManager.browser2unicode( userInput );
			((Textfield) component).setUserInput( userInput );
		}

		else if ( component instanceof DurationField )
		{
			((DurationField) component).setUserInput( userInput );
		}

		else if ( component instanceof MoneyField )
		{
			((MoneyField) component).setUserInput( userInput, Value.STRING );
		}

		else if ( component instanceof DateTimeField )
		{
			((DateTimeField) component).setUserInput( userInput );
		}

		else if ( component instanceof DocumentLinkTag )
		{
			((DocumentLinkTag) component).setValue( userInput );
		}

		else if ( selection != null )
		{
			// As in setValue, relies on selectfield having been built by init for this branch.
			selectfield.setUserInput( userInput );
		}

		else if ( component instanceof Checkbox )
		{
			((Checkbox) component).setValue( userInput );
		}

		// The write-back below decides whether the document actually changes. This matters for the
		// change state and the validity that acceptChange later reports.
		if ( document.getValue( index ).getType() != Value.COLLECTION )
		{
			Value valueInDocument = document.getValue( index );
			byte type = valueInDocument.getType();

			Value newValue = getValue();

			// For Overwrite protection: we have boolean which is null
			// and now it should be false do no set this selectbox-stuff
			// to the document
			if ( type == Value.BOOLEAN
					&& valueInDocument.isNull()
					&& newValue.booleanValue() == false
					&& selectfield == null ) {

				// do nothing

			// For Overwrite protection: check if changes are HTML Changes.
			} else if ( type == Value.STRING ) {
				// A string is written only when HtmlUtils reports that the old and new text render
				// differently. Markup-only differences thus leave the document unchanged.
				String oldString = document.stringValue(index);
				String newString = newValue.stringValue();
				if (!HtmlUtils.equalTextValueRendering(oldString, newString)) {
					document.setValue( index, newString );
				}

			} else if ( newValue == null
					|| newValue.isNull() ) {

				// Empty input is stored directly, without the type check used below.
				document.setValue( index, newValue );


			} // all other cases
			else
			{
				// Links are normalized to their standard form for the document's client before
				// storing. If the linked data is not found, the link is stored as entered.
				if (type == Value.DOCUMENT_LINK) {
					DocumentLink link = newValue.documentLinkValue();
					try {
						link = Links.getStandardLink(application, document.getClientId(), link);
						newValue.setValue(link);
					} catch (DataNotFoundException ignore) {
					}
				}
				// Stored by field name with a type check, unlike the direct setValue calls above.
				document.setAndCheckType( document.getName( index ), newValue );
			}

		} // if document is a collection

	} // setUserInput()


	/**
	 * Builds a Value of the field's type from the component's current content. For collection
	 * values, the field's default type is used, so the result is one element. Returns null when
	 * the component is none of the editors listed, such as a collection or list tag.
	 */
	public Value getValue()
	{

		Value value = null;


		Value typeValue = document.getValue( index );
		byte type = typeValue.getType();
		if ( type == Value.COLLECTION )
			type = document.getDefaultType( index );

		if ( component instanceof Textfield
		        && ( ( component instanceof Selectfield ) == false ) )
		{
			if ( component instanceof NumberField )
			{
				value = ((NumberField) component).getValue();
			}
			else // any other Textfields
			{

				value = new Value( type );
				// For a plain text input, the text is converted by Value.setValue into the target
				// type.
				value.setValue( ((Textfield) component).getText() );
			}
		}

		else if ( component instanceof DurationField )
		{
			value = ((DurationField) component).getValue();
		}

		else if ( component instanceof MoneyField )
		{
			value = ((MoneyField) component).getValue();
		}

		else if ( component instanceof DateTimeField )
		{
			value = new Value( type );
			value.setValue( ((DateTimeField) component).getValue() );
		}

		else if ( component instanceof DocumentLinkTag )
		{
			value = new Value( type );
			DocumentLink documentLink = ((DocumentLinkTag) component).getValue();
			// An empty link selection yields a Value of link type with nothing set, not the
			// NULL_LINK object.
			if ( documentLink != DocumentLink.NULL_LINK )
			{
				value.setValue( documentLink );
			}
		}

		else if ( selection != null )
		{
			value = new Value( type );
			// The select field reports the chosen item's object, which is wrapped in the field's
			// type.
			value.setValue( selectfield.getValueObject() );
		}

		else if ( component instanceof Checkbox )
		{
			value = new Value( type );
			value.setValue( ((Checkbox) component).getValue() );
		}

		return value;

	} // getValue()


	// ============================================================
	//  Methods In / Out
	// ============================================================

	public void show( GuiRuntime guiRuntime,
	                  VelocityContext parentContext,
	                  String extra,
	                  boolean supportGui4 ) throws GuiRuntimeException
	{

		// Writes a validity message when the view's validity has one for this field. It then
		// writes a one-row table holding the component, the optional collection pane in a second
		// row, and the optional confirm button.
		PrintWriter out = guiRuntime.getOut();

		// Fixed at complete here, so the details test on the confirm button depends only on how
		// the two constants compare.
		byte details = VIEWDETAILS_COMPLETE;

		DocumentValidity validity = viewTag.getValidity();
		String fieldName = document.getName( index );
		if ( validity != null && validity.hasValidity( fieldName ) )
		{
			byte validityLevel = validity.getValidity( fieldName );
			// The message uses the error colour by default, the info colour for VALID, and the
			// warning colour for WARNINGS. Its text is translated through the "Validity" caption
			// category.
			Color color = application.getVisualConfig().getErrorColor();
			if ( validityLevel == DocumentValidityTypes.VALID )
				color = application.getVisualConfig().getInfoColor();
			else if ( validityLevel == DocumentValidityTypes.WARNINGS )
				color = application.getVisualConfig().getWarningColor();
			out.println( "<font color=\""
			             + HtmlUtils.format( color ) + "\">"
			             + application.getCaption( "Validity",
			                                       validity.getComment( fieldName,
			                                                            "<br>", new Language( application.getLanguage() ) ) )
			             + "</font><br>" );
		}

		out.println( "<table width=\"100%\" cellpadding=0 cellspacing=0>"
		             + "<tr>"
		             + "<td>" );

		// Each editor is refreshed from the document just before output. Number, money and
		// duration fields also get the wrong-type value, so input that failed conversion is shown
		// again as typed.
		if ( component instanceof NumberField )
		{
			((NumberField) component).setValue( document.getValue( index ),
			                                    document.getWrongTypeValue( fieldName ) );

			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else if ( component instanceof Textfield
		          && ( ( component instanceof Selectfield ) == false )
		          && document.getValue( index ).getType() != Value.COLLECTION )
		{
			((Textfield) component).setValue( document.getValue( index ) );
			component.show( guiRuntime, parentContext, null, supportGui4  );
		}

		else if ( component instanceof DocumentLinkTag )
		{
			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else if ( component instanceof MoneyField )
		{
			((MoneyField) component).setValue( document.getValue( index ),
			                                   document.getWrongTypeValue( fieldName ) );

			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else if ( component instanceof DurationField )
		{
			((DurationField) component).setValue( document.getValue( index ),
			                                      document.getWrongTypeValue( fieldName ) );

			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else if ( component instanceof DateTimeField )
		{
			((DateTimeField) component).setValue( document.getValue( index ) );
			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else if ( selection != null
		          && selectfield != null )
		{

			// only take the document value into the selectfield
			// if there is no collection pane
			if ( collectionPane == null )
				selectfield.setValue( document.getValue( index ) );

			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else if ( component instanceof Checkbox )
		{
			// The selection-stuff is already handled above
			((Checkbox) component).setValue( document.getValue( index ) );
			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		else
		{
			component.show( guiRuntime, parentContext, null, supportGui4 );
		}

		if ( collectionPane != null )
		{
			out.println( "</td></tr>" );
			out.println( "<tr><td>" );
			collectionPane.show( guiRuntime, parentContext, null, supportGui4 );
		}

		boolean showConfirmButton = ( confirmButton != null )
		                            && enabled
		                            && details >= VIEWDETAILS_SIMPLE;

		// For JavaScript browsers, select fields normally confirm on their own, so the button is
		// hidden unless it was forced in init.
		if ( showConfirmButton
		        && forceConfirmButton == false
		        && selection != null
		        && application.getBrowserInfo().getJavascript() )
		{
			showConfirmButton = false;
		}

		if ( showConfirmButton )
		{
			out.println( "</td><td><nobr> &nbsp; " );
			confirmButton.show( guiRuntime, parentContext, null, supportGui4 );
			out.println( "</nobr>" );
			// The trailing wide cell pushes the button next to the input, leaving the remaining
			// width empty.
			out.println( "</td><td width=\"80%\">" );
		}

		out.println( "</td></tr></table>" );

	} // show()


	/**
	 * Read-only always wins and forces the field disabled. The result is stored and passed on to
	 * the component and to any collection pane, so component must be non-null here.
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		if( readOnly ) enabled = false;
		this.enabled = enabled;
		component.setEnabled( enabled );

		if ( collectionPane != null )
		{
			collectionPane.setEnabled( enabled );
		}

	} // setEnabled()


	public boolean isEnabled()
	{
		// A field counts as enabled only if its flag is set and it is not read-only.
		return enabled && !readOnly;
	}


	/**
	 *  Accepts the changes of the document and shows the
	 *  validity log, if the document is not valid.
	 */
	protected void acceptChange()
	{
		// Commits the document's pending changes first and then checks validity. Anything other
		// than VALID opens the view's log with the validity report.
		document.acceptChange();

		DocumentValidity validity = document.getValidity();
		if ( validity != null
		        && validity.getValidity() != DocumentValidityTypes.VALID )
		{
			viewTag.getView().showLog( validity.createLog( document ) );
		}

	} // acceptChanges()


	/**
	 *  Gets the representation of this instance as a string
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append( "ValueEditorTag " );
		result.append( document.toString() + " " );
		result.append( document.getName( index ) + " = " );
		result.append( document.getValue( index ) );

		return result.toString();
	}

	// ============================================================
	//  Inner Classes
	// ============================================================


	// ************************************************************
	/**
	 *  Listener for Selectfield-Item-Changes which set a new value
	 *  to a defined field within a document. The field type can be
	 *  anything; the field must not be part of the list.
	 */
	// ************************************************************

	private class FieldBasedIndexListener
		implements SelectfieldIndexListener
	{

		// ============================================================
		//  Fields
		// ============================================================

		private Document document;

		/**
		 * Name of the document field that receives the selected item's index.
		 */
		private String fieldName;

		// ############################################################
		//  Public Methods
		// ############################################################

		// ============================================================
		//  Construction / Destruction
		// ============================================================

		public FieldBasedIndexListener( Document document, String fieldName )
		{
			// Stores the document and the target field name.
			this.document = document;
			this.fieldName = fieldName;
		}

		// ============================================================
		//  Interface SelectfieldIndexListener
		// ============================================================

		public void setIndex( int index )
		{
			// Writes the selected position as an int value into the target field. The field edited
			// by this editor is not touched by this listener.
			document.setValue( fieldName, index );
		}

	} // FieldBasedIndexListener


	public Document getDocument() {
		return document;
	}

	public int getIndex() {
		return index;
	}

	public ValueList getSelection() {
		return selection;
	}

	/**
	 * May be an input, a select field, a CollectionTag, a ListTag or a list pane, depending on
	 * what init chose.
	 */
	public Pane getComponent() {
		return component;
	}

	public String getTab() {
		return tab;
	}
	
	/**
	 * Combined with enabled by isEnabled and setEnabled. Changing it goes through setReadOnly so
	 * the component follows.
	 */
	private boolean readOnly=false;

	/**
	 * Set by setCollectionName. While it is null, updateSelection does nothing.
	 */
	private String collectionName;



	public boolean getReadOnly()
	{
		return readOnly;
	}


	/**
	 * setEnabled stores the resulting flag. After read-only has forced it to false, clearing
	 * read-only keeps the field disabled until setEnabled(true) is called.
	 */
	public void setReadOnly( boolean readOnly )
	{
		this.readOnly = readOnly;
		setEnabled(enabled);
	}


	public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {


		// Renders through the "valueeditor" Velocity template, which receives this editor as
		// "editor" and the view component's name as "field".
		Template template = guiRuntime.getTemplate("valueeditor");
		Map<String,Object> contextData = new HashMap<String,Object>();
		contextData.put("editor", this);
		contextData.put("field", viewComponent.getName());
		VelocityContext velocityContext = new VelocityContext( contextData );

		// Merge failures are logged and replaced by a red error message, so one broken field does
		// not abort the page.
		try {
			template.merge( velocityContext, guiRuntime.getOut());
		} catch (Exception ex) {
			BsmLogger.logger.fatal("Error while rendering GUI-entity.", ex);
			guiRuntime.getOut().println("<span style=\"color:red\">Error while rendering GUI-entity.</span>");
		}

	}


	public void save() {
		// Only list displays keep unsaved state of their own. For any other component, save does
		// nothing.
		if(component != null && component instanceof ListTag) ((ListTag)component).save();
	}


	public void beforeSave() {
		if(component != null && component instanceof ListTag) ((ListTag)component).beforeSave();
		// Text left in the field of a collection is inserted on Save, as its Insert button does.
		if(collectionPane instanceof CollectionTag && component instanceof Textfield && !(component instanceof Selectfield)
				&& J.notEmpty(((Textfield) component).getText())) {
			// An insert failure is reported to the user through the application and does not stop
			// the save.
			try {
				((CollectionTag) collectionPane).insert();
			} catch(DatastoreException ex) {
				application.show(ex);
			}
		}
	}


	public void resetUnrealChanges() {
		// As with save, only a ListTag component takes part.
		if(component != null && component instanceof ListTag) ((ListTag)component).resetUnrealChanges();
	}


	/**
	 * Reloads the choices of a select field, or of a link tag's select field, from the collection
	 * named by setCollectionName. The view's extra context, when it can be loaded, serves as the
	 * context document. A DataNotFoundException keeps the edited document as context.
	 */
	public void updateSelection() {

		if(collectionName != null) {
			SelectfieldModel model = null;
			if(selectfield != null) {
				model = selectfield.getModel();
			} else if(component instanceof DocumentLinkTag && ((DocumentLinkTag)component).getSelectfield() != null) {
				model = ((DocumentLinkTag)component).getSelectfield().getModel();
			}

			if (model != null) {

				Value selectedValue = Value.create(model.getSelected());

				// use the extra context of the view as context document, if any
				Document contextDocument = document;
				if (viewTag.getView().getExtraContext() != null) {
					try
					{
						contextDocument = application.load(viewTag.getView().getExtraContext());
					} catch (DataNotFoundException e) {};
				}


				// The refresh works on a new ValueList built from the manager's list, with the
				// same lifetime carried over. The selected value may be added to it below.
				ValueList original = application.getCollectionManager().getCollection(collectionName, contextDocument, viewTag.getView());
				ValueList collection = new ValueList(original);
				collection.setLifetime(original.getLifetime());

				Lifetime lifetime = collection.getLifetime();
				// Only collections with a Forget or Transaction lifetime are refreshed. For any
				// other lifetime the model keeps its current choices.
				if(lifetime == Lifetime.Forget || lifetime == Lifetime.Transaction) {

					Map<Value, String> captionsCache = new HashMap<Value, String>(collection.size());

					// Sort
					Value sorting = document.getProperty( index, "Sorting" );
					// Same sorting rule as createSelectfield: skipped only when translation is off
					// and Sorting is "No".
					if (translateSelection || sorting == null
							|| sorting.stringValue().equals("No") == false ) {
						collection.sort( new LocalizedSorting( application, captionCategory, false, captionsCache ).getComparator( application ) );
					}

					model.setSelection(collection);

					// keep the selected value if the document is saved, the value is
					// in the collection or it need not be in the collection
					if (selectedValue.isNull() == false
							&& (document.getChangeState() == ChangeState.Saved
									|| collection.contains(selectedValue)
									|| document.getProperty(index, FieldProperty.MustBeInCollection, new Value(false)).booleanValue() == false)) {

						collection.add(selectedValue, ValueList.DISCARD_DUPLICATE);
						model.setSelected(collection.getIndex(selectedValue));
					} else {
						model.setSelected(-1);
					}
				}
			}
		}

	}

	/**
	 * Once a name is set, updateSelection uses it to reload the selection. Passing null turns that
	 * off.
	 */
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}



}
