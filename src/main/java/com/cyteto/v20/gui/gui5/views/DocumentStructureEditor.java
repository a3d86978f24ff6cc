/*
 * Shows one or more documents and their descendants as an editable tree, with toolbar actions to
 * save, reload, recalculate, expand, collapse, create and remove entries. The injected
 * DocumentStructureEditorConfig makes most of the structural decisions: columns, which types may
 * be created where, child fields and lists, back links, save hooks, colors and ordering. The
 * constructor first picks a view config from the user preference, or else from a config named
 * "Default". It then builds the caption, state id and columns, and loads the whole tree. Each
 * entry becomes its own Gui5StandardView that is registered in the application's commit buffer.
 * Unsaved state is judged from those entry views, not from this view's own fields.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentStructureEditor extends TreeView {
	
	public static Gui5Ref REF = new Gui5Ref( "DocumentStructureEditor" );
	
	private DocumentStructureEditorConfig config;

	private Value topDocument;
	
	/**
	 * Expanded state per entry ref, kept only in memory for the life of this editor instance; refs
	 * never stored read back as null.
	 */
	private Map<Gui5Ref, Boolean> expandedCache = new HashMap<Gui5Ref, Boolean>();

	/**
	 * Cleared in the constructor as soon as the config reports any one of the shown documents as
	 * not editable; it then hides every editing action in the toolbar.
	 */
	private boolean isEditable = true;
	
	public DocumentStructureEditor( Gui5Application application, 
			DocumentStructureEditorConfig config, Document... documents ) {
		// At least one document is required: documents[0] names the view's ref and becomes the top
		// document, and an empty array throws ArrayIndexOutOfBoundsException here.
		super( 	application, 
				new Gui5Ref( config.getRef().getEntity(), documents[0] ),
				"ID",
				config.getUserPrefPrefix(), documents );
		this.config = config;
		
		// Kept as a Value so that back links and RecalculateFigures can resolve the top document
		// again later through its document link.
		topDocument = new Value( documents[0] );

		setType( "view.documentstructureeditor" );
		setJavascriptBaseClass( "bsm.view.DocumentStructureEditor" );
		setRefPrefix( "DSE/" );
		setIcon( config.getIcon() );
		setActionListener( new ActionListenerHelper( this ));

		// Builds the caption as the base caption plus one space-separated link caption per
		// document; for two documents A and B it is base + " A" + " B". The same loop also settles
		// isEditable.
		String caption = application.getCaption( "Document", "Structure" );
		for( Document document : documents ) {
			caption += ( " " + application.getCaption( document.createDocumentLink() ));
			if( !config.isEditable( document )) {
				isEditable = false;
			}
		}
		setCaption( caption );
		
		// The view config is chosen and handed to config before the state id and column config are
		// requested; with no config found, viewConfigId stays null and getStateId receives null.
		Document viewConfig = getViewConfig();
		String viewConfigId = null;
		if( viewConfig != null ) {
			viewConfigId = viewConfig.stringValue( "Id" );
			config.setViewConfig( viewConfig );
		}
		
		// Starts the tree field as an empty collection; load fills it after the column config is
		// attached to the field component.
		getDocument().set( treeFieldName, new Value( Value.COLLECTION ));
		getDocument().setProperty( treeFieldName, "StateId", config.getStateId( viewConfigId ));
		
		SimpleColumnConfig columnConfig = config.getColumnConfig( application, isEditable );

		FieldComponent cmp = addField( new Geometry(), treeFieldName );
		cmp.setColumnConfig( columnConfig );

		load( getDocument() );
	}

	/**
	 * Returns the config whose Id equals the "viewConfig" user preference; otherwise the last
	 * config named "Default", or null. For configs [Default id 1, Wide id 2], pref "2" gives Wide,
	 * pref "9" gives Default.
	 */
	private Document getViewConfig() {
		
		Document defaultConfig = null;
		
		String viewConfigId = getUserPref( null, "viewConfig" );
		
		CollectionDocument viewConfigs = config.getViewConfigs( application );
		for( Document viewConfig : viewConfigs ) {
			if( viewConfigId != null && viewConfig.stringValue("Id").equals( viewConfigId ) ) {
				return viewConfig;
			}
			if( viewConfig.stringValue("Name").equals( "Default" ) ) {
				defaultConfig = viewConfig;
			}
		}

		return defaultConfig;
	}
	
	@Override
	protected void load( Document document ) {
		// Always loads the full tree with LOAD_ALL, both from the constructor and on any later
		// load.
		load( document, LOAD_ALL );
	}
	
	@Override
	protected Gui5EnabledView createView( Document document, Gui5Ref ref ) {
		Gui5Application gui5Application = (Gui5Application) application;
		Gui5StandardView view = null;
		
		// Documents of type "undefined" get no view, and null is returned for them.
		if( !document.getType().equals( "undefined" )) {

			document.setNonPersistentValues();
			view = config.createView( document );
			Document npDocument = view.getNonPersistentDocument();
			
			// Any configured column missing from the document gets a disabled empty string in the
			// view's non-persistent document, so every row has a cell for every column without
			// touching stored data.
			for( String column : config.getColumnNames() ) {
				if( !document.hasValue( column )) {
					npDocument.addValue( column, new Value( Value.STRING ), false, false );
					npDocument.setProperty( column, FieldProperty.Enabled, false );
				}
			}

			view.setRef( ref );
			view.setParentView( this );
			// Registering the view in the commit buffer is what lets later saves and
			// hasUnsavedData reach this entry.
			gui5Application.getCommitBuffer().put( view );
		}
		return view;
	}

	@Override
	protected Document createDocument( Document parent, String field, String type ) {

		DocumentField documentField = parent.getField( field );
		String allowedDocumentType = documentField.getAllowedDocumentType();
		
		// A field whose allowed type matches creates the child through the parent itself. A field
		// with an unspecified link type instead creates a free document, which has to be linked
		// back to parent and top document explicitly. Any other case returns null.
		if( allowedDocumentType != null && allowedDocumentType.equals( type )) {
			return parent.createNew( field );
		}
		if( documentField.getUnspecifiedLinkType() ) {
			Document document = application.create( type );
			config.setBackLinks( document, parent, topDocument );
			return document;
		}
		
		return null;
	}

	@Override
	protected boolean isDocumentTypeAllowed( Document parent, String field, String type ) {
		return config.isDocumentTypeAllowed( parent, field, type );
	}
	
	
	@Override
	public void reload() {
		super.reload();
	}
	
	
	@Override
	protected Toolbar getToolbar() {

		// One map is reused for every parameterised action and cleared before each fill.
		Map<String,Value> parameters = new HashMap<>();
		Toolbar toolbar = new Toolbar();

		if( isEditable ) {
			Action action = new Action( ActionString.viewAction( getRef(), "Save" ));
			action.setIcon( GUI5.iconUrl( "save", false ));
			action.setCaption( new LocalizedString( "Tooltip", "Save" ).toString( application ));
			action.setIconOnly( true );
			toolbar.addAction( action );

			Action actionAndClose = new Action( ActionString.viewAction( getRef(), "SaveAndClose" ));
			actionAndClose.setIcon( GUI5.iconUrl( "saveAndBack", false ));
			actionAndClose.setCaption( new LocalizedString( "Tooltip", "SaveAndClose" ).toString( application ));
			actionAndClose.setIconOnly( true );
			toolbar.addAction( actionAndClose );
			
			action = new Action( ActionString.viewAction( getRef(), "RecalculateFigures" ));
			action.setIcon( GUI5.iconUrl( "recalculate_i1_16.gif", false ));
			action.setCaption( new LocalizedString( "Tooltip", "Recalculate figures deep" ).toString( application ));
			action.setIconOnly( true );
			toolbar.addAction( action );
		}
		
		Action action = new Action( ActionString.viewAction( getRef(), "Reload" ));
		action.setIcon( GUI5.iconUrl( "reload", false ));
		action.setCaption( new LocalizedString( "Tooltip", "Reload" ).toString( application ));
		action.setIconOnly( true );
		toolbar.addAction( action );
		
		
		toolbar.addSeparator();
		
		action = new Action( ActionString.viewAction( getRef(), "expandAll" ));
		action.setIcon( GUI5.iconUrl( "expand_all", true ));
		action.setCaption( new LocalizedString( "ProjectPlanning", "Expand projects" ).toString( application ));
		action.setIconOnly( true );
		toolbar.addAction( action );

		action = new Action( ActionString.viewAction( getRef(), "collapseAll" ));
		action.setIcon( GUI5.iconUrl( "collapse_all", true ));
		action.setCaption( new LocalizedString( "ProjectPlanning", "Collapse projects" ).toString( application ));
		action.setIconOnly( true );
		toolbar.addAction( action );
		
		toolbar.addSeparator();
		
		if( isEditable ) {
			// Adds one create button per creatable type. Its Field parameter comes from
			// getCollectionField with a null parent type, and its Selection starts as an empty
			// collection.
			for( String type : config.getCreateableDocumentTypes() ) {
				parameters.clear();
				parameters.put( "Field", new Value( config.getCollectionField(null, type )));
				parameters.put( "Type", new Value( type ));
				parameters.put( "Selection", new Value( Value.COLLECTION ));
				action = new Action( ActionString.viewAction( getRef(), "Create", parameters ));
				String icon = application.getTemplate( type ).getIcon();
	
				action.setIcon( GUI5.iconUrl( icon, false ));
				action.setCaption( Phrase.create( type ).toString( application ));
				action.setIconOnly( true );
				toolbar.addAction( action );
				
			}
	
			toolbar.addSeparator();
			
			parameters.clear();
			parameters.put( "Selection", new Value( Value.COLLECTION ));
			
			action = new Action( ActionString.viewAction( getRef(), "Remove", parameters ));
			action.setIcon( GUI5.iconUrl( "fff_delete", false ));
			action.setCaption( new LocalizedString( "Document", "Delete" ).toString( application ));
			// Unlike the other actions, Delete is not icon-only, so it shows its caption.
			toolbar.addAction( action );
		}
		
		CollectionDocument viewConfigs = config.getViewConfigs( application );
		
		if( viewConfigs.getDocumentCount() > 0 ) {
			toolbar.addSeparator();

			Menu viewMenu = toolbar.addMenu();
			viewMenu.setCaption( Loc.name( "ViewMode" ).toString( application ));
			viewMenu.setIcon( GUI5.iconUrl( "fff_application_tile_horizontal", false ));
			
			Document document = getDocument();
			
			String fieldName = null;
			
			Document currentViewConfig = config.getViewConfig();
			String current = null;
			if( currentViewConfig != null ) {
				current = currentViewConfig.stringValue( "Id" );
			}
			
			// Each view config gets a boolean field named tree field + "-viewConfig-" + Id, for
			// example Id "7" gives "<tree field>-viewConfig-7". It is added only once, true for
			// the current config, so later toolbar builds keep the existing values.
			for( Document viewConfig : viewConfigs ) {
				fieldName = treeFieldName + "-viewConfig-" + viewConfig.stringValue( "Id" );
				if( !document.has( fieldName )) {
					boolean active = viewConfig.stringValue( "Id" ).equals( current );
					document.addValue( fieldName, new Value( active ));
					document.setProperty( fieldName, "Caption", viewConfig.stringValue( "Name" ));
				}
				viewMenu.addField( createField( fieldName, Xtype.BOOLEAN ));
			}
		}

		
		return toolbar;
	}
	
	@Override
	public void performAction( 
			Gui5Application application, String action,
			Gui5Ref ref, String fieldName, 
			Map<String,Value> params, Reply reply ) {
		
		// RecalculateFigures is handled here on the top document resolved from its link; every
		// other action goes to TreeView.
		if( action.equals( "RecalculateFigures" )) {
			Document top = topDocument.documentLinkValue().checkDocument();
			Migration.recalculateFigures( application, top, true );
		}
		else {
			super.performAction( application, action, ref, fieldName, params, reply );
		}

	}
	
	private Field createField( String name, Xtype type ) {
		Field field = new Field();
		
		field.setXtype( type );
		field.name = name;

		// The caption is looked up from the field's CaptionsCategory and Caption properties, which
		// default to "Document" and the field name itself.
		Value category = getDocument().getProperty( name, "CaptionsCategory", new Value( "Document" ));
		Value caption  = getDocument().getProperty( name, "Caption", new Value( name ));
		
		String text = application.getCaption( category.stringValue(), caption.stringValue() );

		// Boolean fields in the view menu show their text as a tooltip, and all other xtypes as a
		// caption.
		if( type == Xtype.BOOLEAN ) {
			field.tooltip = text; 
		}
		else {
			field.caption = text;
		}
		
		return field; 
	}

	@Override
	protected boolean isRemovable( Gui5EnabledView view ) {
		return config.isRemovable( view );
	}
	
	@Override
	protected List<String> getChildFields( String type ) {
		return config.getChildFields( type );
	}
	
	@Override
	protected ValueList getChildrenList( Document document, String fieldName ) {
		return config.getChildrenList( document, fieldName ); 
	}	
	
	@Override
	protected void afterReload() {
		// showInTimeline always returns true here, so every reload touches the dock entry for this
		// view.
		if( showInTimeline() ) {
			((Gui5Application)application).getDock().touch( ActionString.open( getRef() ));
		}
	}

	@Override
	public Value getFieldValue( String name ) {
		return super.getFieldValue( name );
	}

	@Override
	public void setFieldValue( String name, Value value ) {

		Value old = getFieldValue( name );
		// Only a real change does anything, so writing the same value again neither saves a
		// preference nor shows the bubble.
		if( !old.equals( value )) {
			super.setFieldValue( name, value );

			if( name.startsWith( treeFieldName + "-viewConfig-" ) ) {

				// The text after the prefix is the chosen config's Id. Every view-config field is
				// then rewritten so that only the matching one is true, like a radio group.
				// Writing through getDocument().setValue instead of this method avoids re-entering
				// this branch.
				String id = StringUtils.after( name, treeFieldName + "-viewConfig-" );
				
				CollectionDocument viewConfigs = config.getViewConfigs( application );
				for( Document viewConfig : viewConfigs ) {
					boolean active = viewConfig.stringValue( "Id" ).equals( id );
					String fieldName = treeFieldName + "-viewConfig-" + viewConfig.stringValue( "Id" );
					getDocument().setValue( fieldName, new Value( active ));
				}
				
				// The choice is only stored as a preference and takes effect when the view is
				// reopened, because the view config is read in the constructor.
				setUserPref( null, "viewConfig", id );
				
				((Gui5Application) application).bubble( Severity.Info,
						application.getCaption( "ProjectPlanning", "Please reopen this view to apply your changes" )
					);
				
			}
		}

	}	
	

	@Override
	public boolean isDirty( String name ) {
		// No field of this editor reports itself dirty; pending changes are found through
		// hasUnsavedData over the entry views.
		return false;
	}

	
	@Override
	public boolean showInTimeline() {
		return true;
	}
	
	@Override
	public boolean hasUnsavedData( boolean isTopLevel ) {
		
		// Returns true as soon as one entry view's document needs saving; isTopLevel is not
		// consulted.
		Collection<Gui5EnabledView> views = getViewList();
		
		for( Gui5EnabledView view : views ) {
			if( view.getDocument().needSave() ) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String debugChanged( boolean isTopLevel ) {
		
		// Joins the change reports of entry views that need saving, separated by a blank line;
		// with two changed entries A and B the result is "A\n\nB".
		String debug = "";
		int i = 0; 
		Collection<Gui5EnabledView> views = getViewList();
		for( Gui5EnabledView view : views ) {
			if( view.getDocument().needSave() ) {
				if( i > 0 ) {
					debug += "\n\n";
				}
				debug += view.getDocument().debugChanged();
				++i;
			}
		}
		
		return debug;
	}

	@Override
	public Gui5EnabledView createNewInstance(Gui5Ref ref) throws MalformedDocumentLinkException, DataNotFoundException {
		String instanceId = ref.getInstance();
		// When the check against this editor's own ref instance passes, this editor is returned as
		// is. Otherwise the instance string is parsed as a document link, loaded, and wrapped in a
		// new editor that shares this config.
		if( J.equal( getRef().getInstance(), ref.getInstance() )) {
			return this;
		}

		DocumentLink documentLink = new DocumentLink( instanceId );
		
		Document document = application.load( documentLink );
		return new DocumentStructureEditor( (Gui5Application) application, config, document );
	}
	

	@Override
	protected void updateStructure( Gui5EnabledView view, Gui5EnabledView parent ) {
		// After an entry is placed under a parent, its back links to that parent and to the top
		// document are set again.
		config.setBackLinks( view.getDocument(), parent.getDocument(), topDocument );
	}


	@Override
	protected void beforeEntrySave( Gui5EnabledView entry, Gui5EnabledView parent ) {
		config.beforeEntrySave( entry, parent );
	}

	@Override
	protected void afterEntryChildrenSave( Gui5EnabledView entry, Gui5EnabledView parent ) {
		config.afterEntryChildrenSave( entry, parent );
		
	}

	@Override
	protected void afterSave(Map<Gui5Ref, Gui5Ref> changedRefs) {
		config.afterSave();
	}

	@Override
	protected ValueList applyCustomOrder( Document document, ValueList all ) {
		// Sorts the given list in place, using the config's comparator if it has one and the
		// application's default ordering if not, and returns that same list.
		if( config.getComparator() != null ) {
			all.sort( config.getComparator() );
		}
		else {
			all.sort( application );
		}
		
		return all;
	}

	@Override
	protected boolean saveOrderFor( Document document ) {
		// Answers false for every document, so the sorting in applyCustomOrder decides the order
		// of children.
		return false;
	}
	
	@Override
	protected String getColor( Gui5Ref ref ) {
		return config.getColor( getView( ref ), application );
	}
	
	@Override
	protected void setCachedExpanded(Gui5Ref ref, boolean state) {
		expandedCache.put( ref, state );
	}
	
	@Override
	protected Boolean getCachedExpanded(Gui5Ref ref) {
		return expandedCache.get( ref );
	}
	
	@Override
	protected void restoreEntry( Gui5EnabledView view ) {
		// nothing to restore
	}

	@Override
	protected String getCollectionField( String parentType, String type ) {
		return config.getCollectionField( parentType, type );
	}
	
}
