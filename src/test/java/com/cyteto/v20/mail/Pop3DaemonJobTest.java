/*
 * Two helpers are shared with other tests. serveTwoMails starts a GreenMail POP3 server with two
 * mails and writes its connection settings into an Employee document; fetched finds the single
 * stored mail with a given subject. Each test names an Employee after the superuser, runs
 * Pop3Daemon.checkMails once and looks up every expected subject. It then stops the POP3 server
 * and deletes the employee in finally. Subjects carry the current time, so mails from other runs
 * do not match.
 */
package com.cyteto.v20.mail;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.pop3.Pop3Daemon;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * su's Employee document names a POP3 account on a local POP3 server (GreenMail); the POP3
 * daemon's run finds su through the directory service and fetches the account's two mails into
 * su's inbox.
 */
public class Pop3DaemonJobTest {

	/**
	 * Starts a POP3 server on 127.0.0.1 whose account holds two mails, subject plus " 0" and " 1",
	 * and names the account in the Employee document, which it saves.
	 */
	public static GreenMail serveTwoMails( Document employee, String subject ) throws Exception {
		int port;
		// The socket is opened on port 0 only to learn a free port number. It is closed before
		// GreenMail binds that port.
		try( ServerSocket free = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
			port = free.getLocalPort();
		}
		GreenMail pop3 = new GreenMail( new ServerSetup( port, "127.0.0.1", ServerSetup.PROTOCOL_POP3 ) );
		pop3.start();
		// GreenMail's setUser takes the address, the login and the password. The login is what
		// Pop3Username names below.
		GreenMailUser account = pop3.setUser( "su@localhost", "supop", "secret" );
		for( int i = 0; i < 2; i++ ) {
			MimeMessage message = new MimeMessage( Session.getInstance( System.getProperties() ) );
			message.setFrom( new InternetAddress( "sender@localhost" ) );
			message.setRecipient( MimeMessage.RecipientType.TO, new InternetAddress( "su@localhost" ) );
			// Subjects end in " 0" and " 1", which the tests look up one by one.
			message.setSubject( subject + " " + i );
			message.setText( "Hello " + i );
			account.deliver( message );
		}
		employee.setValue( "Pop3Server", "127.0.0.1" );
		// Port, server, login and password written here are what the daemon uses to reach this
		// account.
		employee.setValue( "Pop3Port", port );
		employee.setValue( "Pop3Ssl", false );
		employee.setValue( "Pop3Username", "supop" );
		employee.setValue( "Pop3Password", "secret" );
		// The document is saved, so the settings are in the store when the daemon runs.
		employee.save( true );
		return pop3;
	}

	/** The one stored mail with the subject. */
	public static Document fetched( String subject ) throws Exception {
		Query query = Query.create( false, "Mail" );
		// An exact match on the subject. The time suffix makes it unique, so anything other than
		// one hit fails.
		query.add( Query.exp( "Subject", Comparator.Type.Equal, new Value( subject ) ) );
		CollectionDocument mails = Server.getServer().perform( query, "Mail" );
		assertEquals( 1, mails.getDocumentCount() );
		return mails.getDocument( 0 );
	}

	@Test
	public void daemonFetchesTwoMailsIntoTheInboxOfTheEmployeesUser() throws Exception {
		Server server = RunningServer.start();
		User su = server.getAccessManager().getUserById( "0", User.SUPERUSER );
		Document employee = server.create( "Default", "Employee" );
		employee.setValue( "Name", su.getName() );
		String subject = "Pop3 test " + System.currentTimeMillis();
		GreenMail pop3 = serveTwoMails( employee, subject );
		try {
			// The directory service must map the superuser to an Employee bearing the superuser's
			// name before the daemon runs.
			assertEquals( su.getName(), server.getComponentOfType( DirectoryService.class ).remapUser( su ).stringValue( "Name" ) );

			Pop3Daemon.checkMails();

			for( int i = 0; i < 2; i++ ) {
				Document mail = fetched( subject + " " + i );
				assertEquals( Definitions.FOLDER_INBOX, mail.stringValue( "Folder" ) );
				// CurrentOwner holds the user's name, so the mail belongs to the superuser and not
				// to the account's address.
				assertEquals( su.getName(), mail.stringValue( "CurrentOwner" ) );
				assertEquals( "sender@localhost", mail.stringValue( "Sender" ) );
				mail.delete( "Shredder" );
			}
		}
		finally {
			pop3.stop();
			employee.delete( "Shredder" );
		}
	}

	@Test
	public void daemonFetchesAMailWithoutFromHeader() throws Exception {
		Server server = RunningServer.start();
		Document employee = server.create( "Default", "Employee" );
		employee.setValue( "Name", server.getAccessManager().getUserById( "0", User.SUPERUSER ).getName() );
		String subject = "Pop3 no From " + System.currentTimeMillis();
		GreenMail pop3 = serveTwoMails( employee, subject );
		try {
			// No From header is set on this message.
			MimeMessage message = new MimeMessage( Session.getInstance( System.getProperties() ) );
			message.setRecipient( MimeMessage.RecipientType.TO, new InternetAddress( "su@localhost" ) );
			message.setSubject( subject + " 2" );
			message.setText( "Hello 2" );
			// A third mail goes to the same account under the login, so subjects end in 0, 1 and
			// 2.
			pop3.getUserManager().getUser( "supop" ).deliver( message );

			Pop3Daemon.checkMails();

			for( int i = 0; i < 3; i++ ) {
				// Fetched demands exactly one hit per subject, so all three mails, the one without
				// a sender included, must have been stored.
				fetched( subject + " " + i ).delete( "Shredder" );
			}
		}
		finally {
			pop3.stop();
			employee.delete( "Shredder" );
		}
	}

}
