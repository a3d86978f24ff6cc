/*
 * Drives the workflow screens over HTTP through an embedded Jetty server whose only servlet logs a
 * browser session into the application, optionally opens a screen or a document, and leaves the
 * page to GuiJobsTest.work. The tests find buttons in the returned HTML with regular expressions
 * and replay them as image-button presses that carry the page's taid. Results are checked on the
 * pages and also directly, through WorkflowContainer, BallotManager and documents reloaded by su.
 * The server, su and the voter are created once for the class. The static session and the instance
 * field admin carry state from one helper call to the next.
 */
package com.cyteto.v20.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.ClientSession;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.GuiJobsTest;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.stateflow.StateFlow;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.workflow.admin.AdminView;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gui-4 workflow screens behind the licence check: su logs in, opens the ballot manager and
 * the workflow administration, starts the Approval workflow there and takes its steps; a member
 * of the Rights group "Reviewers" logs in and votes on the instance's ballot in his ballots.
 */
public class WorkflowScreensTest {

	/**
	 * Started on port 0, so get reads the port that was actually bound from the first connector.
	 */
	private static org.eclipse.jetty.server.Server jetty;
	/**
	 * The servlet finds the logged-in application through the servlet session, so replacing this
	 * client before a login query is how a test switches user; one test keeps the old client aside
	 * to return to su.
	 */
	private static ClientSession session = new ClientSession();
	/**
	 * su's application on the server side, used to create, load and remove documents directly
	 * rather than through the screens.
	 */
	private static UserApplication su;
	/**
	 * A Rights User made in setup and added to Reviewers; a nanoTime suffix on its Login keeps it
	 * from clashing with users left by earlier runs.
	 */
	private static Document voter;
	/**
	 * The last administration page. It is set by startInAdministration and by the clicks, and the
	 * next press or click parses it.
	 */
	private String admin;

	/** Logs in with the request's login parameters, opens the screen "open" names, then lets the application answer. */
	public static class ScreenServlet extends HttpServlet {
		@Override
		protected void service( HttpServletRequest req, HttpServletResponse res ) throws IOException {
			try {
				// Only the first request of a servlet session logs in, using the login parameters
				// that createRequestInformation reads from the request; later requests reuse the
				// application bound to that session.
				WebBasedApplication application = WebBasedApplication.getInstance( req.getSession(), null );
				if( application == null )
					application = WebBasedApplication.login(
						WebBasedApplication.createRequestInformation( null, req, res, null ), false, null, new Value( false ) );
				// The returned view is not kept; the call is made to bring the screen up before
				// the page is rendered.
				if( "ballots".equals( req.getParameter( "open" ) ) )
					application.getComponentOfType( BallotManagerView.class );
				if( "admin".equals( req.getParameter( "open" ) ) )
					application.getComponentOfType( AdminView.class );
				// The parameter holds a DocumentLink string, which callers URL-encode.
				if( req.getParameter( "document" ) != null )
					application.show( application.getDocument( new DocumentLink( req.getParameter( "document" ) ) ) );
				// Whatever was opened above, the response is written here.
				GuiJobsTest.work( (ServletApplication)application, req, res );
			} catch( Exception ex ) {
				// service may throw only IOException here, so application exceptions are wrapped
				// and reach the client as a failed request.
				throw new IOException( ex );
			}
		}
	}

	private static String get( String query ) throws IOException {
		// The query is appended as given, so callers must encode the names they put into it.
		int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
		return session.get( "http://localhost:" + port + "/projectile/start?" + query );
	}

	/** Presses the button whose name is the first group of the pattern. */
	private static String press( String page, String pattern ) throws IOException {
		// The pattern opens group 1 right after name=" and the caller's pattern must close it. For
		// example, "[^\"]*Button=Start)\"" makes group 1 the whole button name, which ends in
		// Button=Start. (?i) makes the whole match case-insensitive.
		Matcher name = Pattern.compile( "(?i)name=\"(" + pattern ).matcher( page );
		Matcher taid = Pattern.compile( "name=\"taid\" value=\"([0-9]+)\"" ).matcher( page );
		// The page is the assertion message, so a failure shows the HTML that was searched.
		assertTrue( page, name.find() && taid.find() );
		String parameter = URLEncoder.encode( name.group( 1 ), "UTF-8" );
		// The press is sent as an image button would submit it: name.x, name.y and the bare name,
		// together with the page's first taid. A name such as "a Button=Start" is encoded to
		// "a+Button%3DStart".
		return get( "taid=" + taid.group( 1 ) + "&" + parameter + ".x=1&" + parameter + ".y=1&" + parameter + "=1" );
	}

