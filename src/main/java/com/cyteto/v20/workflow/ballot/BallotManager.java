/*
 * Stores, loads, deletes and lists workflow ballots kept as documents in the "Ballots" datastore,
 * acting for one owning workflow user. Loads check a shared ballot cache first and fall back to a
 * datastore lookup by id. Store and delete write the document, update the cache, move a static
 * timestamp and clear a static per-user map of open ballot ids, with a generation counter so a
 * list rebuilt across a clear is not cached. For delegations, each delegator's own BallotManager
 * is fetched through a UserApplication and kept per UserId, so counts and timestamps can include
 * delegators' ballots. The query methods scan ballot documents and filter them in memory.
 */
package com.cyteto.v20.workflow.ballot;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.collections.SoftHashMap;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowHasEndedException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.ballot.persistence.BallotCache;
import com.cyteto.v20.workflow.ballot.persistence.DocumentBasedBallot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Lets the user access ballots.
 */
public class BallotManager implements ApplicationComponent {

  /**
   * Static, so every manager shares it: a store or delete done for any user moves it. It stays
   * zero until the first change in this class.
   */
  private static long timestamp = 0;
  protected WorkflowUser owner;
  /**
   * Filled lazily by getDelegatorManager and never cleared; it is not synchronized.
   */
  private Map<UserId, BallotManager> delegators = new HashMap<UserId, BallotManager>();
  protected DelegationManager delegationManager;
  private static Logger logger = Logger.getLogger("bsm.workflow");
  private Datastore datastore;
  private UserManager userManager;
  private ClientAccess clientAccess;
  private BallotCache ballotCache;

  /**
   * Static cache of open ballot ids per workflow user, guarded by locking the map itself. Store
   * and delete clear it for every user at once.
   */
  private static Map<WorkflowUser, List<String>> openBallots = new SoftHashMap<WorkflowUser, List<String>>();
  /**
   * Raised under the map lock on every clear. getOpenBallots reads it before rebuilding and
   * compares it before caching. For example, a reader sees 4, a store raises it to 5 during the
   * scan, and the reader returns its list without caching it.
   */
  private static long openBallotsGeneration = 0;

  public BallotManager( DatastoreContainer datastores, UserManager userManager, WorkflowUser owner, ClientAccess clientAccess, BallotCache ballotCache,
                        DelegationManager delegationManager ) {
    this.owner = owner;
    this.delegationManager = delegationManager;
    // All ballot documents come from the datastore named "Ballots"; every load, query and delete
    // here runs against it.
    this.datastore = datastores.get( "Ballots" );
    this.userManager = userManager;
    this.clientAccess = clientAccess;
    this.ballotCache = ballotCache;
  }

  /**
   * The dialog's "Comment" value is passed as the previous comment next to the new one, and the
   * owner votes on behalf of the given delegator.
   */
  public void vote( String comment, boolean agree, String ballotId, ActionContext actionContext, WorkflowProperties workflowProperties, Document votingDialogData,
                    WorkflowUser delegator )
    throws WorkflowException, UnregisteredVoterException, WorkflowHasEndedException, VoteInvalidException {
    Ballot ballot = getBallot( ballotId );
    String lastComment = null;
    if ( votingDialogData != null ) {
      lastComment = votingDialogData.stringValue( "Comment" );
    }
    // getBallot returns null when the ballot is gone, and a missing ballot is reported as an ended
    // workflow.
    if ( ballot == null ) {
      throw new WorkflowHasEndedException();
    }
    Vote vote = new SimpleVote( owner, delegator, agree, lastComment, comment, workflowProperties, votingDialogData );
    ballot.vote( vote, actionContext, true );
  }

  /**
   * Joins workflow id and ballot name with an underscore, so "wf42" and "Approval" give
   * "wf42_Approval"; getBallot(workflowId, name) relies on this form.
   */
  public static String createId( String workflowId, String name ) {
    return workflowId + "_" + name;
  }

  protected void dirty() {
    timestamp = System.currentTimeMillis();
  }

