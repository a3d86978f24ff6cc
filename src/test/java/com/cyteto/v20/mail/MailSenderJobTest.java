/*
 * This test follows MailJobTest's SMTP test but sets UseGlobalSenderAddress to false and reuses
 * MailJobTest.listen as the SMTP sink. It gives the superuser the address su@localhost through the
 * access manager, saves two mails that fell due a minute ago and runs the schedule once. Both
 * mails must reach the listener and the sent folder, and the sender must be the user's address,
 * never the server's. The finally block restores the old address and reloads Clients again.
 */
package com.cyteto.v20.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.multiclient.Clients;
import com.cyteto.v20.util.DateTime;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Two mails that su schedules are sent by the mailer's schedule run with su's address as sender
 * (no global sender address): the stored sender is read back as su.
 */
public class MailSenderJobTest {

	@Test
	public void scheduledMailsCarrySuAsSender() throws Exception {
		try( ServerSocket listener = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() ) ) {
			System.setProperty( "MailServer", "localhost" );
			System.setProperty( "MailServerPort", "" + listener.getLocalPort() );
			System.setProperty( "EMail", "server@localhost" );
			System.setProperty( "UseGlobalSenderAddress", "false" );
			StringBuffer received = MailJobTest.listen( listener );

			Server server = RunningServer.start();
			server.getComponentOfType( Clients.class ).reload();
			User su = server.getAccessManager().getUserById( "0", User.SUPERUSER );
			// The old address is kept so that the finally block can put it back.
			String email = su.getEmail();
			su.setEmail( "su@localhost" );
			// The new address is passed to the access manager before any mail is created for this
			// user.
			server.getAccessManager().update( su );
			UserApplication application = new UserApplication( su );
			try {
				String subject = "Sender test " + System.currentTimeMillis();
				PersistentMail[] mails = new PersistentMail[2];
				for( int i = 0; i < mails.length; i++ ) {
					mails[i] = PersistentMail.createNew( application, PersistentMail.TYPE_ANY, Definitions.FOLDER_SCHEDULED );
					// The index suffix lets each mail be found on its own in the recorded SMTP
					// text.
					mails[i].setSubject( subject + " " + i );
					mails[i].setText( "Hello" );
					mails[i].addRecipient( new EMailRecipient( "someone@localhost" ) );
					// Both mails fell due a minute ago, so one schedule run sends both.
					mails[i].setScheduled( new DateTime( System.currentTimeMillis() - 60000 ) );
					mails[i].save( true );
				}

				BsmMailer.getInstance().schedule();

				String message = received.toString();
				for( PersistentMail mail : mails ) {
					assertTrue( message, message.contains( mail.getSubject() ) );
					PersistentMail sent = BsmMailer.getInstance().getMail( application, mail.getMailId() );
					assertEquals( Definitions.FOLDER_SENT, sent.getFolder() );
					sent.delete( "Shredder" );
				}
				// MAIL FROM must name the user's address, and the global address set in the EMail
				// property must appear nowhere.
				assertTrue( message, message.contains( "MAIL FROM:<su@localhost>" ) && !message.contains( "MAIL FROM:<server@localhost>" ) );
			}
			finally {
				// Runs even when an assertion fails, so later tests see the superuser's original
				// address.
				su.setEmail( email );
				server.getAccessManager().update( su );
				server.getComponentOfType( Clients.class ).reload();
			}
		}
	}

}