	/** Presses the button of a table's line whose label ends in the given text. */
	private static String click( String page, String table, String label ) throws IOException {
		// The button's name must end in "__" + table + "_", and the text of the next cell must end
		// in label. Because label is a regex, callers pass "[^<]*" to allow a suffix. For example,
		// table "WorkflowTable" and label "Approval" match the row whose second cell ends in
		// Approval.
		return press( page, "[^\"]*__" + table + "_)\"[^>]*></TD>\\s*<TD[^>]*>[^<]*" + label + "<" );
	}

	private static List<Workflow> instances() {
		// A copy is returned so that a later snapshot minus an earlier one, taken with removeAll,
		// leaves only the instances started in between.
		return new ArrayList<Workflow>( WorkflowContainer.getInstance().getWorkflowFactory( "Approval" ).getWorkflowInstances() );
	}

	private static String step( String id ) {
		Workflow workflow = WorkflowContainer.getInstance().recreateWorkflow( id, "Approval" );
		// Takes the first current step; iterator().next() throws NoSuchElementException if the
		// instance has no current step.
		return ( (WorkflowStep)workflow.getCurrentSteps().iterator().next() ).getName();
	}

	@BeforeClass
	public static void startScreensAndVoter() throws Exception {
		RunningServer.start();
		// su of client "0" is looked up through AccessManager, not logged in over HTTP.
		su = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		voter = su.create( "Rights", "User" );
		voter.setValue( "Login", "reviewer" + System.nanoTime() );
		voter.setValue( "Name", voter.stringValue( "Login" ) );
		voter.setValue( "Password", "pw" );
		voter.setValue( "Active", true );
		voter.save( true );
		AccessManager accessManager = AccessManager.getInstance();
		// The group is created only if it is missing, yet teardown deletes it in every case.
		if( accessManager.getGroupByName( "0", "Reviewers" ) == null )
			accessManager.createGroup( "0", "Reviewers" );
		// The user is added by Name, which was set equal to its Login.
		accessManager.addUserToGroup( "0", voter.stringValue( "Name" ), "Reviewers" );
		jetty = new org.eclipse.jetty.server.Server( 0 );
		// SESSIONS is needed because the servlet calls req.getSession() to find the logged-in
		// application.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		// This path matches the URL that get builds: /projectile/start.
		context.addServlet( ScreenServlet.class, "/start" );
		jetty.setHandler( context );
		jetty.start();
	}

	@AfterClass
	public static void stopScreensAndVoter() throws Exception {
		jetty.stop();
		// The group is deleted before the voter is removed.
		AccessManager.getInstance().deleteGroup( "0", "Reviewers" );
		voter.remove();
	}

	/** su logs in, opens the administration, selects Approval and starts an instance, whose id it returns. */
	private String startInAdministration() throws IOException {
		// A fresh client makes the login query below start a new servlet session for su.
		session = new ClientSession();
		get( "login=su&password=su&clientId=0&gui=4" );
		admin = click( get( "open=admin" ), "WorkflowTable", "Approval" );
		// Snapshots taken just before and after Start; their difference is the new instance.
		// get(0) throws if none was started, and if other instances started meanwhile the first
		// one left is taken.
		List<Workflow> running = instances();
		admin = press( admin, "[^\"]*Button=Start)\"" );
		List<Workflow> started = instances();
		started.removeAll( running );
		return started.get( 0 ).getId();
	}

