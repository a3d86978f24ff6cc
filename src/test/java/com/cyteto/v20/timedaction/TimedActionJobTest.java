/*
 * Runs timed actions end to end against a started server: a test stores a TimedAction document as
 * su and waits until the server performs it. The inner plugin writes its runs into fields that the
 * test thread then reads, so the counter is atomic and a fresh name per test picks out only that
 * test's action. Waiting is done by polling with one-second sleeps under a cap, and the finally
 * blocks clean up the registrations, documents and settings the tests made.
 */
package com.cyteto.v20.timedaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.MailJobTest;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.multiclient.Clients;
import com.cyteto.v20.timedaction.impl.TimedActionData;
import com.cyteto.v20.userpref.PersonalSettings;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.watch.WatchUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A timed action that su stores in Default.TimedAction, due now, is performed once, as su, by the
 * server's time server thread (StartTimeServer, TimedActionPeriod of one minute) through the
 * program's plugin holder, which finds the plugin component the test registers; its next
 * occurrence then lies ahead, so a further check does not perform it again.
 */
public class TimedActionJobTest {

	/**
	 * Stored in the action's Option field; doesHandle compares against it, so the plugin claims
	 * only actions carrying this name.
	 */
	private static final String PLUGIN = "JobTestPlugin";

	/**
	 * Incremented from the server's side and polled by the test thread, hence atomic.
	 */
	private final AtomicInteger runs = new AtomicInteger();
	/**
	 * Unique action name of the running test; performAction ignores any other TimedAction using
	 * the same plugin.
	 */
	private String name;
	/**
	 * Login of the application the action ran with, checked against su.
	 */
	private String user;

	/**
	 * Non-static, so the instance handed to the container writes into this test's fields.
	 */
	public class JobTestPlugin implements TimedActionPlugin {
		public boolean doesHandle( PlannedAction action ) { return PLUGIN.equals( action.getPluginName() ); }
		public boolean getSplitByUser() { return false; }
		public MailRecipient[] getRecipients( Application app, PlannedAction action, Document source, boolean i, boolean e ) { return new MailRecipient[0]; }
		/**
		 * Only this overload records a run; the single-recipient overload below does nothing.
		 */
		public void performAction( Application app, PlannedAction action, Document source, MailRecipient[] to, CollectedMails mails ) {
			if( action.getName().equals( name ) ) {
				user = app.getUser().getLogin();
				runs.incrementAndGet();
			}
		}
		public void performAction( Application app, PlannedAction action, Document source, MailRecipient to, CollectedMails mails ) {}
		public Collection<Document> getSources( Application app, PlannedAction action ) { return null; }
		public String getPluginName() { return PLUGIN; }
	}

	@Test
	public void dueActionIsPerformedOnceByTheTimeServer() throws Exception {
		Server server = RunningServer.start();
		// Registered before the action is saved, so it is present once the action falls due.
		server.getContainer().registerComponentInstance( new JobTestPlugin() );
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		TimedActionManager manager = server.getComponentOfType( TimedActionManager.class );
		// The nanoTime suffix gives a name no other stored action is likely to share.
		name = "JobTest" + System.nanoTime();
		Document action = app.create( "Default", "TimedAction" );
		action.setValue( "TimedAction", name );
		action.setValue( "Option", PLUGIN );
		action.setValue( "Period", "Daily" );
		// A FirstOccurrence one minute back makes the action due at once; Daily then yields a next
		// occurrence after now.
		action.setValue( "FirstOccurrence", new Value( new DateTime( System.currentTimeMillis() - 60000 ) ) );
		action.setValue( "Active", new Value( true ) );
		assertTrue( action.save( true ) );
		// The server writes NextOccurrence into the stored document, so the test reloads it
		// through this link rather than reading this object.
		DocumentLink link = new DocumentLink( action );
		try {
			// the time server sets NextOccurrence only after the plugin has run
			for( int i = 0; i < 150 && ( runs.get() == 0 || app.load( link ).dateTimeValue( "NextOccurrence" ) == null ); i++ )
				Thread.sleep( 1000 );
			// Exactly one run, after at most 150 one-second waits, which span more than two
			// periods of the time server.
			assertEquals( 1, runs.get() );
			assertEquals( "su", user );
			Document saved = app.load( link );
			// A NextOccurrence after now is what keeps the action from being due again.
			assertTrue( saved.dateTimeValue( "NextOccurrence" ).getTime().after( new Date() ) );
			// An explicit check straight away must find nothing due; a second run would mean
			// NextOccurrence was ignored.
			manager.checkForWork();
			assertEquals( 1, runs.get() );
		} finally {
			// Removed even when an assertion fails, so the plugin does not stay in the container
			// for later tests.
			server.getContainer().unregisterComponent( JobTestPlugin.class );
			app.load( link ).remove();
			app.logout();
		}
	}