  /**
   * With delegations, takes the maximum over the delegators' managers, calling them with false so
   * the recursion stops after one level.
   */
  public long getTimestamp( DateTime today, boolean considerDelegations ) {
    long result = timestamp;
    if ( considerDelegations ) {
      // Only delegations active on the given day count, with today reduced to a PureDate.
      for ( User delegator : delegationManager.getDelegators( (User) owner.getRealUser(), new PureDate( today ) ) ) {
        BallotManager delegatorManager = getDelegatorManager( delegator );
        result = Math.max( result, delegatorManager.getTimestamp( today, false ) );
      }
    }
    return result;
  }

  /**
   * Uses the delegator's own manager, so the list holds ballots that name the delegator as a
   * voter.
   */
  public List<String> getOpenBallots( User delegator ) {
    BallotManager delegatorManager = getDelegatorManager( delegator );
    return delegatorManager.getOpenBallots();
  }

  /**
   * The first call for a delegator builds a UserApplication and takes its BallotManager component;
   * later calls reuse the manager stored under the delegator's UserId.
   */
  private BallotManager getDelegatorManager( User delegator ) {
    UserId delegatorId = new UserId( delegator );
    BallotManager delegatorManager = delegators.get( delegatorId );
    if ( delegatorManager == null ) {
      Application delegatorApplication = new UserApplication( delegator );
      delegatorManager = delegatorApplication.getComponentOfType( BallotManager.class );
      delegators.put( delegatorId, delegatorManager );
    }
    return delegatorManager;
  }

  /**
   * Sums the owner's list and each active delegator's list without removing duplicates, so a
   * ballot that lists both owner and a delegator counts twice.
   */
  public int getAllOpenBallotCount( DateTime day ) {
    int openBallotCount = getOpenBallots().size();
    for ( User delegator : delegationManager.getDelegators( (User) owner.getRealUser(), new PureDate( day ) ) ) {
      openBallotCount += getOpenBallots( delegator ).size();
    }
    return openBallotCount;
  }

  /**
   * Like getAllOpenBallotCount but without the owner's own ballots.
   */
  public int getOpenDelegationBallotCount( DateTime day ) {
    int openBallotCount = 0;
    for ( User delegator : delegationManager.getDelegators( (User) owner.getRealUser(), new PureDate( day ) ) ) {
      openBallotCount += getOpenBallots( delegator ).size();
    }
    return openBallotCount;
  }

  public void store( Ballot ballot ) throws WorkflowException {
    // A new document is built from the global template and filled from the ballot, then its link
    // is used to probe whether a stored copy already exists.
    Document document = Templates.getGlobalTemplate( "Ballots", "Ballot" ).createNew( datastore.getApplication(), datastore );
    document.setApplication( datastore.getApplication() );
    new DocumentBasedBallot( ballot ).fillIn( document );
    boolean insert = false;
    DocumentLink link = document.createDocumentLink();
    // Access control is off so the probe and load are not limited by the current user's rights.
    link.setAccessControl( false );
    try {
      datastore.load( clientAccess.getClientId(), link );
    }
    catch ( DataNotFoundException ex ) {
      // A missing document means this is the first save of the ballot.
      insert = true;
    }
    catch ( AccessException ex ) {
      // Should not occur
    }
    try {
      // An existing document is marked NeedUpdate before saving; a new one keeps the state
      // createNew gave it.
      if ( !insert ) {
        document.setChangeState( ChangeState.NeedUpdate );
      }
      document.save( true );
      // These run only after a successful save. The open-ballot map is cleared for all users
      // because the ballot can change any voter's list. On a save failure none of them run and a
      // WorkflowException is thrown.
      dirty();
      ballotCache.add( ballot );
      synchronized ( openBallots ) {
        openBallots.clear();
        openBallotsGeneration++;
      }
    }
    catch ( BsmException ex ) {
      throw new WorkflowException( "Cannot store ballot", ex );
    }
  }

  public Ballot getBallot( String workflowId, String name ) throws WorkflowException {
    return getBallot( createId( workflowId, name ) );
  }

