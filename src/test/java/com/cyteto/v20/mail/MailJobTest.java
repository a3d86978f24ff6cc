/*
 * Mail tests against a started server. The SMTP test sets the mailer's system properties, then
 * starts a loopback listener on a free port; listen and receive record every client line in a
 * shared StringBuffer. Next it calls RunningServer.start, saves a mail that fell due a minute ago
 * and runs the schedule once. It then checks the recorded SMTP text and the mail's new folder. The
 * other tests build mails in memory and check forwarding, and they check that an internal
 * recipient's stored address restores to the right user.
 */
package com.cyteto.v20.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A scheduled mail, stored in the Mail datastore, is sent by the mailer's schedule run to a small
 * SMTP listener on localhost, named by the default SMTP settings (system properties). The listener
 * answers every session, so mails left scheduled by an earlier run are sent too.
 */
public class MailJobTest {


	@Test
	public void scheduledMailIsSentOverSmtp() throws Exception {
		// Port 0 lets the system pick a free port, and loopback binding keeps the listener local.
		// Closing the socket at the end of the try block makes accept throw, which ends the loop
		// in listen.
		try( ServerSocket listener = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() ) ) {
			System.setProperty( "MailServer", "localhost" );
			// The mailer is pointed at the port just chosen, so it sends to this listener.
			System.setProperty( "MailServerPort", "" + listener.getLocalPort() );
			System.setProperty( "EMail", "server@localhost" );
			System.setProperty( "UseGlobalSenderAddress", "true" );
			System.setProperty( "mail.smtp.timeout", "10000" );
			// The listener runs before the schedule is triggered, so the mailer finds it
			// accepting.
			StringBuffer received = listen( listener );

			Server server = RunningServer.start();
			UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
			String subject = "Job test " + System.currentTimeMillis();
			PersistentMail mail = PersistentMail.createNew( application, PersistentMail.TYPE_ANY, Definitions.FOLDER_SCHEDULED );
			mail.setSubject( subject );
			mail.setText( "Hello" );
			mail.addRecipient( new EMailRecipient( "someone@localhost" ) );
			// The scheduled time lies a minute in the past, so the single schedule run below finds
			// the mail due.
			mail.setScheduled( new DateTime( System.currentTimeMillis() - 60000 ) );
			mail.save( true );

			// The buffer is read right after this call, so the test relies on the SMTP exchange
			// having finished when schedule returns. Receive records each line before answering
			// it, so every acknowledged line is already in the buffer.
			BsmMailer.getInstance().schedule();

			String message = received.toString();
			// The envelope recipient and the subject in the data part must both have reached the
			// listener.
			assertTrue( message, message.contains( "RCPT TO:<someone@localhost>" ) && message.contains( subject ) );
			PersistentMail sent = BsmMailer.getInstance().getMail( application, mail.getMailId() );
			assertEquals( Definitions.FOLDER_SENT, sent.getFolder() );
			// The sent mail is removed, so it does not pile up across runs.
			sent.delete( "Shredder" );
		}
	}


	@Test
	public void forwardAddressesNoneOfTheOriginalCopies() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		MailEnvelope envelope = new SimpleMailEnvelope( new EMailRecipient( "sender@localhost" ) );
		envelope.addRecipient( new EMailRecipient( "to@localhost" ) );
		envelope.addCC( new EMailRecipient( "cc@localhost" ) );
		envelope.addBCC( new EMailRecipient( "bcc@localhost" ) );
		Mail forward = new SimpleMail( application, envelope, "Hello", Mail.TYPE_MAIL ).forward( new EMailRecipient( "me@localhost" ) );
		// The sum of CC and BCC copies must be 0, so neither list may carry over into the forward.
		assertEquals( 0, forward.getEnvelope().getCC().length + forward.getEnvelope().getBCC().length );
	}


	@Test
	public void forwardKeepsAnHtmlPartHtml() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		Mail mail = new SimpleMail( application, new SimpleMailEnvelope( new EMailRecipient( "sender@localhost" ) ), "Hello", Mail.TYPE_MAIL );
		mail.addPart( new SimpleMailPart( "<b>Hello</b>", true ) );
		// The first part of the forward must still be flagged as HTML.
		assertTrue( mail.forward( new EMailRecipient( "me@localhost" ) ).getMailParts()[ 0 ].getIsHtml() );
	}


	@Test
	public void internalEntityRecipientRestoresFromItsStoredAddress() throws Exception {
		Server server = RunningServer.start();
		User su = server.getAccessManager().getUserById( "0", User.SUPERUSER );
		DirectoryService directory = server.getComponentOfType( DirectoryService.class );
		// A temporary Employee is named like the superuser and is deleted in the finally block.
		Document employee = server.create( "Default", "Employee" );
		employee.setValue( "Name", su.getName() );
		employee.save( true );
		try {
			EntityBasedInternalRecipient recipient = new EntityBasedInternalRecipient( directory, server.getAccessManager(), employee );
			MailRecipient restored = recipient.unpersistAddress( recipient.getPersistentAddress() );
			// A null result maps to null, so a failed restore gives an assertion failure rather
			// than a NullPointerException.
			assertEquals( su, restored == null ? null : restored.getUser() );
		}
		finally {
			employee.delete( "Shredder" );
		}
	}


	/** Answers every SMTP session on the listener in threads of its own; returns what the clients said. */
	public static StringBuffer listen( ServerSocket listener ) {
		// StringBuffer is synchronized, so session threads running at once can append to it.
		StringBuffer received = new StringBuffer();
		Thread smtp = new Thread( () -> {
			try {
				// Accept blocks until a client connects. Each session gets its own thread, so a
				// slow client does not hold up the next one.
				while( !listener.isClosed() ) {
					Socket socket = listener.accept();
					new Thread( () -> receive( socket, received ) ).start();
				}
			}
			catch( Exception closed ) {
			}
		} );
		// As a daemon thread, the accept loop does not keep the JVM alive after the tests end.
		smtp.setDaemon( true );
		smtp.start();
		return received;
	}


	/** Answers one SMTP session and keeps what the client said; sessions may run at once. */
	static void receive( Socket accepted, StringBuffer said ) {
		try( Socket socket = accepted ) {
			BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.US_ASCII ) );
			PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
			// SMTP clients wait for the 220 greeting before sending their first command.
			out.print( "220 localhost\r\n" );
			out.flush();
			boolean data = false;
			// While in data mode, lines are only recorded. A line made of a single dot ends the
			// message and is answered with 250.
			for( String line; ( line = in.readLine() ) != null; ) {
				said.append( line ).append( '\n' );
				if( data ) {
					if( line.equals( "." ) ) {
						data = false;
						out.print( "250 OK\r\n" );
					}
				}
				else if( line.startsWith( "DATA" ) ) {
					data = true;
					out.print( "354 go on\r\n" );
				}
				else if( line.startsWith( "QUIT" ) ) {
					out.print( "221 bye\r\n" );
					out.flush();
					break;
				}
				else
					out.print( "250 OK\r\n" );
				out.flush();
			}
		}
		catch( Exception ex ) {
			// A failed session is written into the buffer, so it shows up in the test's assertion
			// message.
			said.append( ex );
		}
	}

}