	@Test
	public void ballotManagerAndAdministrationOpenAndAct() throws Exception {
		String id = startInAdministration();
		String ballots = get( "open=ballots" );
		assertTrue( ballots, ballots.contains( "OpenBallots" ) && ballots.contains( "Button=Reload" ) );

		// the shipped settings made the ballot; Approve before the vote leaves the instance in Approval
		admin = click( get( "open=admin" ), "InstanceTable", id + ", Approval in one step[^<]*" );
		admin = click( admin, "ActionTable", "Approve" );
		assertTrue( admin, admin.contains( id ) && !admin.contains( "Exception" ) );
		// Approve does not move the instance while the Review ballot is still open.
		assertEquals( "Approval", step( id ) );

		// the reviewer finds the ballot in his ballots, opens it and agrees
		ClientSession suSession = session;
		session = new ClientSession();
		get( "login=" + voter.stringValue( "Login" ) + "&password=pw&clientId=0&gui=4" );
		ballots = get( "open=ballots" );
		// Group 1 is the query of the ballot's link, whose text is the instance id followed by
		// _Review. It is passed to get unchanged.
		Matcher link = Pattern.compile( "start\\?([^\"]*)\">" + id + "_Review<" ).matcher( ballots );
		assertTrue( ballots, link.find() );
		String voting = get( link.group( 1 ) );
		assertTrue( voting, voting.contains( "Please vote" ) );
		ballots = press( voting, "[^\"]*Button=Agree)\"" );
		// After Agree the ballot is gone from the reviewer's list, and the instance has moved to
		// Approved.
		assertFalse( ballots, ballots.contains( id ) );
		assertEquals( "Approved", step( id ) );

		// su finishes the approved instance in the administration
		session = suSession;
		// The whole id plus any suffix selects the row; the step is no longer part of the label.
		admin = click( get( "open=admin" ), "InstanceTable", id + "[^<]*" );
		admin = click( admin, "ActionTable", "Finish" );
		assertFalse( admin, admin.contains( id ) );
	}

	/**
	 * A state flow on the users' Description whose state change starts Approval, saved as documents: the state
	 * button of two users starts it on each, and the reviewer's vote approves the one and denies the other.
	 * A second target state added to the saved change shows in their state dialogs after the server reload.
	 */
	@Test
	public void aStateChangeOfAStateFlowStartsApprovalOnTwoDocuments() throws Exception {
		Document change = su.create( "WorkflowConfig", "StateChange" ), flow = su.create( "WorkflowConfig", "StateFlow" );
		change.setValue( "Id", "approve" + System.nanoTime() );
		change.setValue( "TargetStates", Arrays.asList( new Value( "approved" ) ) );
		change.setValue( "Workflow", new DocumentLink( "^.|WorkflowConfig|WorkflowConfig|1|Approval" ) );
		// applied is the state while approval is pending, and denied is the state on a no vote;
		// the vote loop below checks both.
		change.setValue( "AppliedForState", "applied" );
		change.setValue( "DeniedState", "denied" );
		assertTrue( change.save( true ) );
		flow.setValue( "Id", "users" + System.nanoTime() );
		flow.setValue( "Datastore", "Rights" );
		flow.setValue( "DocumentType", "User" );
		flow.setValue( "StateField", "Description" );
		flow.setValue( "StateChanges", Arrays.asList( new Value( new DocumentLink( change ) ) ) );
		assertTrue( flow.save( true ) );
		// The reviewer votes through BallotManager directly rather than over HTTP.
		UserApplication reviewer = new UserApplication( AccessManager.getInstance().findUserByLogin( voter.stringValue( "Login" ), "0", true ) );
		List<Document> users = new ArrayList<Document>();
		try {
			session = new ClientSession();
			get( "login=su&password=su&clientId=0&gui=4" );
			// a second target state added to the saved change applies after Administration -> Reload server
			String page = get( "document=" + URLEncoder.encode( new DocumentLink( voter ).toString(), "UTF-8" ) );
			// The change is altered after the flow was saved; only the Reload server entry makes
			// the dialogs show checked.
			change.setValue( "TargetStates", Arrays.asList( new Value( "approved" ), new Value( "checked" ) ) );
			assertTrue( change.save( true ) );
			// menuEntry finds the entry's button name in the page, and ".x=1" presses it as an
			// image button.
			String area = get( URLEncoder.encode( GuiJobsTest.menuEntry( page, "Plus", "Administration" ), "UTF-8" ) + ".x=1" );
			get( URLEncoder.encode( GuiJobsTest.menuEntry( area, "Click", "Reload server" ), "UTF-8" ) + ".x=1" );
			// User 0 gets a yes vote and must end approved; user 1 gets a no vote and must end
			// denied.
			for( int i = 0; i < 2; i++ ) {
				Document user = su.create( "Rights", "User" );
				user.setValue( "Login", "state" + System.nanoTime() );
				assertTrue( user.save( true ) );
				users.add( user );
				// Pressing ShowAllStateChanges opens the dialog that lists each target state with
				// its button.
				String dialog = press( get( "document=" + URLEncoder.encode( new DocumentLink( user ).toString(), "UTF-8" ) ), "[^\"]*ShowAllStateChanges)\"" );
				// checked appears only if the reload picked up the second target state.
				assertTrue( dialog, dialog.contains( ">&nbsp;checked<" ) );
				List<Workflow> running = instances();
				// Presses the button that comes just before the label approved, which starts
				// Approval instead of setting the state.
				press( dialog, "[^\"]*Button=[^\"]*)\"[^>]*>&nbsp;approved<" );
				List<Workflow> started = instances();
				started.removeAll( running );
				String id = started.get( 0 ).getId();
				assertEquals( "Review", BallotManager.getInstance( su ).getBallot( id, "Review" ).getDescription() );
				// While the ballot is open, the field holds the applied state.
				assertEquals( "applied", su.load( new DocumentLink( user ) ).stringValue( "Description" ) );
				BallotManager.getInstance( reviewer ).vote( "", i == 0, BallotManager.createId( id, "Review" ), reviewer.getComponentOfType( ActionContext.class ), null, null, null );
				assertEquals( i == 0 ? "approved" : "denied", su.load( new DocumentLink( user ) ).stringValue( "Description" ) );
			}
		} finally {
			flow.remove();
			change.remove();
			for( Document user : users )
				user.remove();
		}
	}