  public Ballot getBallot( String ballotId ) throws WorkflowException {
    // On a cache miss the ballot is loaded by id, wrapped in a DocumentBasedBallot and added to
    // the cache. Not-found and access errors both give null.
    Ballot ballot = ballotCache.getBallot( ballotId );
    if ( ballot != null ) {
      return ballot;
    }
    DocumentLink link = new DocumentLink( datastore.getName(), "Ballot", Value.create( ballotId ) );
    link.setAccessControl( false );
    try {
      ballot = new DocumentBasedBallot( userManager, datastore.load( clientAccess.getClientId(), link ).getDocument() );
      ballotCache.add( ballot );
      return ballot;
    }
    catch ( DataNotFoundException ex ) {
      return null;
    }
    catch ( AccessException ex ) {
      return null;
    }
  }

  /**
   * The map is locked for get, put and clear, so two threads may both rebuild the same user's
   * list; the last put wins, and a list built while a store or delete cleared the map is not
   * cached. A ballot counts as open for the owner when it has no result and lists the
   * owner among its voters. A copy is returned so callers cannot change the cached list.
   */
  public List<String> getOpenBallots() {
    List<String> openBallotsForUser = null;
    long generation;
    synchronized ( openBallots ) {
      openBallotsForUser = openBallots.get( owner );
      generation = openBallotsGeneration;
    }
    if ( openBallotsForUser == null ) {
      openBallotsForUser = new ArrayList<String>();
      // Candidate ids come from the cache for this manager and datastore. Each is reloaded through
      // getBallot; load errors are logged and that id is skipped.
      for ( String id : ballotCache.getOpenBallots( this, datastore ) ) {
        try {
          Ballot ballot = getBallot( id );
          // A null ballot was deleted between listing and loading.
          if ( ballot != null && !ballot.hasResult() ) {
            if ( ballot.getVoters( owner ).size() > 0 ) {
              openBallotsForUser.add( id );
            }
          }
        }
        catch ( WorkflowException ex ) {
          logger.error( "Error loading ballog: " + id, ex );
        }
      }
      synchronized ( openBallots ) {
        if ( generation == openBallotsGeneration ) {
          openBallots.put( owner, openBallotsForUser );
        }
      }
    }
    return new ArrayList<String>( openBallotsForUser );
  }

  /**
   * Runs a datastore query on WorkflowId with SQL_LoadAll set and skips the cache, building new
   * ballot objects. Documents that fail to convert are logged and left out instead of failing the
   * call.
   */
  public Collection<Ballot> getWorkflowBallots( String id ) {
    List<Ballot> result = new ArrayList<Ballot>();
    Query query = Query.create( false, "Ballot" );
    query.add( Query.exp( "WorkflowId", "=", new Value( id ) ) );
    query.setSpecialProperty( "SQL_LoadAll", Value.TRUE() );
    for ( Document ballotDocument : datastore.query( query ) ) {
      try {
        Ballot ballot = new DocumentBasedBallot( userManager, ballotDocument );
        result.add( ballot );
      }
      catch ( WorkflowException ex ) {
        logger.error( "Cannot load ballot from document: " + ballotDocument.debug(), ex );
      }
    }
    return result;
  }

  public void delete( Ballot ballot ) {
    // Errors are logged, not thrown. A missing document ends the call quietly, leaving the cache,
    // the timestamp and the open-ballot map untouched.
    DocumentLink link = new DocumentLink( datastore.getName(), "Ballot", Value.create( ballot.getId() ) );
    link.setAccessControl( false );
    try {
      Document ballotDocument = datastore.load( clientAccess.getClientId(), link ).getDocument();
      // After deletion the same updates as in store follow: timestamp, cache removal and a cleared
      // open-ballot map.
      ballotDocument.delete( true, true, "Shredder" );
      dirty();
      ballotCache.remove( ballot.getId() );
      synchronized ( openBallots ) {
        openBallots.clear();
        openBallotsGeneration++;
      }
    }
    catch ( DataNotFoundException ex ) {
      // Ballot already deleted
    }
    catch ( AccessException ex ) {
      // Should not occur
    }
    catch ( DatastoreException ex ) {
      logger.error( "Cannot delete ballot '" + ballot.getId() + "'", ex );
    }
    catch ( ApplicationException ex ) {
      logger.error( "Cannot delete ballot '" + ballot.getId() + "'", ex );
    }
  }

