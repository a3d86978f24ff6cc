package com.cyteto.v20.timedaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.DateTime;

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

	private static final String PLUGIN = "JobTestPlugin";

	private final AtomicInteger runs = new AtomicInteger();
	private String name;
	private String user;

	public class JobTestPlugin implements TimedActionPlugin {
		public boolean doesHandle( PlannedAction action ) { return PLUGIN.equals( action.getPluginName() ); }
		public boolean getSplitByUser() { return false; }
		public MailRecipient[] getRecipients( Application app, PlannedAction action, Document source, boolean i, boolean e ) { return new MailRecipient[0]; }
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
		server.getContainer().registerComponentInstance( new JobTestPlugin() );
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		TimedActionManager manager = server.getComponentOfType( TimedActionManager.class );
		name = "JobTest" + System.nanoTime();
		Document action = app.create( "Default", "TimedAction" );
		action.setValue( "TimedAction", name );
		action.setValue( "Option", PLUGIN );
		action.setValue( "Period", "Daily" );
		action.setValue( "FirstOccurrence", new Value( new DateTime( System.currentTimeMillis() - 60000 ) ) );
		action.setValue( "Active", new Value( true ) );
		assertTrue( action.save( true ) );
		DocumentLink link = new DocumentLink( action );
		try {
			for( int i = 0; i < 150 && runs.get() == 0; i++ )
				Thread.sleep( 1000 );
			assertEquals( 1, runs.get() );
			assertEquals( "su", user );
			Document saved = app.load( link );
			assertTrue( saved.dateTimeValue( "NextOccurrence" ).getTime().after( new Date() ) );
			manager.checkForWork();
			assertEquals( 1, runs.get() );
		} finally {
			server.getContainer().unregisterComponent( JobTestPlugin.class );
			app.load( link ).remove();
			app.logout();
		}
	}

}
