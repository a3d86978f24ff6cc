/*
 * Static helpers for the workflow module: they resolve ballots and their workflow classes through
 * application components, cast a vote for a user given by id, look up workflow configurations, and
 * move workflow configuration files and their links into the WorkflowConfig datastore once per
 * run. They also scan the Ballots, PropertySet and Workflow datastores across all clients for
 * records whose partner record is gone. Every scan follows one pattern: a first query fills a set
 * or map of ids through a local QueryIterator, then a second query or loop checks against it,
 * reports each match to a DebugListener and, when asked, deletes it with the "Shredder" reason.
 * The only shared static state is the list of migrated types and the one-shot migration flag.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.admin.DebugIterator;
import com.cyteto.v20.workflow.admin.DebugListener;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.persistence.BallotCache;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WF {
	
	/**
	 * Filters getOpenBallots by workflow class type. Two classes match when their runtime classes
	 * are equal, not when they are the same instance. workflowClass must be non-null. Ballots
	 * whose class lookup yields null are left out.
	 */
	public static Collection<Ballot> getOpenBallotsForWorkflow( Application application,
	                                                            WorkflowClass workflowClass ) {
		
		Collection<Ballot> openBallots = new ArrayList<Ballot>();
		
		for( Ballot ballot : getOpenBallots( application ) ) {
			if( ballot != null ) {
				WorkflowClass currentWorkflowClass = getWorkflowClass( application, ballot );
				if( currentWorkflowClass != null && currentWorkflowClass.getClass().equals( workflowClass.getClass() ) ) {
					openBallots.add( ballot );
				}
			}
		}
		
		return openBallots;
	}
	
	
	/**
	 * Asks the BallotCache for open ballot ids, then loads each one through the BallotManager. A
	 * load that throws WorkflowException is logged and skipped, and so is a null result. The
	 * result may therefore hold fewer ballots than there were ids, and it never holds null.
	 */
	public static Collection<Ballot> getOpenBallots( Application application ) {
		
		BallotCache ballotCache = application.getComponentOfType( BallotCache.class );
		BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
		Datastore ballotDatastore = application.getDatastore( "Ballots" );
		
		Collection<Ballot> openBallots = new ArrayList<Ballot>();
		for( String ballotId : ballotCache.getOpenBallots( ballotManager, ballotDatastore ) ) {
			try {
				Ballot ballot = ballotManager.getBallot( ballotId );
				if( ballot != null ) {
					openBallots.add( ballot );
				}
			}
			catch( WorkflowException ex ) {
				BsmLogger.logger.fatal( "Error loading ballot for id '" + ballotId + "'" );
			}
		}
		
		return openBallots;
	}
	

	/**
	 * Resolves through the ballot's workflow id, so ballot must not be null. The result is null
	 * when the lookup fails.
	 */
	public static WorkflowClass getWorkflowClass( Application application, Ballot ballot ) {
		
		return WF.getWorkflowClass( application, ballot.getWorkflowId() );
	}
	
	
	public static WorkflowClass getWorkflowClass( Application application, String workflowId ) {
		
		WorkflowContainer workflowContainer = application.getComponentOfType( WorkflowContainer.class );
		
		return getWorkflowClass( workflowContainer, workflowId );
	}
	
	
	/**
	 * Turns any exception from the container into a logged fatal message and a null result.
	 * Callers such as getOpenBallotsForWorkflow therefore check for null instead of catching.
	 */
	public static WorkflowClass getWorkflowClass( WorkflowContainer workflowContainer, String workflowId ) {
		
		try {
			return workflowContainer.getWorkflowClassById( workflowId );
		}
		catch( Exception ex ) {
			BsmLogger.logger.fatal( "Error loading workflow '" + workflowId + "'", ex );
			return null;
		}
	}

	
	/**
	 * Votes on a ballot as the user with the specified id.
	 */
	public static void vote( String clientId, String userId, String ballotId, String vote ) {
		// Every failure ends in the catch below and is only logged; nothing reaches the caller.
		// This covers an unparsable user id, a missing workflow class and a failed vote.
		try {
			AccessManager accessManager = Server.getServer().getAccessManager();
			// userId arrives as text and is converted with Value.toInt before the user is looked
			// up within clientId.
			User user = accessManager.getUserById( clientId, Integer.valueOf( Value.toInt( userId ) ) );
			if( user == null ) {
				BsmLogger.logger.fatal( "Error while voting via URL: User id '" + userId + "' is invalid." );
				return;
			}
			
			// The ballot manager and components used below come from an application bound to this
			// user, so the vote is cast as that user.
			UserApplication application = new UserApplication( user );
			
			BallotManager ballotManager = BallotManager.getInstance( application );
			
			Ballot ballot = ballotManager.getBallot( ballotId );
			if( ballot == null ) {
				BsmLogger.logger.fatal( "Error while voting via URL: Ballot '" + ballotId + "' is invalid." );
				return;
			}

			// If the voter holds a delegation valid today from someone who has this ballot open,
			// the vote is recorded on behalf of that delegator. When several delegators match, the
			// last one returned by getDelegators wins. With none, delegator stays null and the
			// user votes for themselves.
			User delegator = null;
			
			DelegationManager delegationManager = DelegationManager.getInstance();
			for( User currrentDelegator : delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) ) ) {
				List<String> ballots = ballotManager.getOpenBallots( currrentDelegator );
				if( ballots.contains( ballotId ) ) {
					delegator = currrentDelegator;	
				}
			}
			
			ActionContext actionContext = application.getComponentOfType( ActionContext.class );
			WorkflowContainer workflowContainer = application.getComponentOfType( WorkflowContainer.class );
			WorkflowClass workflowClass = workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
			// The vote string is read with Value.toBoolean, and the workflow properties come from
			// the class registered for the ballot's workflow id.
			ballotManager.vote( 
				application.getCaption( "Workflow", "Voting via external URL" ), 
				Value.toBoolean( vote ), 
				ballot.getId(), 
				actionContext, 
				workflowClass.getWorkflowProperties(), 
				null, 
				delegator == null ? null : new BsmWorkflowUser( delegator )
			);
		}
		catch( Throwable ex ) {
			BsmLogger.logger.fatal( "Error while voting via URL", ex );
		}
	}
	
	
	/**
	 * Returns null when either argument is null. Otherwise it looks up the configuration by name
	 * within the application's client in the WorkflowConfigRealm. The cast expects the realm to
	 * return a WorkflowConfig for this realm type.
	 */
	public static WorkflowConfig getWorkflowConfig( Application application, String workflowName ) {
		
		if( application == null || workflowName == null ) {
			return null;
		}
		WorkflowConfigRealm workflowConfigRealm = application.getComponentOfType( WorkflowConfigRealm.class );
		return (WorkflowConfig)workflowConfigRealm.find(
			application.getClientId(),
			WorkflowConfigRealmType.WORKFLOW_CONFIG,
			workflowName
		);
	}
	
	
	/**
	 * Type prefixes used by autoUpdate. Both the file filter and the link-fixing query read this
	 * list, so adding a type affects both steps.
	 */
	private static List<String> migrateTypes = new ArrayList<String>();
	
	static {
		migrateTypes.add( "WorkflowConfig" );
		migrateTypes.add( "WorkflowGroup" );
		migrateTypes.add( "BallotConfig" );
		migrateTypes.add( "ProjectWorkflowConfig" );
		migrateTypes.add( "ProjectTransition" );
	}
	
	
	/**
	 * Moves the workflow configuration files (&lt;type&gt;_*.xml) from the config directory
	 * into the WorkflowConfig datastore and retargets links from the Config datastore
	 */
	private static boolean autoUpdatePerformed = false;
	/**
	 * Runs at most once per class load because the flag is set before any work is done. A failure
	 * partway through is therefore not repeated in the same process. The whole migration, link
	 * fixing included, is skipped when the target directory already holds any matching file.
	 */
	public static void autoUpdate( Application application ) {
		
		if( autoUpdatePerformed ) {
			return;
		}
		
		autoUpdatePerformed = true;
		
		Datastore datastore = application.getDatastore( "WorkflowConfig" );
		DatastoreConfiguration config = datastore.getConfig();
		File targetDir = new File( Fullname.fullname( config.getPath() ) );
		
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept( File pathname ) {
				for( int i = 0; i < migrateTypes.size(); ++i ) {
					if( 
						pathname.isFile() && 
						pathname.getName().startsWith( migrateTypes.get( i ) + "_" ) &&
						pathname.getName().endsWith( ".xml" ) 
					) {
						return true;
					}
				}
				return false;
			}
		};
		
		if( targetDir.exists() && targetDir.listFiles( fileFilter ).length > 0 ) {
			return;
		}

		// The directory is created before the moves so they have a destination; each moved file
		// keeps its name.
		targetDir.mkdirs();

		File sourceDir = new File( Fullname.fullname( "config" ) );
		File[] configFiles = sourceDir.listFiles( fileFilter );
		for( int i = 0; i < configFiles.length; i++ ) {
			// A failed move is logged and the loop goes on with the next file.
			try {
				FileUtils.move( 
					configFiles[ i ], 
					new File( targetDir, configFiles[ i ].getName() ) 
				);
			}
			catch( IOException ex ) {
				BsmLogger.logger.fatal(
					"Cannot migrate workflow configuration from '"
					+ sourceDir.getAbsolutePath() + "' to '" + targetDir.getAbsolutePath() + "'",
					ex
				);
			}
		}
		
		// The query covers every migrated type, and access control is switched off so every such
		// document is visited whatever the caller's rights.
		Query findAll = new Query();
		for( int i = 0; i < migrateTypes.size(); ++i ) {
			findAll.addType( migrateTypes.get( i ) );
		}
		findAll.setAccessControl( false );
		CollectionDocument all = datastore.query( findAll );
		Iterator<Document> documents = all.iterator();
		while( documents.hasNext() ) {
			Document document = documents.next();
			boolean needSave = false;
			// Single link fields are replaced in place when fix retargets them. Collection fields
			// are rebuilt and replaced as a whole.
			for( int fieldIndex = 0; fieldIndex < document.size(); ++fieldIndex ) {
				byte type = document.getField( fieldIndex ).getType();
				// 8: document link field
				if( type == Value.DOCUMENT_LINK ) {
					Value fixed = fix( document.getValue( fieldIndex ) );
					if( fixed != null ) {
						document.setValue( fieldIndex, fixed );
						// The new value is flagged as changed. needSave then leads to one save per
						// document, even when several fields were fixed.
						document.getValue( fieldIndex ).setChanged();
						needSave = true;
					}
				}
				// 7: collection field
				else if( type == Value.COLLECTION ) {
					ValueList list = document.collectionValue( fieldIndex );
					// The copy keeps every item in its original order, fixed or not, and replaces
					// the field only when at least one item changed. For example, [Config link,
					// Other link] becomes [WorkflowConfig link, Other link].
					ValueList fixedList = new ValueList();
					boolean wasFixed = false;
					for( int itemIndex = 0; itemIndex < list.size(); ++itemIndex ) {
						Value value = list.get( itemIndex );
						Value fixed = fix( value );
						if( fixed != null ) {
							fixedList.add( fixed );
							wasFixed = true;
						}
						else {
							fixedList.add( value );
						}
					}
					if( wasFixed ) {
						document.setValue( fieldIndex, fixedList );
						document.getValue( fieldIndex ).setChanged();
						needSave = true;
					}
				}
			}
			if( needSave ) {
				try {
					// A failed save is logged together with the document's link, and the loop
					// moves on to the next document.
					document.save( true, false );
				}
				catch( Exception ex ) {
					BsmLogger.logger.fatal(
						"Error fixing links in '" + document.createDocumentLink() + "' Please fix manually.",
						ex
					);
				}
			}
		}
	}

	
	/**
	 * Returns a new link value pointing at the WorkflowConfig datastore when value is a non-null
	 * document link into the Config datastore. In every other case it returns null, which callers
	 * read as "leave unchanged".
	 */
	private static Value fix( Value value ) {

		if( value.isNull() ) {
			return null;
		}
		if( value.getType() == Value.DOCUMENT_LINK ) {
			DocumentLink link = value.documentLinkValue();
			if( link.getDatastore().equals( "Config" ) ) {
				link.setDatastore( "WorkflowConfig" );
				return new Value( link );
			}
		}
		return null;
	}

	
	/**
	 * Gathers all WorkflowEntry ids, then scans every Ballot in all clients and records those
	 * whose WorkflowId is not among them, reporting each through DebugIterator. Keys pair the
	 * client id with the ballot id, so equal ballot ids in different clients stay distinct.
	 */
	public static void findBallotsWithoutWorkflow( Application application, DebugListener debugListener, boolean delete ) {
		
		Datastore ballotDatastore = application.getDatastore( "Ballots" );
		Set<String> workflowIds = cacheAllWorkflowIds( application );
		Query query = Query.create( false, "Ballot" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "Id" );
		
		Set<SimpleCompoundKey> orphanBallots = new HashSet<SimpleCompoundKey>();
		
		class IterateBallots implements QueryIterator {
		
			private Set<String> workflowIds;
			private Set<SimpleCompoundKey> orphanBallots;
			private DebugListener debugListener;
			private String[] debugFields;
			
			int counter = 0;
			
			public IterateBallots( Set<String> workflowIds, Set<SimpleCompoundKey> orphanBallots, DebugListener debugListener, String[] debugFields ) {
				
				this.workflowIds = workflowIds;
				this.orphanBallots = orphanBallots;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}
			
			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				String workflowId = document.stringValue( "WorkflowId" );
				if( !workflowIds.contains( workflowId ) ) {
					// counter numbers the orphans for the debug output, starting at 1.
					++counter;
					String clientId = document.getClientId();
					String ballotId = document.stringValue( "Id" );
					orphanBallots.add( new SimpleCompoundKey( clientId, ballotId ) );
					DebugIterator.iterateImpl( counter, document, debugListener, debugFields );
				}
				
				return true;
			}
		}
		
		IterateBallots iterateBallots = new IterateBallots( workflowIds, orphanBallots, debugListener, debugListener.getDebugFields() );
		ballotDatastore.query( query, iterateBallots );
		
		// delete all documents found in orphanBallots:
		if( delete ) {
			// Deletion starts only after the query has finished. Each orphan is reloaded under its
			// own client through a link to the Ballot with that Id. A failure is logged and does
			// not stop the loop.
			for( SimpleCompoundKey key : orphanBallots ) {
				String clientId = (String)key.get( 0 );
				String ballotId = (String)key.get( 1 );
				
				DocumentLink link = new DocumentLink( "Ballots", "Ballot", new Value( ballotId ) );
				try {
					Document orphanDocument = ballotDatastore.load( clientId, link ).getDocument();
					ballotDatastore.delete( orphanDocument, "Shredder" );
				}
				catch( Exception ex ) {
					BsmLogger.log( ex );
				}
			}
		}
	}
	
	
	/**
	 * Runs the same scan for SimpleValue documents in PropertySet. Only ids starting with "oswf_"
	 * count as workflow values, and the rest of the id is taken as the workflow id. For example,
	 * "oswf_123" is an orphan unless 123 is a known WorkflowEntry id, while "abc" is ignored.
	 */
	public static void findValuesWithoutWorkflow( Application application, DebugListener debugListener, boolean delete ) {
		
		Datastore propertySetDatastore = application.getDatastore( "PropertySet" );
		Set<String> workflowIds = cacheAllWorkflowIds( application );
		Query query = Query.create( false, "SimpleValue" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "Id" );
		
		Set<DocumentLink> orphanValues = new HashSet<DocumentLink>();
		
		class IterateValues implements QueryIterator {
		
			private Set<String> workflowIds;
			private Set<DocumentLink> orphanValues;
			private DebugListener debugListener;
			private String[] debugFields;
			
			int counter = 0;
			
			public IterateValues( Set<String> workflowIds, Set<DocumentLink> orphanValues, DebugListener debugListener, String[] debugFields ) {
				
				this.workflowIds = workflowIds;
				this.orphanValues = orphanValues;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}
			
			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				String id = document.stringValue( "Id" );
				String workflowId = id;
				if( workflowId.startsWith( "oswf_" ) ) {
					workflowId = J.after( workflowId, "oswf_" );
					if( !workflowIds.contains( workflowId ) ) {
						++counter;
						orphanValues.add( new DocumentLink( document ) );
						DebugIterator.iterateImpl( counter, document, debugListener, debugFields );
					}
				}
				
				return true;
			}
		}
		
		IterateValues iterateValues = new IterateValues( workflowIds, orphanValues, debugListener, debugListener.getDebugFields() );
		propertySetDatastore.query( query, iterateValues );
		
		if( delete ) {
			for( DocumentLink link : orphanValues ) {
				try {
					// Orphans are reloaded from their stored links with client id "0" and then
					// deleted; failures are logged and skipped.
					Document orphanDocument = propertySetDatastore.load( "0", link ).getDocument();
					propertySetDatastore.delete( orphanDocument, "Shredder" );
				}
				catch( Exception ex ) {
					BsmLogger.log( ex );
				}
			}
		}
	}
	
	
	/**
	 * Collects the Id of every WorkflowEntry in the Workflow datastore across all clients. Since
	 * the result is a plain set of strings, equal ids from different clients collapse into one
	 * entry.
	 */
	private static Set<String> cacheAllWorkflowIds( Application application ) {
		
		Set<String> workflowIds = new HashSet<String>();
		Query query = Query.create( false, "WorkflowEntry" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "Id" );
		
		class CacheWorkflowIds implements QueryIterator {
			
			private Set<String> workflowIds;
			
			public CacheWorkflowIds( Set<String> workflowIds ) {
			
				this.workflowIds = workflowIds;
			}
			
			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				this.workflowIds.add( document.stringValue( "Id" ) );
				return true;
			}
		}
		
		CacheWorkflowIds cacheWorkflowIds = new CacheWorkflowIds( workflowIds );
		Datastore workflowDatastore = application.getDatastore( "Workflow" );
		workflowDatastore.query( query, cacheWorkflowIds );
		
		return workflowIds;
	}
	
	
	/**
	 * Find all WorkflowEntry objects whose Id does not appear in a Ballot object
	 * @param delete If true, matches will be deleted 
	 */
	public static void findWorkflowsWithoutBallot( Application application, DebugListener debugListener, boolean delete ) {
		
		Datastore workflowDatastore = application.getDatastore( "Workflow" );
		Datastore ballotDatastore = application.getDatastore( "Ballots" );
		Query query = Query.create( false, "Ballot" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "Id" );
		SQLDatastore.earlyLoad( query, "WorkflowId" );
		
		// Maps each workflow id to a ballot id. When several ballots share a workflow, later ones
		// overwrite earlier ones; only the presence of the key is checked later.
		Map<String, String> ballotsByWorkflow = new HashMap<String, String>();
		
		class IterateBallots implements QueryIterator {
			
			private Map<String, String> ballotsByWorkflow;
			
			public IterateBallots( Map<String, String> ballotsByWorkflow ) {
			
				this.ballotsByWorkflow = ballotsByWorkflow;
			}

			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				String ballotId = document.stringValue( "Id" );
				String workflowId = document.stringValue( "WorkflowId" );
				ballotsByWorkflow.put( workflowId, ballotId );
				return true;
			}
		}
		
		IterateBallots iterateBallots = new IterateBallots( ballotsByWorkflow );
		ballotDatastore.query( query, iterateBallots );
		
		query = Query.create( false, "WorkflowEntry" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "Id" );
		SQLDatastore.earlyLoad( query, "Name" );
		SQLDatastore.earlyLoad( query, "State" );
		// Fields named by the listener's debug fields are early-loaded too, next to Id, Name and
		// State.
		addEarlyLoads( query, debugListener );
		
		class CacheWorkflowIds implements QueryIterator {
			
			private Map<String, String> ballotsByWorkflow;
			int counter = 0;
			private DebugListener debugListener;
			
			public CacheWorkflowIds( DebugListener debugListener, Map<String, String> ballotsByWorkflow ) {
			
				this.debugListener = debugListener;
				this.ballotsByWorkflow = ballotsByWorkflow;
			}

			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				String workflowId = document.stringValue( "Id" );
				if( !ballotsByWorkflow.containsKey( workflowId ) ) {
					// Each unmatched entry is listed as a row of strings. The Date column reads
					// the workflow id as a long and formats it as a DateTime.
					Map<String, String> row = new HashMap<String, String>();
					++counter;
					row.put( "Counter", "" + counter );
					row.put( "Id", workflowId );
					row.put( "Name", document.stringValue( "Name" ) );
					row.put( "State", "" + document.intValue( "State" ) );
					row.put( "Date", new DateTime( Value.toLong( workflowId ) ).toString() );
					
					this.debugListener.listRow( row );
					// Deletion happens inside the iteration, right after the row is listed. A
					// failed delete is logged through the document's application and the scan
					// continues.
					if( delete ) {
						try {
							document.delete( "Shredder" );
						}
						catch( Exception ex ) {
							document.getApplication().log( "could not delete workflow: " + workflowId );
						}
					}
				}
				return true;
			}
		}
		
		CacheWorkflowIds cacheWorkflowIds = new CacheWorkflowIds( debugListener, ballotsByWorkflow );
		workflowDatastore.query( query, cacheWorkflowIds );
	}
	
	
	/**
	 * Calls SQLDatastore.earlyLoad on the query for each debug field of the listener; an empty
	 * array adds nothing.
	 */
	private static void addEarlyLoads( Query query, DebugListener debugListener ) {
		
		for( String field : debugListener.getDebugFields() ) {
			SQLDatastore.earlyLoad( query, field );
		}
	}
	
	
	/**
	 * Find all WorkflowEntry objects that don't appear as EntryIds in CurrentStep objects
	 */
	public static void findWorkflowsWithoutSteps( Application application, boolean delete, int limit, DebugListener debugListener ) {
		
		Datastore workflowDatastore = application.getDatastore( "Workflow" );
		
		// First pass: the EntryId of every CurrentStep in all clients, that is, every workflow
		// entry that still has a step.
		Set<String> steps = new HashSet<String>();
		Query query = Query.create( false, "CurrentStep" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "EntryId" );
			
		class LoadSteps implements QueryIterator {
		
			private Set<String> steps;
			
			public LoadSteps( Set<String> steps ) {
			
				this.steps = steps;
			}
			
			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				String entryId = document.stringValue( "EntryId" );
				steps.add( entryId );
				return true;
			}
		}
			
		LoadSteps loadSteps = new LoadSteps( steps );
		workflowDatastore.query( query, loadSteps );
		
		query = Query.create( false, "WorkflowEntry" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "Id" );
		addEarlyLoads( query, debugListener );
		
		// This local class named Iterator hides java.util.Iterator only inside this method.
		class Iterator implements QueryIterator {
	
			private int limit;
			private int counter = 0;
			private Set<String> steps;
			private DebugListener debugListener;
			private String[] debugFields;
			
			public Iterator( int limit, Set<String> steps, DebugListener debugListener, String[] debugFields ) {
			
				this.limit = limit;
				this.steps = steps;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}
			
			@Override
			public boolean iterate( Document entry, boolean useAccessControl ) {
			
				Application application = entry.getApplication();
				String id = entry.stringValue( "Id" );
				// An entry without steps is counted and, when delete is set, removed before it is
				// reported.
				if( !steps.contains( id ) ) {
					++counter;
					if( delete ) {
						try {
							entry.delete( "Shredder" );
						}
						catch( Exception ex ) {
							application.log( "could not delete workflow: " + id );
						}
					}
					DebugIterator.iterateImpl( counter, entry, debugListener, debugFields );
				}
				// A limit of zero or less means no limit; otherwise the scan stops once counter
				// reaches it. With limit 3, the third orphan is counted, deleted if requested and
				// reported, and then false ends the query.
				return limit <= 0 || counter < limit;
			}
		}
			
		Iterator iterator = new Iterator( limit, steps, debugListener, debugListener.getDebugFields() );
		application.getDatastore( "Workflow" ).query( query, iterator );
	}

	
	/**
	 * Find all CurrentStep entries whose EntryId is not in WorkflowEntry.
	 */
	public static void findStepsWithoutWorkflows( Application application, boolean delete, int limit, DebugListener debugListener ) {
		
		// Reverse check: each CurrentStep whose EntryId is not a known WorkflowEntry id is
		// counted, deleted if requested and reported. The same limit rule applies as in
		// findWorkflowsWithoutSteps.
		Datastore workflowDatastore = application.getDatastore( "Workflow" );
		Set<String> workflowIds = cacheAllWorkflowIds( application );
		Query query = Query.create( false, "CurrentStep" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		SQLDatastore.earlyLoad( query, "EntryId" );
		
		class LoadSteps implements QueryIterator {
			
			private Set<String> workflowIds;
			int counter = 0;
			private DebugListener debugListener;
			private String[] debugFields;
			
			public LoadSteps( Set<String> workflowIds, DebugListener debugListener, String[] debugFields ) {
			
				this.workflowIds = workflowIds;
				this.debugListener = debugListener;
				this.debugFields = debugFields;
			}

			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				String entryId = document.stringValue( "EntryId" );
				if( !workflowIds.contains( entryId ) ) {
					++counter;
					if( delete ) {
						try {
							document.delete( "Shredder" );
						}
						catch( Exception ex ) {
							document.getApplication().log( "could not delete step: " + entryId );
						}
					}
					DebugIterator.iterateImpl( counter, document, debugListener, debugFields );
				}
				// Returning false ends the query early once the limit is reached; any limit of
				// zero or less lets the scan run through every step.
				return limit <= 0 || counter < limit;
			}
		}
		
		LoadSteps loadSteps = new LoadSteps( workflowIds, debugListener, debugListener.getDebugFields() );
		workflowDatastore.query( query, loadSteps );
	}
	

	/**
	 * Returns the ids of WorkflowEntry documents in all clients whose Id is less than the date in
	 * milliseconds, comparing the Id directly with that number. Nothing is deleted here.
	 */
	public static List<String> findWorkflowsOlderThan( Application application, DateTime date ) {
	
		Datastore workflowDatastore = application.getDatastore( "Workflow" );
		List<String> ids = new ArrayList<String>();
		long time = date.getTimeMillis();
		Query query = Query.create( false, "WorkflowEntry" );
		query.setClientAccess( AllClients.ALL_CLIENTS );
		query.add( Query.exp( "Id", "<", new Value( time ) ) );
		
		class WorkflowIdIterator implements QueryIterator {
		
			List<String> ids;
			
			public WorkflowIdIterator( List<String> ids ) {
			
				this.ids = ids;
			}
			
			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
			
				ids.add( document.stringValue( "Id" ) );
				return true;
			}
		}
		
		workflowDatastore.query( query, new WorkflowIdIterator( ids ) );
		return ids;
	}
	
}