  /**
   * Return all open ballots for the given document. The returned ballots have always no
   * result (i.e. no workflow decision reached).
   */
  public Collection<Ballot> getOpenBallotsForDocument( Document document ) {
    // Every ballot document is loaded, because the query has no filter. For each ballot without a
    // result, the workflow class resolves the related document from a ContextData built with the
    // given document's application. The ballot is kept when that link equals the given document's
    // link, so the cost grows with the total number of ballots.
    List<Ballot> ballots = new ArrayList<Ballot>();
    DocumentLink thisDocumentLink = new DocumentLink( document );
    Query query = Query.create( false, "Ballot" );
    query.setSpecialProperty( "SQL_LoadAll", Value.TRUE() );
    CollectionDocument all = datastore.query( query );
    for ( int i = 0; i < all.getDocumentCount(); i++ ) {
      Document ballotDocument = all.getDocument( i );
      try {
        Ballot ballot = new DocumentBasedBallot( userManager, ballotDocument );
        if ( !ballot.hasResult() ) {
          ContextData contextData = new ContextData( document.getApplication(), ballot );
          DocumentLink relatedDocumentLink = contextData.getWorkflowClass().getRelatedDocument( contextData );
          if ( thisDocumentLink.equals( relatedDocumentLink ) ) {
            ballots.add( ballot );
          }
        }
      }
      catch ( WorkflowException ex ) {
        // Conversion, number format and workflow engine errors are logged and only that ballot is
        // skipped.
        logger.error( "Cannot load ballot from document: " + ballotDocument.debug(), ex );
      }
      catch ( NumberFormatException ex ) {
        logger.error( "Cannot load ballot from document: " + ballotDocument.debug(), ex );
      }
      catch ( com.opensymphony.workflow.WorkflowException ex ) {
        logger.error( "Cannot load ballot from document: " + ballotDocument.debug(), ex );
      }
    }
    return ballots;
  }

  /**
   * Gets all ballots without result where the workflow was initiated by the given 
   * user, sorted by initiation date.
   * 
   * @param application   Not used
   * @param user          The initiator
   * @return List of ballots without result
   */
  public Collection<Ballot> getInitiated( Application application, User user ) {
    List<Ballot> ballots = new ArrayList<Ballot>();
    Query query = Query.create( false, "Ballot" );
    query.setSpecialProperty( "SQL_LoadAll", Value.TRUE() );
    // The order comes from the query sort on InitiationDate and survives the in-order scan.
    // Filtering by result and initiator happens in memory, comparing the given user with the
    // initiator's real user.
    query.sort( "InitiationDate", false );
    CollectionDocument all = datastore.query( query );
    for ( int i = 0; i < all.getDocumentCount(); i++ ) {
      Document ballotDocument = all.getDocument( i );
      try {
        Ballot ballot = new DocumentBasedBallot( userManager, ballotDocument );
        if ( !ballot.hasResult() ) {
          WorkflowUser initiator = ballot.getInitiator();
          if ( user.equals( initiator.getRealUser() ) ) {
            ballots.add( ballot );
          }
        }
      }
      catch ( WorkflowException ex ) {
        logger.error( "Cannot load ballot from document: " + ballotDocument.debug(), ex );
      }
      catch ( NumberFormatException ex ) {
        logger.error( "Cannot load ballot from document: " + ballotDocument.debug(), ex );
      }
    }
    return ballots;
  }
  
  /**
   * Performs the same component lookup that getDelegatorManager uses for delegators.
   */
  public static BallotManager getInstance( UserApplication application ) {
    return application.getComponentOfType( BallotManager.class );
  }

}
