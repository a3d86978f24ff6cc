/*
 * Runs free-text searches and shows their results, either as one opened document or as a read-only
 * result list. search trims the text and, when no document type is given (empty or "-1"), checks
 * the RestrictFreeSearch and SearchRequiresDocumentType system properties: it shows an error or
 * asks for confirmation in a SimpleInputDialog. The dialog stores the search arguments, and oK
 * reads them back and calls performQuery. performQuery builds the queries, early-loads result
 * fields when every query targets the same single type, and hands them to standardSearchAction.
 * configureSearchResultColumns sets caption, state id and column layout of the result list, for
 * search results and for other collections alike.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.datastore.util.WordQueryType;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.intro.SearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictMap;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

public class StandardSearchAction implements SearchAction, ApplicationComponent {

	protected Application application;
	
	/**
	 * Bound to this action and passed as the listener of the confirmation dialog; oK and cancel
	 * below take that dialog's event and view.
	 */
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );

	/**
	 * @param application Application
	 */
	public StandardSearchAction( Application application ) {
		this.application = application;
	}

	/**
	 * @see com.cyteto.v20.intro.SearchAction#search(String, String, String)
	 */
	@Override
	public void search(String aQuerystring, String aQueryLogic, String aDoctype) {
		
		// A null text stays null and is handled further down as an empty search.
		if ( aQuerystring != null ) {
			aQuerystring = aQuerystring.trim();
		}
		
		// "-1" is treated exactly like a missing type, meaning a search across all document types.
		if ( J.isEmpty( aDoctype ) || aDoctype.equals( "-1" ) ) {
			
			// Querying more than one doctype
			aDoctype = null;
			
			// A missing property counts as false, so free search is allowed by default.
			boolean lRestrictFreeSearch = false;

			if ( application.hasSystemProperty( "RestrictFreeSearch" ) ) {
				lRestrictFreeSearch = application.getSystemProperty( "RestrictFreeSearch" ).booleanValue();
			}
			
			boolean lSearchRequiresDocumentType = false;
			
			if ( application.hasSystemProperty( "SearchRequiresDocumentType" ) ) {
				lSearchRequiresDocumentType = application.getSystemProperty( "SearchRequiresDocumentType" ).booleanValue();
			}

			// This refusal needs both the property and an empty text; with any text the next
			// checks decide.
			if ( lRestrictFreeSearch && ( aQuerystring == null || aQuerystring.length() == 0 ) ) {
				View view = application.getCurrentView();
				view.showDialog( new ViewDialog( ViewDialog.ERROR, application.getCaption( "System", "Searching without neither document type nor search text is not permitted" ), null ) );
			}
			
			else if ( lSearchRequiresDocumentType && ( aDoctype == null || aDoctype.trim().length() == 0 ) ) {
				
				// aDoctype was set to null above, so this error appears whenever
				// SearchRequiresDocumentType is true and the first branch did not apply.
				View view = application.getCurrentView();
				view.showDialog( new ViewDialog( ViewDialog.ERROR, application.getCaption( "System", "Searching without document type is not permitted" ), null ) );
				
			}
			
			else {
				// The arguments are stored on the dialog so that oK can repeat the call later; the
				// stored doctype is always null here.
				SimpleInputDialog lSimpleInputDialog = new SimpleInputDialog( "<font color=\"#ff0000\">" + application.getCaption( "Searching without a category can produce a large number of results.  Really search?" ) + "</font>", new Document( application ), actionHelper );
				lSimpleInputDialog.putData( "querystring", aQuerystring );
				lSimpleInputDialog.putData( "queryLogic", aQueryLogic );
				lSimpleInputDialog.putData( "doctype", aDoctype );
				application.show( lSimpleInputDialog );
			}

		} else {

			// Querying only one doctype
			performQuery( application, aQuerystring, aQueryLogic, aDoctype );

		}
		
	}
	
	/**
	 * Builds the queries for one search and shows the outcome; an ApplicationException while
	 * running them is shown to the user instead of being thrown.
	 */
	private void performQuery( Application aApplication, String aQuerystring, String aQueryLogic, String aDoctype ) {

		WordQueryType lWordQueryType = WordQueryType.DEFAULT;
		
		// An unknown logic name throws ClassNotFoundException, which is ignored, so the search
		// falls back to WordQueryType.DEFAULT.
		try {
			lWordQueryType = WordQueryType.forName( aQueryLogic );
		} catch ( ClassNotFoundException e ) {}
		
		StrictMap<String,Query> lDefaultQueries = aApplication.getQueryManager().getDefaultQueriesFor( aApplication.getClientId(), aApplication.getCurrentDatastoreName() );
		Query lDefaultQuery = ( lDefaultQueries == null ) ? null : lDefaultQueries.get( aDoctype );
		
		if ( lDefaultQuery != null ) {
			// A new Query is built from the configured default before access control is switched
			// on, so the instance held in the default-query map is not the one changed.
			lDefaultQuery = new Query( lDefaultQuery );
			lDefaultQuery.setAccessControl( true );
		}
		
		Query[] lQueries = QueryUtils.createQueries( aApplication, aApplication.getCurrentDatastore(), aQuerystring, lWordQueryType, aDoctype, lDefaultQuery );
 		
		try {
			
			String lDocumentType = null;
			boolean lFirstQuery = true;
			
			// Finds one document type shared by all queries: queries typed [A] and [A] give A; [A]
			// then [B] gives null; a first query with zero or several types gives null and the
			// loop stops at the second query.
			for ( Query lQuery : lQueries ) {
				
				String lQueryDocumentType = null;
				
				if ( lQuery.getDocumentTypes() != null && lQuery.getDocumentTypes().size() == 1 ) {
					lQueryDocumentType = lQuery.getDocumentTypes().get( 0 );
				}

				if ( lFirstQuery ) {
					lDocumentType = lQueryDocumentType;
					lFirstQuery = false;
				} else if ( lDocumentType == null || !StringUtils.equal( lDocumentType, lQueryDocumentType, true, true, false ) ) {
					lDocumentType = null;
					break;
				}

			}

			// With a known common type, each field the template lists for search results is loaded
			// early on every query.
			if ( lDocumentType != null ) {
				
				DocumentTemplate lTemplate = aApplication.getTemplate( lDocumentType );
				
				if ( lTemplate != null ) {

					List<String> lShowInSearchResult = lTemplate.getShowInSearchResult();

					if ( lShowInSearchResult.size() > 0 ) {

						for ( Query lQuery : lQueries ) {

							for ( String lField : lShowInSearchResult ) {
								
								// Collection-typed fields are never early-loaded.
								if ( lTemplate.getType( lField ) != Value.COLLECTION ) {
									SQLDatastore.earlyLoad( lQuery, lField );
								}

							}

						}

					}
					
				}
				
			}

			aApplication.show( StandardSearchAction.standardSearchAction( aApplication, lQueries ) );
			
		} catch ( ApplicationException ex ) {
			aApplication.show( ex );
		}

	}

	/**
	 * @param aApplication the application
	 * @param aQuery the query to perform
	 * @return the newly created view
	 * @throws ApplicationException in case of error
	 */
	public static View standardSearchAction( Application aApplication, Query aQuery ) throws ApplicationException {
		// Wraps one query in a one-element array so both entry points share the same path.
		Query[] lQueries = new Query[1];
		lQueries[0] = aQuery;
		return standardSearchAction( aApplication, lQueries );
	}
	
	/**
	 * @param aApplication the application
	 * @param aQueries the queries
	 * @return the newly created view
	 * @throws ApplicationException in case of error
	 */
	public static View standardSearchAction( Application aApplication, Query[] aQueries ) throws ApplicationException {
		CollectionDocument lSearchResult = QueryUtils.perform( aApplication, aQueries, true );
		return standardSearchResult( aApplication, lSearchResult );
	}
	
	/**
	 * Turns a finished search result into a view. The visual configuration gives the default for
	 * opening a single hit; a SearchConfig on the result overrides it (List forces the list, Open
	 * forces the document), and any other value keeps the default.
	 */
	public static View standardSearchResult( Application aApplication, CollectionDocument lSearchResult ) throws ApplicationException {
		
		View lView = null;
		
		VisualConfig lVisualConfig = aApplication.getComponentOfType( VisualConfig.class );
		boolean lSorted = false;
		
		boolean lOpenSingle = lVisualConfig.getOpenSingleSearchResult();
		
		SearchConfig lSearchConfig = lSearchResult.getSearchConfig();
		
		if ( lSearchConfig != null ) {
			
			if ( lSearchConfig.onSingleResult == QueryManager.OnSingleResult.List ) {
				lOpenSingle = false;
			} else if ( lSearchConfig.onSingleResult == QueryManager.OnSingleResult.Open ) {
				lOpenSingle = true;
			}
			
			lSorted = lSearchConfig.sorted;
			
		}
		
		// Example: one hit with lOpenSingle true opens that document directly, marked as Saved,
		// and registers the view in the GUI history.
		if ( lSearchResult.getDocumentCount() == 1 && lOpenSingle ) {
			Document lDocument = lSearchResult.getDocument( 0 );
			lDocument.setChangeState( ChangeState.Saved );
			lView = aApplication.createDocumentView( lDocument );
			OpenViews.afterViewCreation( lView, GuiHistory.getInstance( aApplication ) );
		} else {

			// Otherwise the "Entries" collection is shown as a list that cannot be edited.
			configureSearchResultColumns( aApplication, lSearchResult, lSorted, null, lSearchResult, "Entries" );
			lSearchResult.setProperty( "Entries", FieldProperty.ForceReadOnlyList, true );
			lView = aApplication.createDocumentView( lSearchResult );
			lView.setShowAsList( true );

		}

		// Counts document links of type "Error" in both branches, so a single opened document
		// still reports load errors.
		int lErrors = 0;

		for ( DocumentLink lDocumentLink : lSearchResult.getDocumentLinks() ) {
			if ( lDocumentLink.getType().equals( "Error" ) ) {
				lErrors++;
			}
		}

		if ( lErrors > 0 ) {
			lView.showError( Loc.error( "$0 Errors occured while loading the documents", lErrors ) );
		}
		
		return lView;
		
	}

	/**
	 * Unsorted variant without a view to reload.
	 */
	public static void configureSearchResultColumns( Application aApplication, CollectionDocument aCollectionDocument, Document aDocument, String aCollectionFieldName ) {
		configureSearchResultColumns( aApplication, aCollectionDocument, false, null, aDocument, aCollectionFieldName );
	}

	/**
	 * Unsorted variant that takes the document from the view and reloads that view's columns.
	 */
	public static void configureSearchResultColumns( Application aApplication, CollectionDocument aCollectionDocument, View aView, String aCollectionFieldName ) {
		configureSearchResultColumns( aApplication, aCollectionDocument, false, aView, aView.getDocument(), aCollectionFieldName );
	}
	
	public static void configureSearchResultColumns( Application aApplication, CollectionDocument aCollectionDocument, boolean aSorted, View aView, Document aDocument, String aCollectionFieldName ) {
		Set<DocumentType> lDocumentTypes = aCollectionDocument.getDocumentTypes();
		// Wraps the named field of aDocument as the CollectionField to configure, using the types
		// found in the result.
		configureSearchResultColumns( aApplication, aCollectionDocument.getCollection(), aSorted, new CollectionField( aDocument, aCollectionFieldName ), lDocumentTypes, aView, aDocument );
	}

	public static void configureSearchResultColumns( Application aApplication, ValueList aCollection, boolean aSorted, CollectionField aCollectionField, Set<DocumentType> aDocumentTypes, View aView, Document aDocument ) {
		
		// Captions are only shown when the list mixes more than one document type.
		boolean lShowCaption = aDocumentTypes.size() > 1;
		aCollectionField.setShowCaption( lShowCaption );
		// Under gui5 no state id is set. Otherwise it is "SearchResult", or for exactly one type,
		// e.g. Invoice, "persist_list-SearchResult_Invoice", or
		// "persist_list-sorted-SearchResult_Invoice" when sorted.
		String lStateId = aApplication.gui5() ? null : "SearchResult";
		
		if ( aDocumentTypes.size() == 1 && !aApplication.gui5() ) {
			lStateId = "persist_list-" + ( aSorted ? "sorted-" : "" ) + "SearchResult_" + aDocumentTypes.iterator().next();
		}
		
		aCollectionField.setStateId( lStateId );
		
		String lColumnConfig = LayoutUtils.createSearchResultColumnConfig( aApplication, aDocumentTypes );
		
		// When a column layout exists, the list is limited to the first type in the set.
		if ( lColumnConfig != null ) {
			aCollectionField.setAllowedDocumentType( aDocumentTypes.iterator().next().toString() );
			aCollectionField.setColumnConfig( lColumnConfig );
		}
		
		// The document's and the view's column settings are reloaded only for whichever of the two
		// is given.
		if ( aDocument != null ) {
			ColumnConfigContainer lColumnConfigContainer = aApplication.getComponentOfType( ColumnConfigContainer.class );
			lColumnConfigContainer.reloadColumnConfiguration( aDocument, aCollectionField.getName() );
		}
		
		if ( aView != null ) {
			aView.reloadColumnConfiguration( aCollectionField.getName() );
		}
		
	}

	/**
	 * Confirmation handler: reads the stored search arguments, maps "-1" to null again, runs the
	 * query and then closes the dialog.
	 */
	public void oK(ActionEvent aEvent, final View aView) {

		SimpleInputDialog lSimpleInputDialog = (SimpleInputDialog) aView;
		Application lApplication = aView.getUserApplication();
		
		String lQuerystring = (String) lSimpleInputDialog.getData("querystring");
		String lQueryLogic = (String) lSimpleInputDialog.getData("queryLogic");
		String lDoctype = (String) lSimpleInputDialog.getData("doctype");

		if ( lDoctype != null && lDoctype.equals( "-1" ) ) {
			lDoctype = null;
		}

		performQuery( lApplication, lQuerystring, lQueryLogic, lDoctype );
		lApplication.close( aView );

	}

	/**
	 * Closes the dialog without searching, through the application passed to the constructor.
	 */
	public void cancel(ActionEvent aEvent, View aView) {
		application.close( aView );
	}

}
