/*
 * Drives the approval workflow through its ballot with real users. The test creates two voters in
 * the Reviewers group, starts two instances on fresh user documents, casts one yes and one no
 * vote, then checks the step reached, the state field written back and the event log. The helpers
 * share the static su application and add every document they create to created, which the finally
 * block removes along with the group.
 */
package com.cyteto.v20.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Starts the shipped "Approval" workflow on two documents through WorkflowStarting: its settings
 * create the ballot "Review", whose voters are the shipped WorkflowGroup "Reviewers", i.e. the
 * Rights group of that name; the workflow moves on only on the ballot's result.
 */
public class WorkflowJobTest {

	/**
	 * Superuser application shared by the helpers; set at the start of the test, before any helper
	 * runs.
	 */
	private static UserApplication su;
	/**
	 * Every document made by document() or user(), removed in the finally block.
	 */
	private static List<Document> created = new ArrayList<Document>();


	@Test
	public void ballotResultMovesTheWorkflow() throws Exception {
		RunningServer.start();
		su = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		UserApplication first = user( "voter1" ), second = user( "voter2" );
		AccessManager accessManager = AccessManager.getInstance();
		// The group may already exist, so it is created only when missing; it is deleted at the
		// end in either case.
		if( accessManager.getGroupByName( "0", "Reviewers" ) == null )
			accessManager.createGroup( "0", "Reviewers" );
		accessManager.addUserToGroup( "0", first.getUser().getName(), "Reviewers" );
		accessManager.addUserToGroup( "0", second.getUser().getName(), "Reviewers" );
		try {
			Document approved = document(), denied = document();
			Workflow approval = start( approved ), rejection = start( denied );
			// A ballot id is derived from workflow id and ballot name, so createId with the
			// rejection's id and "Review" names that instance's ballot too.
			Ballot ballot = BallotManager.getInstance( su ).getBallot( approval.getId(), "Review" );
			assertEquals( "Review", ballot.getDescription() );
			// The second voter sees both instances' ballots as open, which shows group membership
			// makes each member a voter.
			assertTrue( BallotManager.getInstance( second ).getOpenBallots().containsAll( Arrays.asList(
				ballot.getId(), BallotManager.createId( rejection.getId(), "Review" ) ) ) );
			// The ballot's context leads back to the workflow's related document, the one passed
			// as genericDocument.
			ContextData context = new ContextData( su, ballot );
			assertEquals( new DocumentLink( approved ), context.getWorkflowClass().getRelatedDocument( context ) );

			// the group votes through either member: yes approves one document, no rejects the other
			BallotManager.getInstance( first ).vote( "fine", true, ballot.getId(), first.getComponentOfType( ActionContext.class ), null, null, null );
			// One member's yes vote is enough to move the workflow to Approved.
			assertEquals( "Approved", step( approval ) );
			BallotManager.getInstance( second ).vote( "no", false, BallotManager.createId( rejection.getId(), "Review" ),
				second.getComponentOfType( ActionContext.class ), null, null, null );
			assertEquals( "Rejected", step( rejection ) );
			// Description takes the accepted and denied values given at start.
			assertEquals( "approved", su.load( new DocumentLink( approved ) ).stringValue( "Description" ) );
			assertEquals( "denied", su.load( new DocumentLink( denied ) ).stringValue( "Description" ) );
			// Exactly one agree event is logged against the approved document.
			Query votes = Query.create( false, "Event" );
			votes.add( Query.exp( "Document", "=", new Value( new DocumentLink( approved ) ) ) );
			votes.add( Query.exp( "Type", "=", new Value( "agree" ) ) );
			assertEquals( 1, su.perform( votes, "EventLog" ).getDocumentCount() );

			// the finishing action completes the workflow, which is then deleted
			approval.performAction( approval.getAction( "3" ), su.getComponentOfType( ActionContext.class ), new HashMap<String, Object>() );
			assertFalse( WorkflowContainer.getInstance().checkWorkflowStillExisting( approval.getId() ) );
			rejection.performAction( rejection.getAction( "3" ), su.getComponentOfType( ActionContext.class ), new HashMap<String, Object>() );
		} finally {
			accessManager.deleteGroup( "0", "Reviewers" );
			for( Document document : created )
				document.remove();
		}
	}


	/** A new document, with an Id of its own: the event log keeps the entries of a deleted document, by link. */
	private static Document document() throws Exception {
		Document document = su.create( "Rights", "User" );
		// nanoTime modulo one billion fits an int and rarely repeats, so old log entries kept for
		// a deleted document with an equal Id are unlikely to add to the agree count.
		document.setValue( "Id", (int)( System.nanoTime() % 1000000000 ) );
		document.setValue( "Login", "approval" + System.nanoTime() );
		document.save( true );
		created.add( document );
		return document;
	}


	/** Starts the workflow on the document. */
	private static Workflow start( Document document ) throws Exception {
		// The generic arguments name the document, its state field and the three state values the
		// workflow writes.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put( "genericDocument", new DocumentLink( document ) );
		args.put( "genericStateField", "Description" );
		args.put( "genericAppliedForState", "applied" );
		args.put( "genericAcceptedState", "approved" );
		args.put( "genericDeniedState", "denied" );
		// The instances are listed before and after starting, and the difference is the one just
		// started.
		List<Workflow> running = new ArrayList<Workflow>( WorkflowContainer.getInstance().getWorkflowFactory( "Approval" ).getWorkflowInstances() );
		su.getComponentOfType( WorkflowStarting.class ).startWorkflow( su, WF.getWorkflowConfig( su, "Approval" ), args, AfterWorkflowStart.NO_ACTION );
		List<Workflow> started = new ArrayList<Workflow>( WorkflowContainer.getInstance().getWorkflowFactory( "Approval" ).getWorkflowInstances() );
		started.removeAll( running );
		// Starting must already have set the state field to applied.
		assertEquals( "applied", su.load( new DocumentLink( document ) ).stringValue( "Description" ) );
		return started.get( 0 );
	}


	private static UserApplication user( String login ) throws Exception {
		Document user = su.create( "Rights", "User" );
		// The nanoTime suffix keeps logins unique across runs; Name copies the login.
		user.setValue( "Login", login + System.nanoTime() );
		user.setValue( "Name", user.stringValue( "Login" ) );
		user.setValue( "Active", true );
		user.save( true );
		created.add( user );
		// Access data is reloaded so the new user can be found by login.
		AccessManager.getInstance().reloadData();
		return new UserApplication( AccessManager.getInstance().findUserByLogin( user.stringValue( "Login" ), "0", true ) );
	}


	private static String step( Workflow workflow ) {
		// Exactly one current step is expected, and its name is returned.
		assertEquals( 1, workflow.getCurrentSteps().size() );
		return ( (WorkflowStep)workflow.getCurrentSteps().iterator().next() ).getName();
	}

}
