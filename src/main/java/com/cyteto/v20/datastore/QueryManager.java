/*
 * Keeps a cache of named queries per client and runs queries for search documents. On first use,
 * checkLoad reads every query document from the "Queries" datastore into the queries map and also
 * groups queries by the datastore they are the default for. getServerQueryResult caches each
 * query's result in its entry. Datastore events only record changed (client, document type) pairs,
 * and the next read of a query that touches such a type drops the cached result. The static
 * methods parse IDQL text into Query objects and run them. They return a parameter dialog, a
 * multi-client login view, a report or a standard search result. The queries map is guarded by
 * this object's monitor, the changed set by its own monitor and each entry by itself; reload
 * empties the map so the next access loads it again.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.ApplicationQueryCache;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.idql.LatestQueries;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.multiclient.report.MultiClientAuthentication;
import com.cyteto.v20.multiclient.report.MultiClientLoginView;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictHashSet;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.collections.StrictSet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *
 * Performs queries in multiple clients.
 *
 */
public class QueryManager implements ServerComponent, OrderedReloadable,
		DatastoreListener {


    /**
     * Stored in SearchConfig.onSingleResult; createSearchResult and the shorter perform overloads
     * set Default, and one perform overload takes the value from its caller.
     */
    public static enum OnSingleResult {

        List,
        Open,
        Default;

    }


	/**
	 * A query and its cached result. The query result is only present if the query
	 * does not contain user parameters. If there are user parameters, we need to wait
	 * until the user has input the parameters and thus can execute the query.
	 */
	private class QueryEntry {
		/**
		 * Null for the built-in "Empty" entry that getEntry creates, so every reader checks it
		 * before use.
		 */
		private Query query;
		/**
		 * Cached result, null until first computed, after uncacheChanged drops it, or after a
		 * large result was handed out uncached; positions may hold a document or only a link.
		 */
		private CollectionDocument result;
		

		/**
		 * Detaches every contained document, then the collection itself, so the cached result
		 * keeps no tie to the datastore of the application that last used it.
		 */
		public void unlink() {
			if (result != null) {
				for (int i = 0; i < result.getDocumentCount(); i++) {
					if (result.getDocument(i) != null) {
						result.getDocument(i).unlink();
					}
				}
			}
			if (result != null) {
				result.unlink();
			}
		}
		


		/**
		 * Mirror of unlink: reattaches the cached documents and the collection to the datastore of
		 * the requesting application before they are read.
		 */
		public void link(Datastore datastore) {
			if (result != null) {
				for (int i = 0; i < result.getDocumentCount(); i++) {
					if (result.getDocument(i) != null) {
						result.getDocument(i).link(datastore);
					}
				}
			}
			if (result != null) {
				result.link(datastore);
			}
		}
		

	}


	/**
	 * Query entries by client id and query name.
	 */
	private StrictMap<QueryKey, QueryEntry> queries;


	/**
	 * The document types changed during update/create/delete of documents.
	 */
	private StrictSet<DocumentTypeKey> changed = new StrictHashSet<DocumentTypeKey>();
	

	/**
	 * Date of last (supposably) change of idql queries in settings
	 */
	private long idqlQueriesUpdateTimestamp;


	/**
	 * Read for getQueryManagerCachedResults, which decides whether cached documents are copied per
	 * request or handed out directly.
	 */
	private SystemConfig systemConfig;


	/**
	 * Default queries by client id and datastore, mapped by query name.
	 */
	private StrictMap<DatastoreKey,StrictMap<String,Query>> defaultQueriesFor = new StrictHashMap();
	

	/**
	 * When false, every client id is folded to "0", so all clients share one set of entries; read
	 * at construction and again in reload.
	 */
	private boolean multiClient;
	

	/**
	 * Registers as datastore listener so that wasChanged, wasCreated and wasDeleted feed the
	 * changed set; the queries themselves are loaded later by checkLoad.
	 */
	public QueryManager(SystemConfig systemConfig,
			DatastoreEventManager datastoreEventManager) {
		this.systemConfig = systemConfig;
    	multiClient = ClientManagerConfig.getInstance().getMultiClientQueries();
		datastoreEventManager.addListener(this);
	}
	

    /**
     * Remembers a query for the given client.
     */
    public QueryEntry addQuery(String clientId, Query query) {
     	
    	// Same folding as getEntry, so a query is stored under the key it will be looked up with.
    	if (!multiClient) {
    		clientId = "0";
    	}
    	
    	QueryEntry entry = new QueryEntry();
    	entry.query = query;
    	entry.unlink();
    	Sorting sorting = query.getSorting();
    	if (sorting != null) {
    		// The stored query is reused by later requests from other sessions, so its sorting is
    		// made session independent before it goes into the cache.
    		sorting.makeSessionIndependent();
    	}
    	synchronized (this) {
			// checkLoad itself calls addQuery for each loaded document; this nested call only
			// works because checkLoad assigns queries before its loop and Java monitors are
			// reentrant.
			checkLoad();
	    	// A second query with the same client id and name replaces the first entry.
	    	queries.put(new QueryKey(clientId, query.name), entry);
		}
    	return entry;
    }


	/**
	 * Return a query by name. Caution: when working with the returned query, the datastore may be changed by another
	 * thread - be sure to set the connection manually when needed.
	 */
    public Query getQuery(String clientId, String name) {
    	// Goes through getEntry, so asking for "Empty" or an "idql:" name can create an entry;
    	// returns null both when nothing is found and for the "Empty" entry.
    	QueryEntry entry = null;
    	synchronized (this) {
        	checkLoad();
        	entry = getEntry(clientId, name);
		}
    	if (entry == null) return null;
    	return entry.query;
    }




    /**
     * Acts only if the (client, type) pair was recorded by documentsWereChanged, then drops the
     * cached result of each matching entry and removes the pair, so the next call for the same
     * type does nothing until another change arrives. Locks are taken as this object first, then
     * changed. Example: with multiClient on, a change to type "Person" by client "7" clears only
     * client "7" entries whose query includes "Person"; with it off, matching entries of every
     * client are cleared.
     */
    private void uncacheChanged(String clientId, String documentType, ApplicationQueryCache applicationQueryCache, String earlyLoadFields) {
    	
    	DocumentTypeKey key = new DocumentTypeKey(clientId, documentType);
    	
		synchronized (this) {
			checkLoad();
			synchronized (changed) {
				if (changed.contains(key)) {
					for (Map.Entry<QueryKey,QueryEntry> entry : queries.entrySet()) {
						String entryClientId = entry.getKey().getClientId();
						Query query = entry.getValue().query;
						if ((!multiClient || entryClientId.equals(clientId)) && query != null && query.includesType(documentType)) {
							entry.getValue().result = null;
						}
						
						// The application cache is cleared for the name of each entry in the map,
						// whether or not that entry matched the condition above.
						if (applicationQueryCache != null) {
							String name = entry.getKey().getName();
							applicationQueryCache.uncache(name, earlyLoadFields);
						}
					}			
					changed.remove(key);
				}
			}
		}
	}



    /**
     * Uses no early-load fields and enables caching.
     */
    public CollectionDocument getQueryResult(Application application,
    		String name, boolean forceReload, Document context) {
    	return getQueryResult(application, name, forceReload, null, true, context);
    }

    
    
    /**
     * Delegates to the application's own query cache; this manager's per-client cache is read
     * through getServerQueryResult.
     */
    public CollectionDocument getQueryResult(Application application,
    		String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context) {
    	ApplicationQueryCache applicationCache = application.getQueryCache();
    	return applicationCache.get(name, forceReload, earlyLoadFields, useCaching, context);
    }

    /**
     * Returns the result for a given query, with the client id as the key to give back query
     * results per client, not for an application only.
     */
    public CollectionDocument getServerQueryResult(Application application,
    		String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context,
    		ApplicationQueryCache applicationQueryCache) {
    	
        // Setting the system property bsm.query.cache.deactivated to "1" makes every call rebuild
        // the cached result.
        if (System.getProperty("bsm.query.cache.deactivated", "0").equals("1")) {
        	forceReload = true;
        }

        String clientId = application.getClientId();
    	
    	QueryEntry entry = null;
    	// The lookup runs under the manager lock, but the work runs under the entry lock, so
    	// different queries run in parallel while two requests for the same entry are serialized.
    	synchronized (this) {
			checkLoad();
	    	entry = getEntry(clientId, name);
		}
    	if (entry == null) return null;

    	
    	CollectionDocument result = null;
    	
    	synchronized (entry) {

			Datastore datastore = application.getCurrentDatastore();
			// The cached documents may still be linked to the datastore of a different
			// application, so they are linked to the current one first.
			entry.link(datastore);	// we can have links from another datastore here!
			QueryPlaceHolders placeHolders = entry.query == null ? null : entry.query.getPlaceHolders();
			// When there are no placeholders to evaluate, as for the "Empty" entry whose query is
			// null, or when user inputs are still missing, an empty collection is returned and
			// nothing is executed.
			if (placeHolders == null || placeHolders.countUserInputs(application) > 0) {
				result = new CollectionDocument(application, "", false);
			}
			else {

				try {
					// First, look, if result was cached already

					if (!useCaching || entry.query.isContextSensitive()) {

						Query query = new Query(entry.query);
						query.setContext(context);
						String datastoreName = query.getDatastore();
						if (datastoreName == null) {
							datastoreName = "Default";
						}
						result = application.perform(query, datastoreName);

					}
					else {
						// Document result cache
						
						{
							// Drops the cached result if any type the query reads was changed
							// since the last call.
							int i = 0;

							for (i = 0; i < entry.query.getTypeCount(); i++) {
								uncacheChanged(clientId, entry.query.getType(i), applicationQueryCache, earlyLoadFields);
							}
						}

						// Values of application variables differ per application, so a result that
						// depends on them is never reused.
						if (placeHolders.countApplicationVariables(application) > 0) {
							forceReload = true;
						}

						// Only fields not already required by the query count; a non-empty set
						// forces a new run.
						Set<String> newEarlyLoads = addEarlyLoads(entry.query, earlyLoadFields);
						


						// Example: earlyLoadFields "Name,City" on a query that already requires
						// "Name" gives {"City"}, so the query runs again with
						// SQL_FieldRequired_AUTO_City added.
						if (forceReload || entry.result == null || newEarlyLoads.size() > 0) {
							Query query = new Query(entry.query);
							// A copy again, so marked-document, variable and field settings stay
							// off the shared query.
							query.setShowMarkedDocuments(false);
							query.setApplicationVariables(application);

							// A stored query named "Empty" is never executed here.
							if (!name.equals("Empty")) {
								for (String field : newEarlyLoads) {
									// Only plain field names are added; dotted paths are skipped.
									if (field.indexOf('.') == -1) {
										query.setSpecialProperty("SQL_FieldRequired_AUTO_" + field, new Value(field));
									}
								}

								// The access is checked below for every document
								query.setAccessControl(false);

                                String datastoreName = query.getDatastore();
                                if (datastoreName == null) datastoreName = "Default";

								// QueryUtils splits the query into single queries and runs them
								// together; the combined collection becomes the cached result.
								Query[] queries = QueryUtils.getSingleQueries(query);
								entry.result = QueryUtils.perform(application, queries, false);


							}
						}


						// Results with more than 50 documents, or any result when cached results
						// are turned off in the system configuration, are handed out directly and
						// then dropped from the cache.
						boolean noCache = (entry.result != null && entry.result.getDocumentCount() > 50)
								|| (! systemConfig.getQueryManagerCachedResults());


						result = new CollectionDocument(application, "", false);

						for (int i = 0; i < entry.result.getDocumentCount(); i++) {

							Document cachedDocument = entry.result.getDocument(i);
							Document document = null;

							if (cachedDocument != null) {

								// Uncached case: the requesting application gets the cached object
								// itself, which is safe to hand over only because the cache
								// forgets it below.
								if (noCache) {
									document = cachedDocument;
								}
								else {
									// Cached case: relinks to this application, copies the
									// document, marks the copy as saved and unlinks the original,
									// so the cache keeps a detached document for the next request.
									cachedDocument.relink(application);
									document = new Document(cachedDocument, true, false);
									document.setChangeState(ChangeState.Saved);
									cachedDocument.unlink();
								}

							}
							else {
								// Only a link was cached, so the document is loaded now; a
								// failure, for example because the document was deleted, just
								// leaves it out of the result.
								DocumentLink link = entry.result.getDocumentLink(i);
								link.setAccessControl(false);	// access is checked below
								try {
									document = application.getDocument(link);
								} catch (Exception ex) {
									// discard, it may have been deleted in the meantime
								}
							}


							if (document != null) {
								// Rights may differ from those at caching time, so they are
								// refreshed before the access check.
								document.rightsChanged();	// the application may now have different rights than at the time of cache

								// A document is kept only if access control is off or the
								// application has at least existence access to it.
								if ((!application.accessControl()) || application.getAccessManager().hasAtLeast(document, Access.EXISTENCE)) {
									result.addDocument(document);
								}
							}
						}

						// Large or non-cacheable results are not kept, so the next call runs the
						// query again.
						if (noCache) {
							entry.result = null;
						}
					}


				} catch (Exception ex) {
					// Errors go to the application's handler; result stays null if the failure
					// happened before it was created, otherwise it keeps the documents added so
					// far.
					application.handle(ex);
				}
			}
			// Detaches the entry again while still holding its lock, so no cached document keeps
			// the current datastore after this request.
			entry.unlink();
    	}
    	return result;
    }


    /**
     * The caller must hold this object's lock because the queries map is read and written here. A
     * missing "Empty" entry is created with an empty collection and no query. A missing name with
     * the "idql:" prefix is parsed in unlocalized mode with a temporary application and stored
     * through addQuery, so later calls find it in the map. A parse error is logged and null is
     * returned without storing anything, so the next call parses again. Example: "idql: X" parses
     * the trimmed text "X".
     */
    private QueryEntry getEntry(String clientId, String name) {

    	if (!multiClient) {
    		clientId = "0";
    	}

    	QueryEntry entry = queries.get(new QueryKey(clientId, name));
    	if (entry == null) {
    		if (name.equals("Empty")) {
    			entry = new QueryEntry();
    			entry.result = new CollectionDocument(Server.getServer(), "Empty", false);
    			queries.put(new QueryKey(clientId,"Empty"), entry);
    		}
    		else if (name.startsWith("idql:")) {

    			String idql = name.substring("idql:".length()).trim();

    			try {
                    Application application = new ComponentApplication(clientId);	// temporary application
        			Query query = QueryManager.parse(idql, application, false);	// will be cached for a long time...
        			query.setName(name);
        			entry = addQuery(clientId, query);
				}
				catch (ParseException ex) {
					BsmLogger.logger.error("Error parsing idql query : '" + name + "'", ex);
				}
    	 	}
    	}
		return entry;
	}



	/**
	 * Collects the values of all special properties whose names start with SQL_FieldRequired, then
	 * returns each comma-separated token of earlyLoadFields that is not among them; a null or
	 * blank list gives an empty set.
	 */
	private Set<String> addEarlyLoads(Query query, String earlyLoadFields) {

		if (earlyLoadFields == null || earlyLoadFields.trim().length() == 0) {
			return Collections.emptySet();
		}

		else {
			Set<String> fieldsInQuery = new HashSet<String>();
			Iterator<String> i = query.getSpecialPropertyNames();
			while (i.hasNext()) {
				String propertyName = i.next();
				if (propertyName.startsWith("SQL_FieldRequired")) {
					fieldsInQuery.add(query.getSpecialProperty(propertyName).stringValue());
				}
			}

			Set<String> newFields = new HashSet<String>();
			StringTokenizer tokens = new StringTokenizer(earlyLoadFields, ",");
			while (tokens.hasMoreTokens()) {
				String field = tokens.nextToken();
				if (!fieldsInQuery.contains(field)) {
					newFields.add(field);
				}
			}

			return newFields;
		}

	}
    

	/**
	 * Runs only while queries is null: the first call after construction or reload. The caller
	 * must hold this object's lock. Query documents of all clients, or only the standard client,
	 * are read from the "Queries" datastore. Each is loaded into a Query with descriptive sorting
	 * and stored through addQuery. A document that fails with ParseException or BsmException is
	 * logged and skipped, so one bad document does not stop the others from loading.
	 */
	private void checkLoad() {
		if (queries == null) {
			queries = new StrictHashMap<QueryKey, QueryEntry>();
			defaultQueriesFor.clear();

        	Query query = Query.create(false, "Query");
        	if (multiClient) {
        		query.setClientAccess(AllClients.ALL_CLIENTS);
        	}
        	else {
        		query.setClientAccess(StandardClient.STANDARD_CLIENT);
        	}

			CollectionDocument collection = getApplication().perform(query, "Queries");
			for (int i = 0; i < collection.getDocumentCount(); i++) {
				Document queryDocument = collection.getDocument(i);
				String clientId = queryDocument.getClientId();

				try {
					Query newQuery = new Query();
					newQuery.load(queryDocument);
					// The sorting from the document is replaced before addQuery stores the query.
					newQuery.setSorting(new DescriptiveSorting());
					addQuery(clientId, newQuery);	// do not use the method that maps names to captions!

					// Queries that are the default for a datastore are grouped per (client id,
					// datastore) and keyed by query name; the document's own client id is used
					// here, not the folded one.
					String forDatastore = newQuery.getDefaultQueryForDatastore();
					if (forDatastore != null) {
						StrictMap<String,Query> defaultQueries = defaultQueriesFor.get(new DatastoreKey(clientId, forDatastore));
						if (defaultQueries == null) {
							defaultQueries = new StrictHashMap<String,Query>();
							defaultQueriesFor.put(new DatastoreKey(clientId, forDatastore), defaultQueries);
						}
						defaultQueries.put(newQuery.getName(), newQuery);
					}

				} catch (ParseException ex) {
					queryDocument.getApplication().log(ex, "Assertion failed: An invalid idql query was given in query document '" + queryDocument + "'");
				} catch (BsmException ex) {
					queryDocument.getApplication().log(ex, "Assertion failed: An invalid idql query was given in query document '" + queryDocument + "'");
				}
			}
        }
	}



	/**
	 * Application used to load the query documents.
	 */
	private ComponentApplication application;



	/**
	 * Created once and reused; it is not synchronized itself, but its only caller, checkLoad, runs
	 * under this object's lock.
	 */
	private Application getApplication() {
		if (application == null) {
			application = new ComponentApplication("0");
		}
		return application;
	}


	
	/**
	 * Only records the pair; duplicates collapse in the set, and the cached results are dropped
	 * later by uncacheChanged, while hasChanged reports the pending change in the meantime.
	 */
	private void documentsWereChanged(String clientId, String documentType) {
		synchronized (changed) {
			changed.add(new DocumentTypeKey(clientId, documentType));
		}
	}



	/**
	 * Creates an instance of QueryParser for parsing idql queries.
	 */
	public static QueryParser queryParser (Reader reader) {
		return new QueryParser (reader);
	}



	/**
	 * @throws ParseException if the source cannot be parsed
	 */
	public static Query parse(String source, Application application) throws ParseException {
		// Defaults to localized mode.
		return parse(source, application, true);
	}


	public static Query parse(String source, Application application, boolean localized) throws ParseException {
        // A trailing newline is appended so the source forms a complete line for the one_line
        // rule.
        QueryParser parser = QueryManager.queryParser(new StringReader (source+"\n"));
        parser.setLocalizedMode(localized);
        Query query = parser.one_line(application);
        // The name is set only if the parsed query has a document type and an application is
        // given. Example: for type "Person" it becomes the caption of "Query for", a space, and
        // the caption of "Person".
        String documentType = query.getType();
       	if (documentType != null && application != null) {
	        String queryName = application.getCaption("System", "Query for") + " " + application.getCaption("Document", documentType);
	        query.setName(queryName);
       	}
        return query;
    }
    
    
    /**
     * Tries to load the idql query document for the query name.
     */
    public static Document getIdqlQueryDocument(Application application, String queryName) {
        // Search for Query
		try {
            // Looks the document up in the "Settings" datastore under type IDQLQuery, keyed by the
            // query name.
            Document document = application.getDocument(new DocumentLink("Settings", "IDQLQuery",
                    Value.create(queryName)));
            // Only documents without a Report value get their structure checked; International is
            // read before and written back after, because checkStructure replaces it.
            if (!document.hasValue("Report")) {
                boolean international = false;
                if (document.hasValue("International")) {
                    international = document.booleanValue("International");
                }
                document.checkStructure(true, true);

                // careful, the above line overwrites an existing value for international
				document.setValue("International", international);
            }
            return document;
        }
        catch (DataNotFoundException ex) {
            return null;
        }
        catch (Exception ex) {
            Server.getServer().log(ex);
            return null;
        }
    }




    /**
     * Returns the idql query for the given query name, if there is any, or null, if nothing was found.
     */
    public static String getIdqlQuery(Application application, String queryName) {
        // Returns the text of the document's Query field, or null when no document was found.
        Document queryDocument = getIdqlQueryDocument(application, queryName);
        if (queryDocument != null) {
            return queryDocument.stringValue("Query");
        }
        else return null;
    }
    

    


    /**
     * Shows the view first; a parse error is thrown before anything is shown. Then, if the search
     * document has a Name with a matching idql document, that document is recorded in
     * LatestQueries.
     */
    public void startSearch(Document document) throws ParseException {

    	View result = QueryManager.createSearchResult(document);
        Application application = document.getApplication();

        application.show(result);

        String queryName = document.stringValue("Name");
        if (! J.isEmpty(queryName)) {
        	IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance(application);
            Document idqlDocument = idqlQueryManager.getIdqlDocument(queryName);
            if (idqlDocument != null) {
            	LatestQueries latestQueries = LatestQueries.getInstance(application);
            	latestQueries.wasPerformed(new DocumentLink(idqlDocument));
            }
        }
    }




    /**
     * Uses a fresh SearchConfig with OnSingleResult.Default.
     */
    public static View createSearchResult(Document document) throws ParseException {
        SearchConfig seachConfig = new SearchConfig();
        seachConfig.onSingleResult = OnSingleResult.Default;
        return createSearchResult(document, seachConfig);
    }


    /**
     * Builds the finder from the IDQL document and narrows it before running. The ClientAccess and
     * LimitResult steps cast the finder to Query.
     */
    public static View createSearchResult(Document document, SearchConfig searchConfig) throws ParseException {
		
        Application application = document.getApplication();

		DocumentFinder query = Query.createFromIDQL(document);

		// True only when the finder is a Query that has a sorting.
		searchConfig.sorted = ( (query instanceof Query) && (((Query) query).getSorting() != null) );


    	// A non-empty ClientAccess mask limits the query to the clients it allows, relative to the
    	// current client.
    	if (document.has("ClientAccess")) {
        	String accessMask = document.stringValue("ClientAccess");
        	if (J.notEmpty(accessMask)) {
        		((Query) query).setClientAccess(new SimpleClientAccess(application.getClientId(), accessMask));
        	}
        }

        // Setting LimitResult of the document to query

        if (document.hasValue("LimitResult")) {
        	// Only a positive limit is applied, as the MaxResultSize special property; zero or
        	// negative values leave the query unlimited.
        	Value limit = document.getValue("LimitResult");
            if (J.notNull(limit)) {
                if (limit.intValue() > 0) {
                    ((Query)query).setSpecialProperty("MaxResultSize", limit);
                }
            }
        }

        // Execute query
        return QueryManager.perform(application, query, document, searchConfig);
    }


    /**
     * Parses the text and runs it with no idql document, so no report, chart dates or figures
     * apply.
     */
    public static View perform (Application application, String idql, boolean localized) throws ParseException {
        Query query = QueryManager.parse(idql, application, localized);
        return perform(application, query, null);
    }


    /**
     * Executes the given query.
	 * @param query The query to execute
     */
    public static View perform(Application application, DocumentFinder query) {
        // Same as perform with a null idql document.
        return perform (application, query, null);
    }


    
    
    /**
     * Uses a fresh SearchConfig with OnSingleResult.Default.
     */
    public static View perform(Application application, DocumentFinder query, Document idql) {
        SearchConfig searchConfig = new SearchConfig();
        searchConfig.onSingleResult = OnSingleResult.Default;
        return perform(application, query, idql, searchConfig);
    }


    /**
     * Like the overload above, but the caller chooses OnSingleResult.
     */
    public static View perform(Application application, DocumentFinder query, Document idql, OnSingleResult onSingleResult) {
        SearchConfig searchConfig = new SearchConfig();
        searchConfig.onSingleResult = onSingleResult;
        return perform(application, query, idql, searchConfig);
    }




    /**
     * The application's default inputs are adjusted and applied to the query. If user inputs are
     * still open, or the idql report has figures, the method returns a parameter dialog that runs
     * the query when confirmed. Otherwise it runs the query at once; if the result touches other
     * clients that are not authenticated, it returns a login view that shows the result later. In
     * every other case it returns the result view directly.
     */
    public static View perform(Application application, DocumentFinder query, Document idql, SearchConfig searchConfig) {

   	    Map<String, String> defaultInputs = application.createQueryDefaultInputs();

   	    // Make sure, user input overrides our default inputs
   	    if (hasQueryParameter(query, "ChartStart")) {
	        // The query declares its own ChartStart parameter, so the default is removed and the
	        // user's input decides.
	        defaultInputs.remove("ChartStart");
        }
   	    else {
	        if (idql != null && idql.hasValue("Start") && (!idql.getValue("Start").isNull())) {
	            // Without such a parameter, the idql document's Start date, if set, becomes the
	            // ChartStart default; ChartEnd below follows the same rule with End.
	            defaultInputs.put("ChartStart", idql.dateValue("Start").getDateString());
	        }
        }
   	    if (hasQueryParameter(query, "ChartEnd")) {
	        defaultInputs.remove("ChartEnd");
        }
   	    else {
	        if (idql != null && idql.hasValue("End") && (!idql.getValue("End").isNull())) {
	            defaultInputs.put("ChartEnd", idql.dateValue("End").getDateString());
	        }
        }

	    // Apply the default inputs to the query parameters
        query.replaceDefaultParameters(defaultInputs);
        // Checked after the defaults were applied, so parameters covered by a default do not force
        // the dialog.
        boolean hasParameters = query.hasUserInputs2(defaultInputs);
        // Figures in the report always need the dialog, even when the query has no open
        // parameters.
        boolean hasFigures = idql != null && QueryUtils.reportHasFigures(idql);

        if (hasParameters || hasFigures) {


            // Runs when the dialog fires. On "UserParametersOk" it builds an optional subtitle
            // from the entered parameters, applies the dialog's LimitResult, runs the query and
            // shows the result; any other command closes the dialog.
            ExtendedActionListener actionListener = new ExtendedActionListener() {
                public void actionPerformed(ActionEvent e) throws Exception {

                    QueryParameterDialog dialog = (QueryParameterDialog) e.getSource();
                    Application application = dialog.getApplication();

                    if (e.getActionCommand().equals("UserParametersOk")) {

                        // Show results

                        DocumentFinder query = dialog.getQuery();

                        String reportSubTitle = null;
                        Document idqlDocument = dialog.getIdqlDocument();
                        Map<String, Value> parameters = dialog.getQueryParameters();
                        if (parameters.size() > 0) {
                        	// Parameters are split into figure fields and query fields, each list
                        	// joined with newlines.
                        	StringList queryParameters = new StringList("\n");
                        	StringList figureParameters = new StringList("\n");
                            for (String parameter : parameters.keySet()) {
                                String name = parameter;
                                Value value = parameters.get(parameter);
                                // Parameters known to the idql document are shown with its caption
                                // and localized value instead of the raw name and value.
                                if(idqlDocument != null && idqlDocument.hasValue(parameter)){
                                    name = idqlDocument.getCaption(parameter);
                                    value = new Value(idqlDocument.getLocalizedValue(parameter, value));
                                }
                                if (QueryParameterDialog.FigureField.contains(parameter)) {
                                	figureParameters.add(name + ": " + value);
                                }
                                else {
                                	queryParameters.add(name + ": " + value);
                                }
                            }


                            boolean showParameters = idqlDocument != null && idqlDocument.hasValue("ShowParameters") && idqlDocument.booleanValue("ShowParameters");
                            boolean showFigureParameters = idqlDocument != null && idqlDocument.hasValue("ShowFigureParameters") && idqlDocument.booleanValue("ShowFigureParameters");
                            // Both flags set gives the query lines, a newline, then the figure
                            // lines; with neither flag set the subtitle stays null.
                            if (showParameters && showFigureParameters) {
                            	reportSubTitle = queryParameters.toString() + "\n" + figureParameters.toString();
                            }
                        	else if (showParameters) {
                            	reportSubTitle = queryParameters.toString();
                            }
                        	else if (showFigureParameters) {
                            	reportSubTitle = figureParameters.toString();
                            }
                        }

                    	// The limit is read from the dialog's document, so a value changed in the
                    	// dialog takes effect; only positive values apply.
                    	if (dialog.getDocument().hasValue("LimitResult")) {
                			Value limit = dialog.getDocument().getValue("LimitResult");
                			if (J.notNull(limit)) {
                				if (limit.intValue() > 0) {
                					((Query)query).setSpecialProperty("MaxResultSize", limit);
                				}
                			}
                		}

                        CollectionDocument result = application.performQuery(query);
                        showResult(idqlDocument, result, query.getDatastore(), query.getType(), dialog.getSearchConfig(), reportSubTitle);


                    }
                    else {
                        // Close
                        application.close(dialog);
                    }
                }
            };

            // Returned to the caller to show; the query runs only when the listener receives
            // "UserParametersOk".
            QueryParameterDialog dialog = new QueryParameterDialog(application, query,
                    hasParameters, hasFigures, actionListener, "UserParameters", idql);
            dialog.setSearchConfig(searchConfig);

            return dialog;


        }
        else {
        	// No input needed, so the query runs at once in the current application.
        	CollectionDocument result = application.performQuery(query);

        	// Client authentication is checked only when the query has client access set.
        	if (query.getClientAccess() != null) {

            	String clientId = application.getClientId();

            	MultiClientAuthentication multiClientAuthentication = MultiClientAuthentication.getInstance(application);
            	multiClientAuthentication.removeUnauthenticatedClients();
        		// Each client in the result other than the current one is registered as needed.
        		for (Document document : result) {
        			String otherClient = document.getClientId();
        			if (!J.equal(otherClient, clientId)) {
        				multiClientAuthentication.need(otherClient);
        			}
        		}

        		// Some needed client is not authenticated, so a login view is returned; its
        		// callback shows the result after login.
        		if (!multiClientAuthentication.allAuthenticated()) {
                	MultiClientLoginView loginView = multiClientAuthentication.createLoginView(application);
                	MultiClientAuthenticationOk callback = new MultiClientAuthenticationOk(application, result,
                			multiClientAuthentication, idql, query, searchConfig);

                	loginView.setCallback(callback);
                	return loginView;
        		}
        		else {
        			// All clients are authenticated, so each document is given an application for
        			// its own client.
        			DocumentUtils.assignSeparateApplicationsForClients(application, result, multiClientAuthentication);
        		}
        	}

            // Result view without subtitle, built from the query's datastore and type.
            return createResultView(idql, result, query.getDatastore(), query.getType(), searchConfig, null);
        }
    }

    
    /**
     * Callback of the multi client login view, shows the search result in the correct application context (client id).
     *
     */
    static class MultiClientAuthenticationOk implements Callback {

    	/**
    	 * Result and query state kept from perform until the login view calls back.
    	 */
    	private CollectionDocument result;
    	private Application application;
    	private MultiClientAuthentication multiClientAuthentication;
		private Document idql;
		private SearchConfig searchConfig;
		private DocumentFinder query;

		public MultiClientAuthenticationOk(Application application, CollectionDocument result,
    			MultiClientAuthentication multiClientAuthentication, Document idql,
    			DocumentFinder query, SearchConfig searchConfig) {
    		this.application = application;
    		this.result = result;
    		this.multiClientAuthentication = multiClientAuthentication;
    		this.idql = idql;
    		this.query = query;
    		this.searchConfig = searchConfig;
    	}


		/**
		 * Assigns per-client applications, closes the current view and shows the result view in
		 * its place.
		 */
		public void callback() {
			DocumentUtils.assignSeparateApplicationsForClients(application, result, multiClientAuthentication);
			application.getCurrentView().close();

			application.show(createResultView(idql, result, query.getDatastore(), query.getDocumentType(), searchConfig, null));
		}


    }
    
    



    /**
     * Parses the document's Query field with localized mode switched off when International is
     * set. Queries that still need user input after the default inputs are logged and give null.
     * Any failure is wrapped in a BsmException.
     */
    public static Query getTimedActionQuery(Document document) throws BsmException {
		Application application = document.getApplication();
		try {
			QueryParser parser = QueryManager.queryParser(new StringReader (document.stringValue("Query") + "\n"));
			boolean international = false;
			if (document.hasValue("International")) {
                international = document.booleanValue("International");
            }
			parser.setLocalizedMode(!international);
			Query query = parser.one_line(application);
			// Logs the parsed query at level 1.
			application.log(1, query.toString());

			Map<String, String> defaultInputs = application.createQueryDefaultInputs();
			if (query.hasUserInputs2(defaultInputs)) {
				application.log("Unable to process Profisuche using timed action: user input required");
				return null;
			}

			// Applied only after the input check above, which already used the same defaults.
			query.replaceDefaultParameters(defaultInputs);

			return query;
		} catch (Exception ex) {
			throw new BsmException(ex);
		}
	}





    /**
     * Shows the view in the result's application.
     */
    private static void showResult(Document idql, CollectionDocument result, String datastore,
            String documentType, SearchConfig searchConfig, String reportSubTitle) {
		Application application = result.getApplication();
		application.show(createResultView(idql, result, datastore, documentType, searchConfig, reportSubTitle));
    }

    
    
    /**
     * Three cases. With Report and Format, a report view is built. With Report only, an empty
     * result gives a plain document view, otherwise a configured ReportMaker is returned as the
     * view. Without Report, the standard search result is shown using searchConfig. An
     * ApplicationException is shown to the user and the current view is returned.
     */
    private static View createResultView(Document idql, CollectionDocument result,
    		String datastore, String documentType, SearchConfig searchConfig, String reportSubTitle) {
		
		Application application = result.getApplication();

        try {
            if (idql != null && idql.hasValue("Report") && (!idql.getValue("Report").isNull())) {
                if(idql.hasValue("Format") && !idql.getValue("Format").isNull()){
                    DateTime start = null;
                    if (!idql.getValue("Start").isNull()) start = idql.dateValue("Start");
                    DateTime end = null;
                    if (!idql.getValue("End").isNull()) end = idql.dateValue("End");
                    TimeInterval timeInterval = null;
                    // An empty period leaves the interval null; an unknown name is logged and also
                    // leaves it null.
                    String interval = idql.stringValue("Period");
                    if (interval != null) {
                        try {
                            if (!StringUtils.isEmpty(interval)) {
                                timeInterval = TimeInterval.forName(interval);
                            }
                        }
                        catch (ClassNotFoundException ex) {
                            BsmLogger.logger.error ("Wrong time interval in report definition", ex);
                        }
                    }

		            ReportMaker reportMaker = new ReportMaker(result);
                    // The query name appears only when ShowQueryName is set and a Name exists.
                    if (idql.booleanValue("ShowQueryName") && !idql.getValue("Name").isNull()) {
                        reportMaker.setQueryName(idql.stringValue("Name"));
                    }
                    if (!idql.getValue("Description").isNull()) {
		                reportMaker.setQueryDescription(idql.stringValue("Description"));
                    }
		            reportMaker.setShowQueryDescription(idql.stringValue("ShowDescription"));
		            // Results restricted by ClientAccess are shown without ids as links.
		            if (idql.hasValue("ClientAccess") && (!idql.getValue("ClientAccess").isNull())) {
		            	reportMaker.setShowIdAsLink(false);
		            }
                    return reportMaker.createReportView(datastore, documentType,
		                    idql.stringValue("Report"), idql.stringValue("Format"), start, end, timeInterval, reportSubTitle);
                }
                else {

                	// An empty result is shown as a plain document view, not a report.
                	if (result.getDocumentCount() == 0) {
                		return application.createDocumentView(result);
                	}

                	ReportMaker reportMaker = new ReportMaker(result);
                    DateTime start = null;
                    if (!idql.getValue("Start").isNull()) start = idql.dateValue("Start");
                    DateTime end = null;
                    if (!idql.getValue("End").isNull()) end = idql.dateValue("End");
                    TimeInterval timeInterval = null;
                    String interval = idql.stringValue("Period");
                    if (interval != null) {
                        try {
                            if (!StringUtils.isEmpty(interval)) {
                                timeInterval = TimeInterval.forName(interval);
                            }
                        }
                        catch (ClassNotFoundException ex) {
                            BsmLogger.logger.error ("Wrong time interval in report definition", ex);
                        }
                    }
                    reportMaker.setStart(start);
                    reportMaker.setEnd(end);
                    reportMaker.setInterval(timeInterval);
                    reportMaker.selectReport(documentType, idql.stringValue("Report"));
                    if (idql.booleanValue("ShowQueryName") && !idql.getValue("Name").isNull()) {
                        reportMaker.setQueryName(idql.stringValue("Name"));
                    }
                    if (!idql.getValue("Description").isNull()) {
                        reportMaker.setQueryDescription(idql.stringValue("Description"));
                    }
                    reportMaker.setShowQueryDescription(idql.stringValue("ShowDescription"));
                    if (idql.hasValue("ClientAccess") && (!idql.getValue("ClientAccess").isNull())) {
	                	reportMaker.setShowIdAsLink(false);
	                }

	                // The ReportMaker itself is the view returned.
	                return reportMaker;
                }
            }
            else {
            	// The SearchConfig travels with the result into the standard search view.
            	result.setSearchConfig(searchConfig);
            	return StandardSearchAction.standardSearchResult(application, result);
            }
        } catch (ApplicationException ex) {
            application.show(ex);
            return application.getCurrentView();
        }
    }
    
    
    
    /**
     * Linear search by exact parameter name.
     */
    private static boolean hasQueryParameter(DocumentFinder query, String name) {
    	for (UserParameter parameter : query.getUserParameters()) {
    		if (parameter.name.equals(name)) {
    			return true;
    		}
    	}
    	return false;
    }
    




    /**
     * Creates the report files for a query result.
     */
    public static Fileset createResultFileset(Document idql, CollectionDocument result, String documentType)
            throws Exception {
        // Setting
        Application application = result.getApplication();
        // Report and Format are read only when present, so either may stay null.
        String report = null;
        if (idql.hasValue("Report")) {
            report = idql.stringValue("Report");
        }
        String format = null;
        if (idql.hasValue("Format")) {
            format = idql.stringValue("Format");
        }
        ReportManager reportManager = application.getComponentOfType(ReportManager.class);
        ReportDefinition reportDefinition = null;

        // Create
        try {
            if (report != null) {
                // A report definition that fails to load is logged, and the standard report below
                // is used instead.
                reportDefinition = reportManager.load(report, false);
            }
        }
        catch (Exception ex) {
            application.log("Cannot load report definition " + report + ". Will continue with standard report");
        }
        // Without a report name, the standard report is built under the name "NoReport".
        if (report == null) {
            report = "NoReport";
        }
        if (reportDefinition == null) {
            // A name equal to the localized caption of the full or minimal default report picks
            // that variant; any other name gives a plain StandardReport for the template of the
            // document type.
            if (J.equal(report, DefaultReport.FULL.getCaption(application, true))) {
                reportDefinition = new StandardReport(application, report, application.getTemplate(documentType),
                        DefaultReport.FULL);
            } else if (J.equal(report, DefaultReport.MINIMAL.getCaption(application, true))) {
                reportDefinition = new StandardReport(application, report, application.getTemplate(documentType),
                        DefaultReport.MINIMAL);
            } else {
                reportDefinition = new StandardReport(application, report, application.getTemplate(documentType));
            }
        }

        OutputFormat outputFormat = null;
        try {
            // A format that is null or unknown makes forName fail, which falls back to HTML; VIEW
            // is then also replaced by HTML, because files are produced here.
            outputFormat = OutputFormat.forName(format);
        }
        catch (Exception ex) {
            // Default to HTML
            outputFormat = OutputFormat.HTML;
        }

        // Use HTML instead of the view format
        if (outputFormat == OutputFormat.VIEW) outputFormat = OutputFormat.HTML;

        // Start, End and Period are copied onto the definition only when set; a wrong period name
        // is logged and ignored.
        DateTime start = null;
        if (!idql.getValue("Start").isNull()) start = idql.dateValue("Start");
        DateTime end = null;
        if (!idql.getValue("End").isNull()) end = idql.dateValue("End");
        if ( start != null ) {
            reportDefinition.setPeriodStart(start);
        }
        if ( end != null ) {
            reportDefinition.setPeriodEnd(end);
        }

        String interval = idql.stringValue("Period");
        if (interval != null) {
            try {
                if (!StringUtils.isEmpty(interval)) {
                    TimeInterval timeInterval = TimeInterval.forName(interval);
                    reportDefinition.setInterval(timeInterval);
                }
            }
            catch (ClassNotFoundException ex) {
                BsmLogger.logger.error ("Wrong time interval in report definition", ex);
            }
        }

        // Convert
        return reportManager.perform(result, reportDefinition, outputFormat, documentType).getFiles();
    }


    /**
     * Returns the time stamp from when the idql queries were last modified
     */
    public long getIdqlQueriesUpdateTimestamp() {
    	// Zero until updateIdqlQueriesUpdateTimestamp has been called; then milliseconds from
    	// System.currentTimeMillis.
    	return idqlQueriesUpdateTimestamp;
	}


    /**
     * Should be called when any idql query document was inserted/updated/deleted
     */
    public void updateIdqlQueriesUpdateTimestamp() {
		this.idqlQueriesUpdateTimestamp = System.currentTimeMillis();
	}



	/**
	 * Loads under the lock, then reads the map outside it. Returns the stored map itself, or null.
	 * The client id is not folded to "0", because checkLoad keys these maps by each query
	 * document's own client id.
	 */
	public StrictMap<String, Query> getDefaultQueriesFor(String clientId, String currentDatastore) {
		synchronized (this) {
			checkLoad();
		}
		StrictMap<String,Query> result = defaultQueriesFor.get(new DatastoreKey(clientId, currentDatastore));
		if (result == null) {
			return null;
		}

		else {
			return result;
		}
	}
	

	@Override
	public void reload() {
		// The next access runs checkLoad again; the changed set is kept, so changes recorded
		// before the reload still count.
		synchronized (this) {
			queries = null;
			defaultQueriesFor.clear();
			multiClient = ClientManagerConfig.getInstance().getMultiClientQueries();
		}
	}



	/**
	 * Key of (client id, query name); get(0) and get(1) return the parts in the order passed to
	 * the constructor.
	 */
	private class QueryKey extends SimpleCompoundKey {

		private static final long serialVersionUID = 1L;

		public QueryKey(String clientId, String name) {
			super(clientId, name);
		}

		public String getClientId() {
			return (String) get(0);
		}

		public String getName() {
			return (String) get(1);
		}

	}


	/**
	 * Key of (client id, document type) in the changed set.
	 */
	private class DocumentTypeKey extends SimpleCompoundKey {

		private static final long serialVersionUID = 1L;

		public DocumentTypeKey(String clientId, String documentType) {
			super(clientId, documentType);
		}

		public String getClientId() {
			return (String) get(0);
		}

		public String getDocumentType() {
			return (String) get(1);
		}

	}



	/**
	 * Key of (client id, datastore name) for defaultQueriesFor.
	 */
	private class DatastoreKey extends SimpleCompoundKey {

		private static final long serialVersionUID = 1L;

		public DatastoreKey(String clientId, String datastoreName) {
			super(clientId, datastoreName);
		}

	}


	@Override
	public int getOrder() {
		// Order constant used by OrderedReloadable.
		return QUERY_MANAGER;
	}




    /**
     * Returns true, if the result of the given query may have changed.
     */
	public boolean hasChanged(String clientId, String name) {

    	// The client id is folded for the lookup but compared as given with the changed keys.
    	// Context-sensitive queries always count as changed. This only reads the changed set; only
    	// uncacheChanged removes pairs.
    	QueryEntry entry = null;
    	synchronized (this) {
			checkLoad();
	    	entry = queries.get(new QueryKey(multiClient ? clientId : "0", name));
		}
    	if (entry != null && entry.query != null) {
    		if (entry.query.isContextSensitive()) {
    			return true;
    		}

    		synchronized (changed) {
    			for (DocumentTypeKey changedKey : changed) {
    				if (entry.query.includesType(changedKey.getDocumentType())
    						&& changedKey.getClientId().equals(clientId)) {
    					return true;
    				}
    			}
    		}
    	}

		return false;
    }


    @Override
	public void wasChanged(Document document) {
    	// Creation, change and deletion all record the same (client id, type) pair.
    	documentsWereChanged(document.getClientId(), document.getType());
	}

    @Override
	public void wasCreated(Document document) {
    	documentsWereChanged(document.getClientId(), document.getType());
	}


    @Override
	public void wasDeleted(Document document) {
    	documentsWereChanged(document.getClientId(), document.getType());
	}


    /**
     * Returns the names of all queries.
     * @param documentType pass null for all types
     */
	public Set<String> getNames(String clientId, String documentType, boolean includeQueriesWithParameters,
			Map<String,String> defaultInputs) {

		// Entries without a query, such as "Empty", are skipped. A null type matches all queries.
		// When includeQueriesWithParameters is false, only queries that need no input beyond
		// defaultInputs are listed.
		Set<String> names = new HashSet<>();
		synchronized (this) {
			checkLoad();

			for (QueryEntry entry : queries.values()) {
				if (entry.query != null && (documentType == null || entry.query.getTypes().contains(documentType))
						&& (includeQueriesWithParameters || (! entry.query.hasUserInputs2(defaultInputs)))) {
					names.add(entry.query.getName());
				}

			}
		}

		return names;
	}


    public static boolean isScript(Document document) {
        // The Query field is resolved as a file name through Fullname; an existing file counts as
        // a script.
        String idqlCode = document.stringValue("Query");
        File scriptFile = new File(Fullname.fullname(idqlCode));
        return scriptFile.exists();
    }


    /**
     * Looks the manager up as a component of the application.
     */
    public static QueryManager getInstance (Application application) {
    	return application.getComponentOfType(QueryManager.class);
    }





}
