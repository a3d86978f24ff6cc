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
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A timed action stored in Default.TimedAction and due now is performed once by the manager's
 * check; its next occurrence then lies ahead, so a second check does not perform it again.
 * The tree has no TimedActionPlugins (an application brings them), so the test supplies one.
 */
public class TimedActionJobTest {

	private static final String PLUGIN = "JobTestPlugin";

	private final AtomicInteger runs = new AtomicInteger();
	private String name;

	private final TimedActionPlugin plugin = new TimedActionPlugin() {
		public boolean doesHandle( PlannedAction action ) { return PLUGIN.equals( action.getPluginName() ); }
		public boolean getSplitByUser() { return false; }
		public MailRecipient[] getRecipients( Application app, PlannedAction action, Document source, boolean i, boolean e ) { return new MailRecipient[0]; }
		public void performAction( Application app, PlannedAction action, Document source, MailRecipient[] to, CollectedMails mails ) {
			if( action.getName().equals( name ) ) runs.incrementAndGet();
		}
		public void performAction( Application app, PlannedAction action, Document source, MailRecipient to, CollectedMails mails ) {}
		public Collection<Document> getSources( Application app, PlannedAction action ) { return null; }
		public String getPluginName() { return PLUGIN; }
	};

	private final TimedActionPlugins plugins = new TimedActionPlugins() {
		public void setAvailableActions( Application app, String fidoId ) {}
		public void performAction( Application app, PlannedAction action, Document source, MailRecipient[] to, CollectedMails mails ) {
			TimedActionPlugin p = getPlugin( action );
			if( p != null ) p.performAction( app, action, source, to, mails );
		}
		public void performAction( Application app, PlannedAction action, Document source, MailRecipient to, CollectedMails mails ) {}
		public MailRecipient[] getRecipients( Application app, PlannedAction action, Document source, boolean i, boolean e ) {
			return plugin.getRecipients( app, action, source, i, e );
		}
		public Document createConfigurationDocument( Application app, String actionId, String fidoId ) { return null; }
		public void createCollections( Application app ) {}
		public TimedActionPlugin getPlugin( PlannedAction action ) { return plugin.doesHandle( action ) ? plugin : null; }
	};

	@Test
	public void dueActionIsPerformedOnce() throws Exception {
		Server server = RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		TimedActionManager manager = server.getComponentOfType( TimedActionManager.class );
		TimedActionPlugins before = manager.getTimedActions();
		name = "JobTest" + System.nanoTime();
		Document action = app.create( "Default", "TimedAction" );
		action.setValue( "TimedAction", name );
		action.setValue( "Option", PLUGIN );
		action.setValue( "Period", "Daily" );
		action.setValue( "FirstOccurrence", new Value( new DateTime( System.currentTimeMillis() - 60000 ) ) );
		action.setValue( "Active", new Value( true ) );
		assertTrue( action.save( true ) );
		DocumentLink link = new DocumentLink( action );
		manager.setTimedActions( plugins );
		try {
			manager.checkForWork();
			assertEquals( 1, runs.get() );
			Document saved = app.load( link );
			assertTrue( saved.dateTimeValue( "NextOccurrence" ).getTime().after( new Date() ) );
			manager.checkForWork();
			assertEquals( 1, runs.get() );
		} finally {
			manager.setTimedActions( before );
			app.load( link ).remove();
			app.logout();
		}
	}

}