	/**
	 * An active timed action that su stores for an event is performed, as su, when that event
	 * fires.
	 */
	@Test
	public void eventActionIsPerformedWhenItsEventFires() throws Exception {
		Server server = RunningServer.start();
		server.getContainer().registerComponentInstance( new JobTestPlugin() );
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		TimedActionManager manager = server.getComponentOfType( TimedActionManager.class );
		name = "JobTest" + System.nanoTime();
		// A unique event name, so firing it reaches only this test's action.
		String event = "JobTestEvent" + System.nanoTime();
		Document action = app.create( "Default", "TimedAction" );
		action.setValue( "TimedAction", name );
		action.setValue( "Option", PLUGIN );
		// Tied to an event instead of a Period and FirstOccurrence.
		action.setValue( "Event", event );
		action.setValue( "Active", new Value( true ) );
		assertTrue( action.save( true ) );
		try {
			// Reloads the stored actions so the newly saved one is among those the event is
			// matched against.
			server.getComponentOfType( TimedActionData.class ).loadActions();
			manager.performEvent( null, () -> event );
			// Each pass calls checkForWork directly instead of waiting for the time server,
			// allowing up to 30 seconds for the action to be performed.
			for( int i = 0; i < 30 && runs.get() == 0; i++ ) {
				manager.checkForWork();
				Thread.sleep( 1000 );
			}
			assertEquals( 1, runs.get() );
			assertEquals( "su", user );
		} finally {
			server.getContainer().unregisterComponent( JobTestPlugin.class );
			app.load( new DocumentLink( action ) ).remove();
			app.logout();
		}
	}


	/**
	 * su's watch (the total of a report column, here the sum of the user ids, against its coloured
	 * ranges) is checked by the WatchChecker action, due now, through the plugin the server
	 * registers; su gets a mail with the watch's title, value and range.
	 */
	@Test
	public void watchCheckerMailsSuTheResultOfHisWatch() throws Exception {
		// Port 0 picks a free port on the loopback interface; MailJobTest.listen collects what
		// arrives there into the buffer read below.
		try( ServerSocket listener = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() ) ) {
			// Set before RunningServer.start so the server's mail settings point at the listening
			// socket.
			System.setProperty( "MailServer", "localhost" );
			System.setProperty( "MailServerPort", "" + listener.getLocalPort() );
			System.setProperty( "EMail", "server@localhost" );
			StringBuffer received = MailJobTest.listen( listener );

			Server server = RunningServer.start();
			server.getComponentOfType( Clients.class ).reload();
			AccessManager accessManager = server.getAccessManager();
			// su's address is replaced by one the RCPT TO line can be checked against, and
			// restored in the finally block.
			User su = accessManager.getUserById( "0", User.SUPERUSER );
			String email = su.getEmail();
			su.setEmail( "su@localhost" );
			accessManager.update( su );
			UserApplication app = new UserApplication( su );
			String title = "Watch" + System.nanoTime();
			// Sums the Id column of every user in the Rights datastore; the suffix _0 ties each
			// setting to the report's first column.
			Document report = app.create( "Reports", "Report" );
			report.setValue( "Name", title );
			report.setValue( "Title", title );
			report.setValue( "DocumentType", "User" );
			report.setValue( "Datastore", "Rights" );
			report.addValue( "FieldName_0", new Value( "Id" ), false );
			report.addValue( "Visible_0", new Value( true ), false );
			report.addValue( "Aggregate_0", new Value( "AGG_SUM" ), false );
			report.addValue( "NumberFormat_0", new Value( "0" ), false );
			report.addValue( "ValueBasedFormat_0", new Value( "<;0;0; ;-65536#>=;0;0; ;-16711936" ), false );
			assertTrue( report.save( true ) );
			// The current Watch1 link is kept for restoring later, and the report becomes su's
			// first watch.
			Document settings = PersonalSettings.load( app, true );
			DocumentLink watch = settings.documentLinkValue( "Watch1" );
			settings.setValue( "Watch1", new DocumentLink( report ) );
			settings.save( true );
			Document action = WatchUtils.ensureTimedActionExists( app );
			// Moved a minute back so the check below finds the watch action due.
			action.setValue( "NextOccurrence", new Value( new DateTime( System.currentTimeMillis() - 60000 ) ) );
			action.save( true );
			// The expected total is summed the way the report sums it: users with ids 0 and 5, for
			// instance, give 5.
			int total = 0;
			for( Document user : app.perform( Query.create( false, "User" ), "Rights" ) )
				total += user.intValue( "Id" );
			try {
				// Called directly so the test need not wait for the time server; the mail may
				// still arrive later, hence the polling.
				server.getComponentOfType( TimedActionManager.class ).checkForWork();
				for( int i = 0; i < 30 && !received.toString().contains( title ); i++ )
					Thread.sleep( 1000 );
				String message = received.toString();
				assertTrue( message, message.contains( "RCPT TO:<su@localhost>" ) );
				// The word boundaries stop a total of 5 from matching inside 15, and (?s) lets .*
				// cross the mail's line breaks.
				assertTrue( message, message.matches( "(?s).*" + title + ".*\\b" + total + "\\b.*from 0 \\(00ff00\\).*" ) );
			} finally {
				// Restores su's address and first watch, then removes the report.
				su.setEmail( email );
				accessManager.update( su );
				settings.setValue( "Watch1", watch );
				settings.save( true );
				report.remove();
				app.logout();
			}
		}
	}

}
