/*
 * Builds the dashboard view for one Cyteto document, with one tab per name in its comma-separated
 * Tabs value. Each tab has an action row for adding or removing a tab and picking a query or
 * chart, and below it a grid of PluginView children placed at each plugin's stored Position. Every
 * build starts from a cleared view and reloads the query and chart choice lists into named
 * collections that the pick fields refer to. Tab changes and plugin removals or moves are saved
 * first, then the whole view is rebuilt through installDemo and redisplayed. A confirmed query or
 * chart instead saves a new plugin and adds its view directly under the lowest one.
 */
package com.cyteto.v20.cyteto;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CytetoView extends Gui5StandardView {
	
	
	public CytetoView( Document cyteto ) {
		super( cyteto );
		setActionListener( new ActionListenerHelper( this ) );
		installDemo( cyteto );
	}
	
	
	/**
	 * Rebuilds every widget from the stored document. clear() comes first because this runs again
	 * after each saved change and would otherwise add the same tables and fields a second time.
	 */
	private void installDemo( Document cyteto ) {

		clear();
		
		// Runs before the tabs are installed because the pick fields made in installTab name the
		// CytetoQueries and CytetoCharts collections this registers.
		prepareContentSelection();
		
		String tabs = cyteto.stringValue( "Tabs" );
		prepareTabs( tabs );
		
		ValueList plugins = cyteto.collectionValue( "Plugins" );
		try {
			// The map holds only tabs that have plugins, so installTab receives null for an empty
			// tab. Any exception in this block is logged, and the tabs not yet installed are left
			// out.
			Map<String,CollectionDocument> tabPlugins = getTabPlugins( plugins, application );
			String[] elements = tabs.split( "," );
			for ( String tab : elements ) {
				installTab( tab, tabPlugins.get( tab ) );
			}
		} catch (Exception e) {
			BsmLogger.log( e );
		};

	}
	
	
	/**
	 * Fills two named choice lists: all IDQLQuery documents from the Settings datastore, and the
	 * chart documents of the ProjectManagement area.
	 */
	private void prepareContentSelection() {

		Query query = Query.create( true, "IDQLQuery" );
		query.setDatastore( "Settings" );
		CollectionDocument result = application.perform( query );

		application.getCollectionManager().put( "CytetoQueries", result.getCollection() );


		ValueList charts = new ValueList();
		Area area = Areas.getInstance().getArea( "ProjectManagement" );

		// Add charts to collection	
		for ( String chartType : area.getChartDocumentTypes() ) {

			// Chart types have the form datastore.type and are split at the first dot, so "A.B.C"
			// gives datastore "A" and type "B.C".
			String datastore = J.beforeFirst( chartType, "." );
			String documentType = J.afterFirst( chartType, "." );

			DocumentTemplate chartTemplate = application.getTemplate( datastore, documentType );
			// A missing template is logged and only that chart type is skipped, so one bad entry
			// does not stop the rest of the list.
			if ( chartTemplate == null ) {
				BsmLogger.log( new RuntimeException( "Template " + documentType + " not found for datastore " + datastore ) );
				continue;
			}

			for ( String actionName : chartTemplate.getProperties().keySet() ) {

				if ( actionName.startsWith( "Action_" ) ) {

					// Each template property named Action_X adds the documents of that type whose
					// ChartAction is X, so "Action_Pie" queries ChartAction "Pie". The four
					// actions below are left out.
					String chartAction = J.after( actionName, "Action_" );
					if (
						chartAction.equals( "PerformBackground" ) ||
						chartAction.equals( "TimedAction" ) ||
						chartAction.equals( "ReportDesigner" ) ||
						chartAction.equals( "PerformNow" )
					) continue;

					query = Query.create( chartTemplate.getType() );
					query.setDatastore( chartTemplate.getDatastore() );
					query.add( Query.exp( "ChartAction", Comparator.Type.Equal, new Value( chartAction ) ) );
					result = application.perform( query );
					charts.addAll( result.getCollection() );

				}

			}

		}

		application.getCollectionManager().put( "CytetoCharts", charts );

}

	
	private void prepareTabs( String tabs ) {
		setTabs( tabs );
		// Replaces the view's tabs holder with a fresh one for the current document, which
		// installTab then fills.
		this.tabs = new Tabs( getDocument(), AllTab.NONE, this, VisualConfig.getInstance( application ) );
	}


	private void installTab( String tab, CollectionDocument plugins ) {

		tabs.addTab( tab );
		tabs.select( tab );
		
		// Action bar
		Geometry tableGeo = new Geometry();
		// Table and field names carry the tab name because all tabs share this one view, and each
		// tab needs its own action row above its own plugin grid.
		addTable( "ActionTable" + tab, tableGeo );
		tableGeo = tableGeo.newLine();

		// Plugin bar
		addTable( "PluginTable" + tab, tableGeo );
		tableGeo = tableGeo.newLine();

		
		// Define actions
		
		Geometry actionGeo = new Geometry();
		
		// Add tab
		addButton( actionGeo, "AddTab", null, "AddTab", "actionEvent:AddTab", "ActionTable" + tab );
		actionGeo = actionGeo.next();
		
		
		// Remove tab
		addButton( actionGeo, "RemoveTab", null, "RemoveTab", "actionEvent:RemoveTab_" + tab, "ActionTable" + tab );
		actionGeo = actionGeo.next();
		
		// Field for query selection
		Document nonPersistentDocument = getNonPersistentDocument();
		String field = "AddQuery_" + tab;
		// The non-persistent document survives rebuilds, so each tab's pick field is added only
		// once. Its Collection property ties the choices to the list from prepareContentSelection,
		// and OnConfirm fires the ConfirmQuery action for this tab.
		if ( !nonPersistentDocument.hasValue( field ) ) {
			nonPersistentDocument.addValue( field, Value.DOCUMENT_LINK );
			nonPersistentDocument.setProperty( field, FieldProperty.Collection, "CytetoQueries" );
			nonPersistentDocument.setProperty( field, FieldProperty.UnspecifiedLinkType, true );
			nonPersistentDocument.setProperty( field, "OnConfirm", "actionEvent:ConfirmQuery_" + tab );
		}
		// Add query action
		addField( actionGeo, field, "ActionTable" + tab );
		actionGeo = actionGeo.next();
		
		// Field for chart selection
		field = "AddChart_" + tab;
		if ( !nonPersistentDocument.hasValue( field ) ) {
			nonPersistentDocument.addValue( field, Value.DOCUMENT_LINK );
			nonPersistentDocument.setProperty( field, FieldProperty.Collection, "CytetoCharts" );
			nonPersistentDocument.setProperty( field, FieldProperty.UnspecifiedLinkType, true );
			nonPersistentDocument.setProperty( field, "OnConfirm", "actionEvent:ConfirmChart_" + tab );
		}
		// Add chart action
		addField( actionGeo, field, "ActionTable" + tab );
		actionGeo = actionGeo.next();
		
		// Plugins
		for ( Document plugin : J.iterable( plugins ) ) {
			View pluginView = new PluginView( plugin, this );
			Geometry geo = new Geometry( plugin.stringValue( "Position" ) );
			addSubView( geo, pluginView, "PluginTable" + tab, tab );
		}
		
	}
	
	
	/**
	 * Saves first and rebuilds after, because installDemo reads the tabs and plugins back from the
	 * document.
	 */
	public void addTab( ActionEvent event, View view ) throws Exception {
		Document cyteto = view.getDocument();
		addTab( cyteto );
		installDemo( cyteto );
		view.redisplay( false, true );
	}
	
	
	public void removeTab( ActionEvent event, View view, String tab ) throws Exception {
		Document cyteto = view.getDocument();
		removeTab( cyteto, tab );
		installDemo( cyteto );
		view.redisplay( false, true );
	}
	
	
	private void selectTab( String tab ) {
		getTabs().select( tab );
	}


	public void confirmQuery( ActionEvent event, View view, String tab ) throws Exception {
		
		selectTab( tab );
		
		Document cyteto = view.getDocument();
		
		Value content = view.getFieldValue( "AddQuery_" + tab );
		
		// The new plugin goes under the lowest existing one in this tab. That geometry is both
		// stored as its Position and used to place its view, without a full rebuild.
		Geometry geo = getNextGeometry( tab, "PluginTable" + tab );
		View pluginView = addPlugin( cyteto, tab, geo, content.documentLinkValue() );
		if ( pluginView != null ) {
			view.addSubView( geo, pluginView, "PluginTable" + tab, tab );
			geo = geo.newLine();
		}
		view.redisplay( false, true );
	}
	
	
	public void confirmChart( ActionEvent event, View view, String tab ) throws Exception {

		selectTab( tab );
		
		Document cyteto = view.getDocument();
		
		Value content = view.getFieldValue( "AddChart_" + tab );
		
		Geometry geo = getNextGeometry( tab, "PluginTable" + tab );
		View pluginView = addPlugin( cyteto, tab, geo, content.documentLinkValue() );
		if ( pluginView != null ) {
			view.addSubView( geo, pluginView, "PluginTable" + tab, tab );
			geo = geo.newLine();
		}
		view.redisplay( false, true );
	}
	
	
	/**
	 * Called by a PluginView after the plugin is deleted. Drops the component found at the
	 * plugin's stored position, then rebuilds from the document.
	 */
	protected void removePlugin( Document plugin ) {
		
		String tab = plugin.stringValue( "Tab" );
		selectTab( tab );
		String table = "PluginTable" + tab;
		Geometry geo = new Geometry( plugin.stringValue( "Position" ) );
		ViewComponent component = get( table, tab, geo.getX(), geo.getY() );
		removeComponent( component, tab );		

		installDemo( getDocument() );
		redisplay( false, true );

	}

	
	/**
	 * Plugin positions are already saved by the caller, so a rebuild is enough to show the move.
	 */
	protected void move( Document plugin ) {
		installDemo( getDocument() );
		redisplay( false, true );
	}


	/**
	 * Walks this tab's sub views in list order. Each view whose top is at or below the current
	 * candidate moves the candidate to x 0, just under that view's bottom. With views at y 0
	 * height 1 and then y 1 height 2, the result is y 3. An empty tab gives a default Geometry.
	 */
	private Geometry getNextGeometry( String tab, String table ) {
		Geometry geometry = new Geometry();
		List<ViewComponent> components = getAll(
				SUB_VIEW,
				null,
				table,
				tab
		);
		for ( ViewComponent component : components ) {
			if ( geometry.getY() <= component.getY() ) {
				Geometry geo = component.getGeometry();
				geometry = new Geometry( 1, 1, 0, geo.getY() + geo.getH() );
			}
		}
		return geometry;
	}


	private void addTab( Document cyteto ) throws Exception {
		
		String tab = null;

		String tabs = cyteto.stringValue( "Tabs" );
		if ( tabs == null ) {
			// Tab names are numbered from the list size, skipping any name already in use.
			tab = "Tab0";
			tabs = tab;
		} else {
			StringList list = new StringList( tabs.split( "," ), "," );
			// A new name counts up from the number of tabs until it finds one not in use:
			// "Start,Tab1" gives Tab2, while "Start,Tab2" gives Tab3.
			int n = list.size();
			while ( list.contains( "Tab" + n ) ) n++;
			tab = "Tab" + n;
			list.add( tab );
			tabs = list.toString();
		}
		
		cyteto.setValue( "Tabs", tabs );
		cyteto.save( false );

	}


	/**
	 * Deletes every plugin stored on the tab, then removes the tab name from the list and saves
	 * the Cyteto document.
	 */
	private void removeTab( Document cyteto, String tab ) throws Exception {
		

		// Delete plugins on tab
		
		ValueList pluginLinks = cyteto.collectionValue( "Plugins" );
		CollectionDocument plugins = getTabPlugins( pluginLinks, application ).get( tab );
		for ( Document plugin : J.iterable( plugins ) ) {
			plugin.delete( ArchiveManagerContainer.DEFAULT );
		}
		
		// Remove references from list
		
		String tabs = cyteto.stringValue( "Tabs" );
		StringList list = new StringList( tabs.split( "," ), "," );
		list.remove( tab );
		cyteto.setValue( "Tabs", list.toString() );
		cyteto.save( false );

	}


	/**
	 * Returns null when nothing was picked. Otherwise it creates a plugin through the Cyteto
	 * document's Plugins collection, stores the tab, position and content link, saves it and
	 * returns its view.
	 */
	private View addPlugin( Document cyteto, String tab, Geometry geometry, DocumentLink content ) throws Exception {
		
		if ( content != null ) {
			
			Document plugin = cyteto.createNew( "Plugins" );
			plugin.setValue( "Tab", tab );
			plugin.setValue( "Position", geometry.toString() );
			plugin.setValue( "Content", content );
			plugin.save( false );
			
			return new PluginView( plugin, this );
		}
		
		return null;
	}


	public static void registerAutoStart( Application application ) {

		Query query = Query.create( false, "Cyteto" );
		query.setDatastore( "Cyteto" );
		CollectionDocument result = application.perform( query );

		// Opens the first Cyteto document on start; if none exists, creates one, and a failed
		// save means no auto start action is added.
		if ( result.getDocumentCount() > 0 ) {
			application.addAutoStartAction( new SimpleAction( null, null, null, null, "document:" + result.getDocumentLink( 0 ) ) );
		} else {
			Document document = application.create( "Cyteto", "Cyteto" );
			try {
				document.save( false );
				application.addAutoStartAction( new SimpleAction( null, null, null, null, "document:" + document.createDocumentLink() ) );
			}
			catch (DatastoreException | ApplicationException ignoreRequired) {}
		}
	}


	/**
	 * Loads each linked plugin and groups it by its Tab value, keeping the collection order within
	 * a tab. Both views use this to find a tab's plugins. A tab with no plugins has no key, so get
	 * returns null for it.
	 */
	public static Map<String,CollectionDocument> getTabPlugins( ValueList pluginLinks, Application application ) throws Exception {
		
		Map<String,CollectionDocument> tabPlugins = new HashMap<String,CollectionDocument>();

		for ( Value plugin : pluginLinks ) {
			Document pluginDocument = application.getDocument( plugin.documentLinkValue() );
			String tab = pluginDocument.stringValue( "Tab" );
			CollectionDocument plugins = tabPlugins.get( tab );
			if ( plugins == null ) {
				plugins = new CollectionDocument( application );
				tabPlugins.put( tab, plugins );
			}
			plugins.addDocument( pluginDocument );
		}

		return tabPlugins;

	}

}
