/*
 * Maps a ballot between its stored Document form and the Ballot fields. The document constructor
 * reads each field of the "Ballot" template, turning voter id strings back into users and groups
 * through the UserManager, while fillIn writes the fields back using createIds to flatten voters
 * into id strings. resolveVoters and createIds work as a pair: a group is stored as one entry per
 * member carrying the group id, and is rebuilt by collecting entries with the same group id.
 */
package com.cyteto.v20.workflow.ballot.persistence;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DocumentBasedBallot extends Ballot {
	
    private static Logger logger = Logger.getLogger("bsm.workflow");


	/**
	 * The ballot manager is accepted but not used; construction goes to the two-argument
	 * constructor.
	 */
	public DocumentBasedBallot( BallotManager ballotManager,
			UserManager userManager, Document document )
			throws WorkflowException {
		this( userManager, document );
	}

	public DocumentBasedBallot( UserManager userManager, Document document )
			throws WorkflowException {

		// clientId must be set first, because resolveVoters and the initiator lookup below pass it
		// to the UserManager; a document without a client id falls back to "0".
		clientId = document.getClientId( );
		if( clientId == null ) {
			clientId = "0";
		}
		id = document.stringValue( "Id" );
		workflowId = document.stringValue( "WorkflowId" );
		name = document.stringValue( "Name" );
		description = document.stringValue( "Description" );
		voters = resolveVoters( userManager, document.collectionValue( "Voters" ) );
		logOnVote = document.booleanValue( "LogOnVote" );
		showAgreeOnly = document.booleanValue( "ShowAgreeOnly" );
		
		try {
			// An unknown mode name surfaces as ClassNotFoundException and becomes a
			// WorkflowException carrying the document dump, so one bad record fails the whole
			// load.
			proMode = BallotMode.forName( document.stringValue( "ProMode" ) );
		} catch( ClassNotFoundException ex ) {
			throw new WorkflowException( "Cannot load ballot. Invalid pro mode in document:\n"
					+ document.debug( ) );
		}

		try {
			contraMode = BallotMode.forName( document.stringValue( "ContraMode" ) );
		} catch( ClassNotFoundException ex ) {
			throw new WorkflowException( "Cannot load ballot. Invalid contra mode in document:\n"
					+ document.debug( ) );
		}
		
		initiator = userManager.getUser( clientId, new UserAndGroupId(
					document.intValue( "Initiator" ) ) );
		
		Value date = document.getValue( "InitiationDate" );
		if( !date.isNull( ) ) {
			initiationDate = date.dateTimeValue( ).getTime( );
		} else {
			initiationDate = null;
		}
		minAgree = document.intValue( "MinAgree" );
		minDisagree = document.intValue( "MinDisagree" );

		boolean hasResult = document.booleanValue( "HasResult" );
		
		// Result is read only when HasResult is true; otherwise result is not set here.
		if( hasResult ) {
			result = new Boolean( document.booleanValue( "Result" ) );
		}
		yeah = resolveVoters( userManager, document.collectionValue( "Yeah" ) );
		neah = resolveVoters( userManager, document.collectionValue( "Neah" ) );
		
		// A set PostVoteAction must parse as an integer id; only the id is stored, so the action
		// gets a placeholder name.
		if( !document.getValue( "PostVoteAction" ).isNull( ) ) {
			postVoteAction
					= new SimpleWorkflowAction( Integer.parseInt( document.stringValue( "PostVoteAction" ) ), "(name not available)" );
		}
		
	}

	public DocumentBasedBallot( Ballot ballot ) {
		super( ballot );
	}

	/**
	 * Ids without a group become plain users; ids with a group add their user to one
	 * SimpleWorkflowUserGroup per group id, created on first sight, so entries for users 5 and 7
	 * in group G yield a single group G holding both. A user that cannot be looked up is logged
	 * and skipped, and the rest of the list still loads.
	 */
	private Set<Voter> resolveVoters( UserManager userManager, ValueList userIds ) {
		Map<String,WorkflowUserGroup> groups = new HashMap<String,WorkflowUserGroup>( );
		Set<Voter> result = new HashSet<Voter>( );
		
		for( int i=0; i<userIds.size(); i++ ) {
			UserAndGroupId id = UserAndGroupId.parse( userIds.get(i).stringValue() );
			try {
				WorkflowUser user = userManager.getUser( clientId, id );
				
				if( id.getGroupId() != null ) {
					SimpleWorkflowUserGroup group = (SimpleWorkflowUserGroup) groups.get( id.getGroupId() );
					if( group == null ) {
						group = new SimpleWorkflowUserGroup( id.getGroupId(), null );
						groups.put( id.getGroupId( ), group );
					}
					group.add( user );
					result.add( group );
				} else {
					result.add( user );
				}
				
			} catch (WorkflowException ex ) {
				logger.error( "Cannot load ballot voter with id: " + id );
			}
		}
		
		return result;
	}
	
	public void fillIn( Document document ) {
		
		document.setValue( "Id", id );
		document.setValue( "WorkflowId", workflowId );
		document.setValue( "Name", name );
		document.setValue( "Description", description );
		document.setValue( "Voters", createIds( voters ) );
		
		document.setValue( "ProMode", proMode.toString() );
		document.setValue( "ContraMode", contraMode.toString() );
		
		// A missing initiator, or one without an id, is stored as 0.
		document.setValue( "Initiator",
			initiator == null
				? 0
				: initiator.getId( ) == null
						? 0
						: initiator.getId( ).intValue( ) );
		document.setValue( "InitiationDate", new DateTime( initiationDate ) );
		
		document.setValue( "MinAgree", minAgree );
		document.setValue( "MinDisagree", minDisagree );
		
		document.setValue( "HasResult", hasResult( ) );
		// Result is written only when a result exists; HasResult above tells the loader whether to
		// read it back.
		if( result != null ) {
			document.setValue( "Result", result.booleanValue( ) );
		}
		
		document.setValue( "Yeah", createIds( yeah ) );
		document.setValue( "Neah", createIds( neah ) );
		if( postVoteAction == null ) {
			document.setValue( "PostVoteAction", "" );
		} else {
			document.setValue( "PostVoteAction", postVoteAction.getId( ) );
		}
		
		document.setValue( "LogOnVote", logOnVote );
		document.setValue( "ShowAgreeOnly", showAgreeOnly );	
			
	}
	
	/**
	 * A user becomes one entry with only its id; a group expands into one entry per member, each
	 * formatted with member and group id, the shape resolveVoters regroups. A null set yields an
	 * empty list, and a group with no members writes nothing.
	 */
	private ValueList createIds( Set<Voter> voters ) {
		
		ValueList result = new ValueList( );
		if( voters != null ) {
			Iterator<Voter> i = voters.iterator( );
			while( i.hasNext( ) ) {
				Voter voter = i.next( );
				if( voter instanceof WorkflowUser ) {
					WorkflowUser user = (WorkflowUser) voter;
					if( user != null ) {
						result.add( Value.create( new UserAndGroupId( user.getId() ).format() ) );
					}
				} else {
					WorkflowUserGroup group = (WorkflowUserGroup) voter;
					if( group != null ) {
						Iterator<WorkflowUser> j = group.getUsers().iterator();
						while( j.hasNext() ) {
							WorkflowUser user = j.next();
							result.add( Value.create( new UserAndGroupId( user.getId(), group.getId() ).format() ) );
						}
					}
				}
			}
		}
		return result;
		
	}	

}
