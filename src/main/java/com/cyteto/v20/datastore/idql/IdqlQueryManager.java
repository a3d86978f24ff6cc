/*
 * Keeps a per-application, filterable index of the IDQL queries stored in the Settings datastore,
 * and builds runnable finders from them by name. The index is a set of CacheKey tuples built from
 * every query document. getNames first calls loadIfNecessary, which rebuilds the set whenever the
 * server reports a newer query timestamp. Callers can also force a rebuild through reload. get and
 * getIdqlDocument skip the index and read the query document directly on each call.
 */
package com.cyteto.v20.datastore.idql;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashSet;
import com.cyteto.v20.util.collections.StrictSet;
import com.cyteto.v20.util.match.CompoundMatcher;
import com.cyteto.v20.util.match.Matcher;
import com.cyteto.v20.util.match.Matchers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class IdqlQueryManager implements ApplicationComponent {
	
	/**
	 * The value -1 means the index has never been loaded. Otherwise it holds the server timestamp
	 * the current index was built from.
	 */
	private long idqlQueriesUpdateTimestamp = -1;
	private StrictSet<CacheKey> cache = new StrictHashSet<CacheKey>();
	private Application application;
	
	public IdqlQueryManager( Application application ) {
		
		this.application = application;
		
	}
	
	public Collection<String> getNames(
			boolean useAccessControl,
			boolean includeQueriesWithParameters ) {
		
		return getNames( useAccessControl, null, includeQueriesWithParameters, false );
		
	}
	
	/**
	 * Each flag either narrows the result or leaves that part of the key unconstrained. For
	 * example, with useAccessControl=false, documentType=null, includeQueriesWithParameters=false
	 * and menu=false, only the parameters matcher filters, so every loaded query without user
	 * inputs is returned.
	 */
	public Collection<String> getNames(
			boolean useAccessControl,
			String documentType,
			boolean includeQueriesWithParameters,
			boolean menu ) {
		
		loadIfNecessary();
		
		Matcher accessMatcher =
			useAccessControl
			? Matchers.equal( true )
			: Matchers.ALL;
			
		Matcher parametersMatcher =
			includeQueriesWithParameters
			? Matchers.ALL
			: Matchers.equal( false );
			
		Matcher documentTypeMatcher =
			documentType != null
			? Matchers.equal( documentType )
			: Matchers.ALL;
			
		Matcher menuMatcher =
			menu
			? Matchers.equal( true )
			: Matchers.ALL;
			
		// The matchers are passed in the same order as the first four CacheKey parts (accessible,
		// hasParameters, documentType, showInMenu). The fifth part, the name, is not constrained.
		CompoundMatcher<CacheKey> matcher = new CompoundMatcher<CacheKey>(
				accessMatcher,
				parametersMatcher,
				documentTypeMatcher,
				menuMatcher );
				
		Collection<String> result = new ArrayList<String>();
		
		Iterator<CacheKey> i = matcher.findMatching( cache.nonstrict() );
		while ( i.hasNext() ) {
			result.add( i.next().getName() );
		}
		
		return result;
		
	}
	
	/**
	 * The stored timestamp is updated before the query runs. If the load throws partway through,
	 * the index stays partial until the server timestamp advances again or reload is called.
	 */
	private void loadIfNecessary() {
		
		long serverTimeStamp = Server.getServer().getQueryManager().getIdqlQueriesUpdateTimestamp();
		
		if ( idqlQueriesUpdateTimestamp == -1 || serverTimeStamp > idqlQueriesUpdateTimestamp ) {
			
			idqlQueriesUpdateTimestamp = serverTimeStamp;
			
			cache.clear();
			
			Query query = Query.create( false, "IDQLQuery" );
			query.setClientId( application.getClientId() );
			CollectionDocument documents = application.perform( query, "Settings" );
			
			for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
				
				Document queryDocument = documents.getDocument( i );
				String queryName = queryDocument.stringValue( "Name" );
				
				// A query document with no ShowInMenu value counts as shown in the menu.
				boolean showInMenu = true;
				if ( queryDocument.hasValue( "ShowInMenu" ) ) {
					showInMenu = queryDocument.booleanValue( "ShowInMenu" );
				}
				
				try {
					DocumentFinder currentQuery = Query.createFromIDQL( queryDocument );
					
					boolean accessible = queryDocument.getAccess() >= Access.READ;
					// A query counts as having parameters if it asks for user inputs beyond the
					// application's default query inputs.
					boolean hasParameters = currentQuery.hasUserInputs2( application.createQueryDefaultInputs() );
					String documentType = currentQuery.getDocumentType();
					
					cache.add( new CacheKey(
							accessible,
							hasParameters,
							documentType,
							showInMenu,
							queryName
							)
					);
					
				} catch ( ParseException ex ) {
					
					BsmLogger.logger.fatal( "Parse error in idql query '" + queryName + "'" );
					BsmLogger.logger.warn( "Parse error in idql query '" + queryName + "'", ex );
					
				}
			}
			
		}
	}
	
	/**
	 * Returns null when the document is missing or access is refused. A ParseException from an
	 * unparsable query reaches the caller.
	 */
	public DocumentFinder get( String name ) throws ParseException {
		
		Document idqlDocument = getIdqlDocument( name );
		if (idqlDocument != null) {
			return Query.createFromIDQL(idqlDocument);
		}
		return null;
	}
	
	/**
	 * Retrieve document corresponding to given IDQL query.
	 * 
	 * @param name
	 *            IDQL query name
	 * @return A query document or null, if not found or access denied.
	 */
	public Document getIdqlDocument(String name) {
	
		// get the requested query
		
		DocumentLink link = new DocumentLink("Settings", "IDQLQuery", new Value(name));
		link.setAccessControl(false);
		try {
			return application.getDocument(application.getClientId(), link, false);
		} catch (DataNotFoundException ex) {
			return null;
	
		} catch (AccessException ex) {
			
			return null;
	
		}
	
	}
	
	/**
	 * Resetting to the sentinel makes the next getNames rebuild the index whatever the server
	 * timestamp is.
	 */
	public void reload() {
		
		idqlQueriesUpdateTimestamp = -1;
		
	}
	
	/**
	 * Holds the parts in the order the constructor gives them. getName depends on the name staying
	 * at index 4.
	 */
	private class CacheKey extends SimpleCompoundKey {
		
		private static final long serialVersionUID = 1L;
		
		public CacheKey(
				boolean accessible,
				boolean hasParameters,
				String documentType,
				boolean showInMenu,
				String name ) {
			
			super( accessible, hasParameters, documentType, showInMenu, name );
			
		}
		
		public String getName() {
			return (String) get( 4 );
		}
		
	}
	
	public static IdqlQueryManager getInstance( Application application ) {
		return application.getComponentOfType( IdqlQueryManager.class );
	}
	
}
