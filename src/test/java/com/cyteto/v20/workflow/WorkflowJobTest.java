package com.cyteto.v20.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

/**
 * Starts the shipped "Approval" workflow (config/workflow) and moves it through its steps, the
 * second one by a won ballot.
 */
public class WorkflowJobTest {


	@Test
	public void workflowMovesThroughItsSteps() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		WorkflowConfig config = WF.getWorkflowConfig( application, "Approval" );
		assertNotNull( config );
		ActionContext context = application.getComponentOfType( ActionContext.class );
		Workflow workflow = WorkflowContainer.getInstance().getWorkflowFactory( config.getName() ).createInstance();

		workflow.performAction( new SimpleWorkflowAction( 1, "Init" ), context, new HashMap<String, Object>() );
		assertEquals( "Approval", step( workflow ) );
		assertEquals( "Approve", ( (WorkflowAction)workflow.getAvailableActions().iterator().next() ).getName() );

		// a won ballot performs its post-vote action "Approve"
		BallotManager ballots = BallotManager.getInstance( application );
		WorkflowUser su = new BsmWorkflowUser( application.getUser() );
		Ballot ballot = new Ballot( ballots, workflow.getId(), "Review", "Review", new HashSet<Voter>( Arrays.asList( su ) ),
			BallotMode.ONE, BallotMode.ONE, su, workflow.getAction( "2" ), new Date(), false, false );
		ballots.store( ballot );
		ballots.vote( "fine", true, ballot.getId(), context, null, null, null );
		assertTrue( ballots.getBallot( ballot.getId() ).isWon() );
		assertEquals( "Approved", step( workflow ) );
		ballots.delete( ballot );

		// the finishing action completes the workflow, which is then deleted
		workflow.performAction( workflow.getAction( "3" ), context, new HashMap<String, Object>() );
		assertFalse( WorkflowContainer.getInstance().checkWorkflowStillExisting( workflow.getId() ) );
	}


	private static String step( Workflow workflow ) {
		assertEquals( 1, workflow.getCurrentSteps().size() );
		return ( (WorkflowStep)workflow.getCurrentSteps().iterator().next() ).getName();
	}

}