	/** Two state flows of the users, on Description and on Email: each lists its own change alone, whose button sets its own field. */
	@Test
	public void eachOfTwoStateFlowsSetsItsOwnField() throws Exception {
		List<Document> created = new ArrayList<Document>();
		try {
			for( String field : Arrays.asList( "Description", "Email" ) ) {
				Document change = su.create( "WorkflowConfig", "StateChange" ), flow = su.create( "WorkflowConfig", "StateFlow" );
				change.setValue( "Id", field + System.nanoTime() );
				change.setValue( "TargetStates", Arrays.asList( new Value( "set" + field ) ) );
				assertTrue( change.save( true ) );
				flow.setValue( "Id", "users" + System.nanoTime() );
				flow.setValue( "Datastore", "Rights" );
				flow.setValue( "DocumentType", "User" );
				flow.setValue( "StateField", field );
				flow.setValue( "StateChanges", Arrays.asList( new Value( new DocumentLink( change ) ) ) );
				assertTrue( flow.save( true ) );
				created.addAll( Arrays.asList( flow, change ) );
			}
			// The flows are reloaded directly so that both are known without a server reload.
			StateFlowManager.getInstance().reload();
			Document user = su.create( "Rights", "User" );
			user.setValue( "Login", "flows" + System.nanoTime() );
			assertTrue( user.save( true ) );
			created.add( user );
			session = new ClientSession();
			get( "login=su&password=su&clientId=0&gui=4" );
			String dialog = press( get( "document=" + URLEncoder.encode( new DocumentLink( user ).toString(), "UTF-8" ) ), "[^\"]*ShowAllStateChanges)\"" );
			// split with limit -1 keeps trailing parts, so the part count minus one is the number
			// of occurrences. For example, "a>&nbsp;setEmail<b" gives 2 parts, which is one
			// button.
			assertEquals( dialog, 1, dialog.split( ">&nbsp;setEmail<", -1 ).length - 1 );
			press( dialog, "[^\"]*Button=[^\"]*)\"[^>]*>&nbsp;setEmail<" );
			assertEquals( "setEmail", su.load( new DocumentLink( user ) ).stringValue( "Email" ) );
			// Only the Email flow's field changed; Description was never set.
			assertNull( su.load( new DocumentLink( user ) ).stringValue( "Description" ) );
		} finally {
			for( Document document : created )
				document.remove();
			// A second reload after the removals keeps the deleted flows out of later tests.
			StateFlowManager.getInstance().reload();
		}
	}

