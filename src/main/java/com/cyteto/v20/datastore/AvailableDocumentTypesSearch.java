/*
 * List of document type names offered for searching, built on the current templates list. reload
 * refills it in order. It starts with the superclass content and adds the names of the default
 * queries for the current client and datastore. It then drops the types listed in the
 * excludeFromSearch collection. Next it drops types whose template is not persistent or whose
 * field credentials grant less than existence access. Finally it sorts the list by localized
 * caption.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedSorting;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AvailableDocumentTypesSearch extends CurrentTemplates {

	private ExcludeFromSearch excludeFromSearch;
	private FieldCredentials fieldCredentials;

	public AvailableDocumentTypesSearch( Application application, ExcludeFromSearch excludeFromSearch,
			FieldCredentials fieldCredentials ) {
		super( application, "BSM_AvailableDocumentTypesSearch" );
		this.excludeFromSearch = excludeFromSearch;
		this.fieldCredentials = fieldCredentials;
	}

	public void reload() {
		// Fills the list from the superclass first; the additions and removals below work on that
		// result.
		super.reload();

		// add default documents
		StrictMap<String, Query> defaultQueries = application.getQueryManager().getDefaultQueriesFor(
				application.getClientId(), application.getCurrentDatastoreName() );
		if ( defaultQueries != null ) {
			Iterator<String> i = defaultQueries.keySet().iterator();
			while ( i.hasNext() ) {
				add( new Value( i.next() ) );
			}
		}

		// remove excluded types
		ValueList removeables = application.getCollection( excludeFromSearch );
		if ( removeables != null ) {
			Iterator i = removeables.iterator();
			while ( i.hasNext() ) {
				remove( (Value) i.next() );
			}
		}

		// skip unpersistent and unreadable documents
		Set<Value> skipTemplates = new HashSet<Value>();
		// Entries are collected here and removed afterwards, because removing inside this index
		// loop would shift positions and skip the entry that follows each removal.
		for ( int i = 0; i < size(); i++ ) {
			DocumentTemplate template = application.getTemplate( get( i ).stringValue() );
			// Names that have no template are kept in the list.
			if ( template != null ) {
				if ( !template.isPersistent() ) {
					skipTemplates.add( get( i ) );
				}
				// A type that is both non-persistent and unreadable is added once, because the set
				// holds no duplicates.
				if ( fieldCredentials.getAccess( template ) < Access.EXISTENCE ) {
					skipTemplates.add( get( i ) );
				}
			}
		}
		Iterator<Value> i = skipTemplates.iterator();
		while ( i.hasNext() ) {
			remove( i.next() );
		}

		// sort alphabetically
		Map<Value, String> captionsCache = new HashMap<Value, String>( size() );
		sort( new LocalizedSorting( application, "Document", false, captionsCache ).getComparator( application ) );
	}
}
