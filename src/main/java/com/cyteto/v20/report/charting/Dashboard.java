/*
 * Shows a dashboard built from linked query, report and chart documents. The view adds a read-only
 * collection field named Result and installs its layout. On a Preview action or a portlet request
 * it runs the query, formats the hits through the report definition, and pushes the table and the
 * chart data into the current Gui5 reply. prepare is the single worker behind both entry points.
 * prepareChart serialises the fields of a chart, of each of its axes and of each of its series
 * into that same reply.
 */
package com.cyteto.v20.report.charting;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.ActionListenerHelper;

import java.util.Map;

public class Dashboard extends Gui5JavascriptView implements DefaultViewCreator {

	

	
	
	protected String layoutName = null; // null = default; may be overwritten by subclasses
	
	public Dashboard() {
		super( new Document( (Application)null ) );
	}
	
	public Dashboard( Document document ) {
		
		super( document );
		
		// Result is held in the non-persistent document rather than in the dashboard document
		// itself; it is disabled and forced read-only as a list.
		getNonPersistentDocument().addValue("Result", Value.COLLECTION );
		getNonPersistentDocument().setProperty("Result", "Enabled", false );
		getNonPersistentDocument().setProperty("Result", FieldProperty.ForceReadOnlyList, true );		
		
		// Runs before layoutName is read, so an override can assign it here to select a named
		// layout.
		beforeCreatingLayout();
		
		Layout layout = layoutName == null ? LayoutUtils.getDefaultLayout( this ) : LayoutUtils.getLayout( this, layoutName );
			
		ViewFactory.install( layout, getDocument(), this, true );
			
		OpenViews.beforeViewCreation( this );

		// Added explicitly after the layout is installed, so that get("Result") in prepare finds a
		// component to take the report's column config.
		addField( new Geometry(0,0,1000,1000), "Result" );
		
		setType( "db" );
		setJavascriptBaseClass( "bsm.chart.Dashboard" );
		setIcon( "projectplanning" );
		
		setActionListener( new ActionListenerHelper( this ) );
	}
	
	
	/**
	 * Called if this view is reopened from persistent store.
	 */
	@Override
	protected Dashboard createNewInstanceForReopen()
	{
		return new Dashboard( getDocument() );
	}	
	

	@Override
	public View createView(final Application application, final Document document) {
				
		return new Dashboard( document ); 
	}	
	
	protected void beforeCreatingLayout() {		
	}
	
	
	@Override
	public void performAction(
										Gui5Application app, 
										String actionName,
										Gui5Ref ref, 
										String causingField, 
										Map<String, Value> params, 
										Reply reply )
	{
		// Only Preview is handled here; every other action falls through to the inherited
		// handling.
		if ( "Preview".equals( actionName ) ) {		
			prepare();
		} else {
			super.performAction( app, actionName, ref, causingField, params, reply );
		}			
	}
	
	
	/**
	 * Portlet entry point, called right after construction. It takes no reply because prepare
	 * fetches the reply from the application's current transaction.
	 */
	public void preparePortlet() {
		prepare();
	}