	/** Approval started without a denied state: the reviewer's no leaves the document's state as it was. */
	@Test
	public void aDenialWithoutDeniedStateLeavesTheState() throws Exception {
		Document user = su.create( "Rights", "User" );
		user.setValue( "Login", "nodenial" + System.nanoTime() );
		assertTrue( user.save( true ) );
		try {
			Map<String, Object> args = new HashMap<String, Object>();
			// The generic* arguments name the document, its field and the applied and accepted
			// states; no denied state is given.
			args.put( "genericDocument", new DocumentLink( user ) );
			args.put( "genericStateField", "Description" );
			args.put( "genericAppliedForState", "applied" );
			args.put( "genericAcceptedState", "approved" );
			List<Workflow> running = instances();
			// Started directly with NO_ACTION, not through the screens.
			su.getComponentOfType( WorkflowStarting.class ).startWorkflow( su, WF.getWorkflowConfig( su, "Approval" ), args, AfterWorkflowStart.NO_ACTION );
			List<Workflow> started = instances();
			started.removeAll( running );
			UserApplication reviewer = new UserApplication( AccessManager.getInstance().findUserByLogin( voter.stringValue( "Login" ), "0", true ) );
			BallotManager.getInstance( reviewer ).vote( "", false, BallotManager.createId( started.get( 0 ).getId(), "Review" ), reviewer.getComponentOfType( ActionContext.class ), null, null, null );
			assertEquals( "Rejected", step( started.get( 0 ).getId() ) );
			// The no vote ended the workflow in Rejected but left the field at applied.
			assertEquals( "applied", su.load( new DocumentLink( user ) ).stringValue( "Description" ) );
		} finally {
			user.remove();
		}
	}

	/** A state change whose workflow is not there is left out of its state flow, so no button sets its state unapproved. */
	@Test
	public void aStateChangeWithAMissingWorkflowIsLeftOut() throws Exception {
		Document change = su.create( "WorkflowConfig", "StateChange" ), flow = su.create( "WorkflowConfig", "StateFlow" );
		change.setValue( "Id", "missing" + System.nanoTime() );
		change.setValue( "TargetStates", Arrays.asList( new Value( "approved" ) ) );
		// The link names a config that does not exist, made unique by nanoTime.
		change.setValue( "Workflow", new DocumentLink( "^.|WorkflowConfig|WorkflowConfig|1|Missing" + System.nanoTime() ) );
		assertTrue( change.save( true ) );
		flow.setValue( "Id", "users" + System.nanoTime() );
		flow.setValue( "Datastore", "Rights" );
		flow.setValue( "DocumentType", "User" );
		flow.setValue( "StateField", "Description" );
		flow.setValue( "StateChanges", Arrays.asList( new Value( new DocumentLink( change ) ) ) );
		assertTrue( flow.save( true ) );
		try {
			// The flow is built straight from its document, so no reload is needed.
			assertTrue( StateFlow.create( flow ).getStateChanges().isEmpty() );
		} finally {
			flow.remove();
			change.remove();
		}
	}

	@Test
	public void stopEndsTheSelectedInstance() throws Exception {
		String id = startInAdministration();
		// Uses the admin page left by startInAdministration to select the new instance's row
		// before Stop.
		admin = click( admin, "InstanceTable", id + "[^<]*" );
		admin = press( admin, "[^\"]*Button=Stop)\"" );
		assertFalse( admin, admin.contains( id ) );
		assertFalse( WorkflowContainer.getInstance().checkWorkflowStillExisting( id ) );
		// Stopping also removed the instance's Review ballot.
		assertNull( BallotManager.getInstance( su ).getBallot( id, "Review" ) );
	}

}
