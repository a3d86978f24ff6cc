package com.cyteto.v20.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Starts the shipped "Approval" workflow on a document through WorkflowStarting and lets two
 * voters decide its ballot: the workflow moves on only on the ballot's result.
 */
public class WorkflowJobTest {

	private static UserApplication su;
	private static List<Document> created = new ArrayList<Document>();


	@Test
	public void ballotResultMovesTheWorkflow() throws Exception {
		RunningServer.start();
		su = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		UserApplication first = user( "voter1" ), second = user( "voter2" );
		try {
			Document approved = decide( first, second, true );
			assertEquals( "approved", su.load( new DocumentLink( approved ) ).stringValue( "Description" ) );
			Query votes = Query.create( false, "Event" );
			votes.add( Query.exp( "Document", "=", new Value( new DocumentLink( approved ) ) ) );
			votes.add( Query.exp( "Type", "=", new Value( "agree" ) ) );
			assertEquals( 2, su.perform( votes, "EventLog" ).getDocumentCount() );
			Document denied = decide( first, second, false );
			assertEquals( "denied", su.load( new DocumentLink( denied ) ).stringValue( "Description" ) );
		} finally {
			for( Document document : created )
				document.remove();
		}
	}


	/** Starts the workflow on a new document; the first voter agrees, the second decides. */
	private static Document decide( UserApplication first, UserApplication second, boolean agree ) throws Exception {
		Document document = su.create( "Rights", "User" );
		// an Id of its own: the event log keeps the entries of a deleted document, by link
		document.setValue( "Id", (int)( System.nanoTime() % 1000000000 ) );
		document.setValue( "Login", "approval" + System.nanoTime() );
		document.save( true );
		created.add( document );
		Map<String, Object> args = new HashMap<String, Object>();
		args.put( "genericDocument", new DocumentLink( document ) );
		args.put( "genericStateField", "Description" );
		args.put( "genericAppliedForState", "applied" );
		args.put( "genericAcceptedState", "approved" );
		args.put( "genericDeniedState", "denied" );
		List<Workflow> running = new ArrayList<Workflow>( WorkflowContainer.getInstance().getWorkflowFactory( "Approval" ).getWorkflowInstances() );
		su.getComponentOfType( WorkflowStarting.class ).startWorkflow( su, WF.getWorkflowConfig( su, "Approval" ), args, AfterWorkflowStart.NO_ACTION );
		List<Workflow> started = new ArrayList<Workflow>( WorkflowContainer.getInstance().getWorkflowFactory( "Approval" ).getWorkflowInstances() );
		started.removeAll( running );
		Workflow workflow = started.get( 0 );
		assertEquals( "applied", su.load( new DocumentLink( document ) ).stringValue( "Description" ) );

		BallotManager ballots = BallotManager.getInstance( su );
		Ballot ballot = new Ballot( ballots, workflow.getId(), "Review", "Review",
			new HashSet<Voter>( Arrays.asList( new BsmWorkflowUser( first.getUser() ), new BsmWorkflowUser( second.getUser() ) ) ),
			BallotMode.ALL, BallotMode.ONE, new BsmWorkflowUser( su.getUser() ), workflow.getAction( "2" ), new Date(), true, false );
		ballots.store( ballot );
		ContextData context = new ContextData( su, ballot );
		assertEquals( new DocumentLink( document ), context.getWorkflowClass().getRelatedDocument( context ) );

		// one "yes" of two decides nothing
		BallotManager.getInstance( first ).vote( "yes", true, ballot.getId(), first.getComponentOfType( ActionContext.class ), null, null, null );
		assertEquals( "Approval", step( workflow ) );
		BallotManager.getInstance( second ).vote( "decided", agree, ballot.getId(), second.getComponentOfType( ActionContext.class ), null, null, null );
		assertEquals( agree ? "Approved" : "Rejected", step( workflow ) );

		// the finishing action completes the workflow, which is then deleted
		workflow.performAction( workflow.getAction( "3" ), su.getComponentOfType( ActionContext.class ), new HashMap<String, Object>() );
		assertFalse( WorkflowContainer.getInstance().checkWorkflowStillExisting( workflow.getId() ) );
		return document;
	}


	private static UserApplication user( String login ) throws Exception {
		Document user = su.create( "Rights", "User" );
		user.setValue( "Login", login + System.nanoTime() );
		user.setValue( "Name", user.stringValue( "Login" ) );
		user.setValue( "Active", true );
		user.save( true );
		created.add( user );
		AccessManager.getInstance().reloadData();
		return new UserApplication( AccessManager.getInstance().findUserByLogin( user.stringValue( "Login" ), "0", true ) );
	}


	private static String step( Workflow workflow ) {
		assertEquals( 1, workflow.getCurrentSteps().size() );
		return ( (WorkflowStep)workflow.getCurrentSteps().iterator().next() ).getName();
	}

}