	private void prepare() {
		
		
	
		// Assumes the application is a Gui5Application, and relies on a current transaction being
		// present, since the reply is dereferenced right away.
		Gui5Application gui5App = (Gui5Application)application;		
		Reply reply = gui5App.getCurrentTransaction();
		Values values = reply.getValues();
								
		Document document = getDocument();

		try {
			
			
			// Four linked parts are read. ChartLeft is optional, while Query, Report and ChartTop
			// must all resolve or nothing is added to the reply.
			Document idqlQuery = document.followLink( "Query" );
			Document reportDocument = document.followLink( "Report" );
			Document topChart = document.followLink( "ChartTop" );
			Document leftChart = document.followLink( "ChartLeft" );
						
			if ( ( idqlQuery != null ) && ( reportDocument != null ) && ( topChart != null)) {	 // Parts muessen vorhanden sein
			
				ReportDefinition reportDef = new ReportDefinition( reportDocument );
			
				// The linked query document is parsed as IDQL; a ParseException here is caught
				// below and only logged.
				DocumentFinder finder = Query.createFromIDQL( idqlQuery );
				CollectionDocument collection = application.perform( finder );
			
				// An empty result leaves the reply untouched: no table is sent and no chart
				// either, not even the top one.
				if ( collection.getDocumentCount() >= 1 ) {
				
					ReportManager reportManager = ReportManager.getInstance( application );
										
					// The report is rendered in LIST format so that its view carries an Entries
					// grid whose column config and grid data can be copied over.
					ReportResult result = reportManager.perform(
																new DocumentList( collection ),							//collection
															  	reportDef, 												//report
															  	OutputFormat.LIST, 										//outputformat
															  	finder.getDocumentType() );								//documenttype
				
					View reportView = result.getView();
					FieldComponent reportViewComp = (FieldComponent)reportView.get( "Entries" );
			
					// Result takes over the report's columns so that the Entries grid data sent
					// below lines up with them.
					FieldComponent comp = (FieldComponent)get( "Result" );
					comp.setColumnConfig( reportViewComp.getColumnConfig() );		//set ColumnConfig!
			
					Gui5ViewJson json = new Gui5ViewJson();
		
					// Builds only the field description for Result into json, which is then
					// attached to the reply; the rows are sent separately through values, taken
					// from the report view's Entries grid.
					JSONMaker.makeField( this,
									 	new DocumentFieldWrapper( getNonPersistentDocument().getField( "Result" ) ),
									 	(FieldComponent)get( "Result" ),
									 	json,
										gui5App.getComponentOfType( ColumnConfigContainer.class ));
		
					json.addToReply( reply);
					values.addValue( getRef(), JSONMaker.createJSON( this,
											   						   "Result",
							                           				   reply,									
							                           				   null,
											   						   null,
											   						   reportView.getGridData( "Entries" ) ) );
			
				
					// Charts are serialised after the table; the left chart is sent only when it
					// is linked.
					prepareChart( topChart, reply );	
			
					if ( leftChart != null ) {
						prepareChart( leftChart, reply );		
					}
				}
			}	
		} catch( BsmException ex ) {
			// Errors are logged and swallowed, so a failed preview leaves in the reply whatever
			// was added before the failure.
			application.log( ex );
		} catch( ParseException ex ) {
			application.log( ex );
		}
	}

	
	
	/**
	 * Each field of the chart's own view is turned into JSON keyed by that view's ref, then the
	 * fields of every Axis document, then those of every Series document; if the chart has no such
	 * links, only its own fields are sent.
	 */
	private void prepareChart( Document chart, Reply reply ) throws ApplicationException {
		
		View chartView = application.createDocumentView( chart );		
		
		Values values = reply.getValues();
		
		for ( String fieldName : chartView.getFieldNames() ) {		
			
			values.addValue( chartView.getRef(), JSONMaker.createJSON( chartView,					//add values
									                           	        fieldName,
									                           	        reply,
									                           	        null,
																		null,
																		null) );
		}																
		
		for ( Document axisDoc : chart.followAllLinks( "Axis" ) ) {
			
			// chartView is reassigned to a freshly created view for each linked document, so each
			// document's values are keyed by its own view's ref.
			chartView = application.createDocumentView( axisDoc );

			for ( String fieldName : chartView.getFieldNames() ) {
		
				values.addValue( chartView.getRef(), JSONMaker.createJSON( chartView,
                        												   fieldName,
                        												   reply,
                        												   null,
                        												   null,
                        												   null) );
			}
		}
													
		for ( Document seriesDoc : chart.followAllLinks( "Series" ) ) {
		
			chartView = application.createDocumentView( seriesDoc );
		
			for ( String fieldName : chartView.getFieldNames() ) {
			
				values.addValue( chartView.getRef(), JSONMaker.createJSON( chartView,
		                        											   fieldName,
		                        											   reply,
		                        											   null,
								                           					   null,
								                           					   null) );
			}
		}		
	}

	
	
}
