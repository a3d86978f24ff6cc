/*
 * Backs the search form, whose document holds a text Pattern, selectable Areas and Categories, a
 * Recent list and a DocumentType choice. Options for Areas and Categories are lists built once per
 * view. DocumentType choices live in a named collection in the application's collection manager,
 * which is rebuilt on construction and each time Areas is set. Past requests are kept in a
 * synchronized list in the application's data and shown in Recent as their descriptions. A
 * NamedQuery action runs the search, records it and shows the result list; getInstance keeps one
 * view per commit buffer under REF.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.Areas;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.search.SearchableCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchView extends AbstractDocumentView {

	private static final String COLLECTION_NAME_DOCUMENT_TYPES = "SearchView_DocumentTypes";
	private static final String COLLECTION_NAME_AREAS = "SearchView_Areas";
	private static final String COLLECTION_NAME_CATEGORIES = "SearchView_Categories";

	public static final Gui5Ref REF = new Gui5Ref( "Search" );
	public static final Gui5Ref OLD_REF = new Gui5Ref( "Find" );

	private ValueList areas;
    private ValueList categories;

	public SearchView( Application application ) {
		this( createDocument( application ) );
	}

	public SearchView( Document document ) {
		super( document, false, false );

		updateDocumentTypes();

	    // Area names are turned into Values by the adapter; getOptions serves this list for Areas.
	    this.areas = new ValueList( Areas.getInstance( application ).getNames(), new StringToValueAdapter() );
	    this.categories = SearchableCategory.createValueList();
	}

	private static Document createDocument( Application application ) {
		Document document = new Document( application );

        Value pattern = new Value( "" );
        document.addValue( "Pattern", pattern );

        Value areas = new Value( Value.COLLECTION );
        document.addValue( "Areas", areas );
        // The Collection property names the collection a field draws its choices from.
        document.setProperty( "Areas", "Collection", COLLECTION_NAME_AREAS );

        Value categories = new Value( Value.COLLECTION );
        document.addValue( "Categories", categories );
        document.setProperty( "Categories", "Collection", COLLECTION_NAME_CATEGORIES );

        Value recent = new Value( updateRecentField( application ) );
        document.addValue( "Recent", recent );

        Value documentType = new Value( Value.STRING );
        document.addValue( "DocumentType", documentType );
        document.setProperty( "DocumentType", "Collection", COLLECTION_NAME_DOCUMENT_TYPES );
        document.setProperty( "DocumentType", "CaptionsCategory", "Document" );

		return document;
	}

	private static ValueList updateRecentField( Application application ) {
		ValueList recent = new ValueList();

		// The recent searches are kept per application, so each user sees only his own.
		List<SearchRequest> recents = getRecents( application );
		// Iterating a synchronized list needs the lock held by hand, so the list cannot change
		// while its descriptions are being read.
		synchronized( recents ) {
			for( SearchRequest r : recents ) {
				recent.add( r.describe().toString( application ) );
			}
		}

		return recent;
	}

	@Override
	public void setFieldValue( String fieldName, Value value ) {
		// The superclass stores the value first, so updateDocumentTypes reads the new Areas
		// selection.
		super.setFieldValue( fieldName, value );

		if(fieldName.equals( "Areas" ) ) {
			// update doctypes

			updateDocumentTypes();
		}
	}

	/**
	 * called on init, and after change of Areas
	 */
	public void updateDocumentTypes() {
		Application application = getDocument().getApplication();
		ValueList allCols = application.getCollectionManager().get( COLLECTION_NAME_DOCUMENT_TYPES );
		// Only the selected area entries count; an empty selection means no area restriction.
		ValueList areas = getDocument().collectionValue( "Areas" ).getSelected();
		SimpleApplicationCollection allTypes = getDocument().getApplication().getAvailableDocumentTypesForSearch();

		// empty means No restriction

		if( areas.size() == 0 ) {
			// The shared list is cleared and refilled in place, then stored back under the same
			// name.
			allCols.clear();
			for( Value v : allTypes ) {
				allCols.add( v );
			}
		} else {
			allCols.clear();

			Areas a = Areas.getInstance( application );
			// For a selected area whose types are Order and Invoice, when only Order is available
			// for search, only Order is added.
			for( Value v : areas ) {
				Area t = a.getArea( v.stringValue() );
				for( String docType : t.getDocumentTypes() ) {
					if( allTypes.contains( new Value( docType ) ) ) {
						allCols.add( docType );
					}
				}
			}
		}

        application.getCollectionManager().put( COLLECTION_NAME_DOCUMENT_TYPES, allCols );
	}

	@SuppressWarnings( "unchecked" )
	private static List<SearchRequest> getRecents( Application application ) {
		List<SearchRequest> recents = (List<SearchRequest>) application.getData( "SearchViewRecents" );
		if( recents == null ) {
			recents = Collections.synchronizedList( new ArrayList<SearchRequest>() );
			application.putData( "SearchViewRecents", recents );
		}
		return recents;
	}

	public void storeRecent( SearchRequest searchRequest, Gui5Application app, Reply reply ) {
		// The request is appended to the application-wide list before Recent is rebuilt, so the
		// new entry appears in the descriptions sent to the client.
		getRecents( app ).add( searchRequest );

		// update recent field

		setFieldValue( "Recent", new Value( updateRecentField( app ) ) );

		// send update to client

		com.cyteto.v20.gui.gui5.protocol.Value value = JSONMaker.createJSON( this, "Recent", reply, null, null, null );
		reply.getValues().addValue( new Gui5Ref( "Find" ), value );
        // Clears the change state so the Recent update alone does not make the search document
        // need a save.
        getDocument().setUnchanged();
	}

	@Override
	public ValueList getOptions( String fieldName ) {
        if( fieldName.equals( "Areas" ) ) {
            return areas;
        } else if( fieldName.equals( "Categories" ) ) {
            return categories;
        } else {
            return super.getOptions( fieldName );
        }
	}

	@Override
	public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply) {
		// Any other action is ignored. The params map must hold a name entry, or the stringValue
		// call fails with a NullPointerException.
		if( J.equal( action, "NamedQuery" ) ) {
			SearchEngine engine = new SearchEngine( application );

			SearchRequest searchRequest = new SearchRequest();
			String queryName = params.get( "name" ).stringValue();
			searchRequest.setQueryName( queryName );
			SearchResult searchResult = engine.search( searchRequest );

			// store recent

			try {
				// A failure to record the recent search is only logged, so the result list is
				// still shown.
				storeRecent( searchRequest, application, reply );
			} catch( Exception ex ) {
				application.log( ex );
			}

			application.showListDocument( reply, searchResult.getCollectionDocument(), null );
		}
	}

	@Override
	public Gui5Ref getRef() {
		return REF;
	}

	public static SearchView getInstance( Gui5Application application ) {
		SearchView result = null;

		CommitBuffer cb = application.getCommitBuffer();
		CommitBufferEntry cbe = cb.get( REF );
		// The first call creates and buffers the view; later calls return the buffered one, cast
		// to SearchView.
		if( cbe == null ) {
			result = new SearchView( application );
			cbe = cb.put( result );
		}

		return (SearchView) cbe.getView();
	}

    @Override
    protected AbstractDocumentView createNewInstanceForReopen() {
        // The new view is built over the same document, so entered field values carry over on
        // reopen.
        return new SearchView( getDocument() );
    }

	/**
	 * We need to override isDirty() to prevent this DocumentView from resending
	 * values for the fields.
	 */
	@Override
	public boolean isDirty( String fieldName ) {
		return false;
	}

}
