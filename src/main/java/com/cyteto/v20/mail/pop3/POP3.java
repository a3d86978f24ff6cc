/*
 * Connects to one employee's POP3 mailbox and turns each message not yet imported into a new
 * persistent mail in the INBOX folder, addressed to that employee and handed to the mailer.
 * importPersonalPop3Mail runs the session and the loop over messages. parsePart walks the MIME
 * parts recursively, appending text lines to one shared body and passing every other part to
 * addAsAttachment, which picks a file name that is unique within that mail. getMessagesRead
 * supplies a tracker per server and user, shared across calls, which decides which message IDs are
 * skipped.
 */
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.Pop3Account;
import com.cyteto.v20.mail.Pop3Server;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Logs;
import com.cyteto.v20.util.MimeTypes;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.collections.SoftHashMap;
import com.sun.mail.smtp.SMTPMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * Imports mails of POP3 accounts into the inbox of employee documents.
 */
public class POP3 {


	/**
	 * Values of Pop3Server.getAfterDownloadAction: NONE makes the folder open read-only, and the
	 * others choose which flag is set on the server copy after an import.
	 */
	public static final byte ACTION_ON_MAIL_RECEIPTION_NONE = 0;
	public static final byte ACTION_ON_MAIL_RECEIPTION_MARK_RECEIVED  = 1;
	public static final byte ACTION_ON_MAIL_RECEIPTION_DELETE = 2;
	public static final byte ACTION_ON_MAIL_RECEIPTION_MARK_SEEN = 3;
	public static final byte ACTION_ON_MAIL_RECEIPTION_MARK_ANSWERED = 4;
	
	/**
	 * Shared by all calls and threads and keyed by server host and user name; every access goes
	 * through the synchronized block in getMessagesRead.
	 */
	private static Map<SimpleCompoundKey, MessagesRead> allPop3Mailboxes = new SoftHashMap();
	
	
	
	/**
	 * Imports POP3 mails of one employee.
	 * @throws Exception
	 */
	public static void importPersonalPop3Mail (Document employee) throws Exception {
		Store store = null;
		Folder folder = null;
		Application application = employee.getApplication ();

		try {

			// Null when neither a server nor a POP3 user name is configured for the employee.
			Pop3Account account = SimplePop3Account.createFromEmployee (employee);
			if (account == null) {
				BsmLogger.logger.info ("No POP3 account configured for '" + employee + "'");
			}
			else {
				Pop3Server server = account.getPop3Server ();

				Properties props = System.getProperties ();
			    // The default session is created once per JVM; later calls get the same session
			    // even if the system properties have changed.
			    Session session = Session.getDefaultInstance (props, null);
			    
			    // With SSL the "pop3s" protocol is used, otherwise plain "pop3".
			    store = session.getStore (server.getSsl ()?"pop3s":"pop3");
			    store.connect (server.getServer (), 
			    		       server.getPort (), 
			    		       account.getUser (), 
			    		       account.getPassword ());

			    folder = store.getDefaultFolder ();
			    if (folder == null) {
			    	// this should not happen ...
			    	throw new Exception ("No default folder");
			    }
		        folder = folder.getFolder ("INBOX");
		        if (folder == null) {
		        	throw new Exception ("No POP3 INBOX");
		        }

				// write access is only needed when messages are changed after download
		        boolean readOnly = server.getAfterDownloadAction () == ACTION_ON_MAIL_RECEIPTION_NONE;
		        folder.open (readOnly?Folder.READ_ONLY:Folder.READ_WRITE);

		        // Holds the ID of every message found on the server in this run, whether it is
		        // imported or skipped.
		        Set <String> availableIds = new HashSet<> ();
			    MessagesRead messagesRead = getMessagesRead (account);
			    
				MemoryLog log = new MemoryLog (application);


				Message[] msgs = folder.getMessages();
				for (int msgNum = 0; msgNum < msgs.length; msgNum++) {
					Message remoteMsg = msgs[msgNum];

					String messageId = MailUtils.getMessageId(remoteMsg);
					availableIds.add (messageId);
					
					// Only messages the tracker does not report as seen are imported; the rest
					// only add their ID to availableIds.
					if (!messagesRead.wasSeen (messageId, true)) {
						// A fresh log per message means the error check below sees only this
						// message's problems.
						log = new MemoryLog (application);
						
						// Only the first From address is used; a message without a From header
						// is imported without a sender.
						Address[] fromAddresses = remoteMsg.getFrom ();
						InternetAddress from = (fromAddresses != null && fromAddresses.length > 0) ? (InternetAddress) fromAddresses[0] : null;
						String subject = remoteMsg.getSubject ();
						PersistentMail bsmMail =  PersistentMail.createNew (application, Mail.TYPE_MAIL, "INBOX");
						bsmMail.setTimestamp (new DateTime (remoteMsg.getSentDate ()));
						
						StringList body = new StringList ("\n");
						// A top-level multipart is split into its body parts, and a single-part
						// message is parsed as one part.
						List<Part> parts = new ArrayList ();
						Object content = remoteMsg.getContent ();
			            if (content instanceof Multipart) {
			                for (int i=0; i<((Multipart)content).getCount (); i++) {
			                	parts.add (((Multipart)content).getBodyPart (i));
			                }
			            }
			            else {
		                	parts.add (remoteMsg);
			            }
			            
			            // The set is per mail, so attachment names only need to be unique within
			            // one imported mail.
			            Set <String> filenames = new HashSet ();
			            
		                for (Part messagePart:parts) {
		                	parsePart (messagePart, application, body, server, log, subject, filenames, bsmMail);
		                }
					
			            bsmMail.setText (body.toString());
						bsmMail.setSubject (subject);
						if (from != null) {
							MailRecipient sender = new EMailRecipient (from.getAddress ());
							bsmMail.setSender (sender);
						}
						
						DirectoryService directoryService = application.getComponentOfType (DirectoryService.class);
						// The only recipient is the employee document itself, wrapped as an
						// internal recipient of the current client.
						MailRecipient recipient = new EntityBasedInternalRecipient (application.getClientId (), directoryService, application.getAccessManager (), new DocumentLink (employee));
						bsmMail.addRecipient (recipient);
						
						// The mailer gets a PersistentMail built on the same document, and it
						// reports into the per-message log.
						BsmMailer.getInstance().fromPop3(new PersistentMail (bsmMail.getDocument ()), log);

						// The whole log is written to the application log only when it holds at
						// least one error-level message.
						Iterator<LogMessage> errors = log.getMessages (Logs.ERROR); 
						if (errors.hasNext ()) {
							application.log (log.toString (application));
						}                        
				        
			            switch (server.getAfterDownloadAction ()) {
				        	case ACTION_ON_MAIL_RECEIPTION_MARK_ANSWERED:
			            		remoteMsg.setFlag (Flags.Flag.ANSWERED, true);
			            		break;				        		
			            	case ACTION_ON_MAIL_RECEIPTION_MARK_SEEN:
			            		remoteMsg.setFlag (Flags.Flag.SEEN, true);
			            		break;
			            	case ACTION_ON_MAIL_RECEIPTION_MARK_RECEIVED:
			            		remoteMsg.setFlag (Flags.Flag.ANSWERED, true);
			            		break;
			            	// DELETED takes effect only on an expunging close, which the finally
			            	// block performs.
			            	case ACTION_ON_MAIL_RECEIPTION_DELETE:
			            		remoteMsg.setFlag (Flags.Flag.DELETED, true);
			            		break;
				        }
					}
				}
				
			    // Receives all IDs from this run, including those of messages that were skipped.
			    messagesRead.removeAllMessagesBut (availableIds);
			}
		}
		finally {
			try {
				if (folder != null) {
					// Closing with true expunges messages flagged for deletion.
					folder.close(true);
				}
				if (store != null) {
					store.close ();
				}
			}
			catch (Exception e) {
				
			}
	   
		}
	}
	
	/**
	 * Handles one part. A part over the size limit is only logged as a warning and is left out of
	 * both the text and the attachments; a null limit disables the check. text/plain is appended
	 * line by line. message/rfc822 is inlined under a header block and also stored as an
	 * attachment. Anything else becomes an attachment, so a nested multipart/alternative inside a
	 * multipart message is attached, not read as text.
	 */
	private static void parsePart (Part messagePart, Application application, StringList body, Pop3Server server, MemoryLog log, String subject, Set <String> filenames, PersistentMail bsmMail) throws MessagingException, IOException {
    	// JavaMail reports -1 when a part's size is unknown, and -1 never exceeds a limit.
    	if (server.getSizeLimit () != null && messagePart.getSize () > server.getSizeLimit ()) {
    		// The message template has placeholders for subject, size and limit.
    		log.log (LogLevel.WARNING, new LocalizedString ("Mail", "Mail '$0' exceeds size $1B > $2B", subject, String.valueOf (messagePart.getSize ()), String.valueOf (server.getSizeLimit ())));
    	}
    	else{
        	String contentType = messagePart.getContentType ();
        	contentType = MimeTypes.extractMimeType (contentType);
        	
        	
			InputStream is = messagePart.getInputStream ();
			if (contentType.startsWith ("text/plain")) {
		        // The stream is decoded with the charset given in the part's content type, or the
		        // platform default charset if none is given or it is unknown.
		        Charset charset = Charset.defaultCharset ();
		        try {
		        	charset = Charset.forName (MimeUtility.javaCharset (new ContentType (messagePart.getContentType ()).getParameter ("charset")));
		        } catch (Exception ex) {
		        }
		        BufferedReader reader = new BufferedReader (new InputStreamReader (is, charset));
		        String thisLine = reader.readLine ();
		        while (thisLine != null) {
		        	body.add (thisLine);
		        	thisLine = reader.readLine ();
		        }
			}
			else if (contentType.startsWith ("message/rfc822")) {
				// Parses the raw part stream as a standalone MIME message; no session is needed
				// for that.
				SMTPMessage message = new SMTPMessage (null, is);
				
				body.add ("");
				body.add ("");
				body.add ("----------------------------------------------------");
				// The header lines use localized captions from the "Mail" bundle, followed by the
				// embedded mail's sent date, first sender and subject.
				body.add (application.getCaption ("Mail", "Attached mail") + " - " + (new DateTime (message.getSentDate ()).getDateTimeString ()));
				body.add (application.getCaption ("Mail", "From") + ": " + (message.getFrom () == null ? "" : ((InternetAddress) message.getFrom ()[0]).getAddress ()));
				body.add (application.getCaption ("Mail", "Subject") + ": " + message.getSubject ());
				body.add ("----------------------------------------------------");
				body.add ("");
				
				List<Part> subParts = new ArrayList ();
				Object content = message.getContent ();
				
	            if (content instanceof Multipart) {
	                for (int i=0; i<((Multipart)content).getCount (); i++) {
	                	subParts.add (((Multipart)content).getBodyPart (i));
	                }
	            }
	            else {
	            	subParts.add (message);
	            }
	            for (Part subPart:subParts) {
	            	// Embedded parts reuse the outer subject and the same file-name set, so their
	            	// attachments cannot clash with the outer ones.
	            	parsePart (subPart, application, body, server, log, subject, filenames, bsmMail);
	            }
	            
				body.add ("----------------------------------------------------");
				body.add ("");
				body.add ("");
				// After its text is inlined, the embedded mail is stored as an attachment too.
				addAsAttachment (messagePart, application, body, contentType, filenames, bsmMail);
			}
			else {
				addAsAttachment (messagePart, application, body, contentType, filenames, bsmMail);
			}
    	}
    	
	}

	
	
	/**
	 * A named part keeps its MIME-decoded file name. An unnamed one is named from the localized
	 * attachment caption plus the count of names used so far, then given the MIME type's main
	 * extension; with a caption of "Attachment" and two names already taken, an unnamed PDF
	 * becomes "Attachment_2.pdf". A marker line then goes into the body text.
	 */
	private static void addAsAttachment (Part messagePart, Application application, StringList body, String contentType, Set <String> filenames, PersistentMail bsmMail) throws MessagingException, IOException {
		String description = messagePart.getDescription ();
		String fileName = messagePart.getFileName ();
		if (fileName != null) {
			fileName = MimeUtility.decodeText (fileName);
		}
		
		String attachmentMarker = application.getCaption ("Document", "Attachment");

		if (fileName == null) {
			fileName = attachmentMarker + "_" + filenames.size ();
			fileName = FileUtils.cleanFileName (fileName);
			String extension = MimeTypes.getMainExtensionForMimeType (contentType);
			if (extension != null) {
				fileName += ("." + extension);
			}
		}
		
		// A numbered prefix is added until the name is unique.
		String baseName = fileName;
		// For example, if "a.txt" is taken the name becomes "2_a.txt", and if that is taken too,
		// "3_a.txt".
		int counter = 2;
		while (filenames.contains (fileName)) {
			// this is an very improbable case :-)
			fileName = counter + "_" + baseName;
			counter++;
		}
		
		filenames.add (fileName);
		// The part's stream is read again here, so a message/rfc822 part is stored in full after
		// its text has been inlined.
		bsmMail.addAttachment (fileName, messagePart.getInputStream ());
		
		// mark attachment in text
		if (description != null) {
			attachmentMarker += ": \"" + description + "\"";
		}
		// The result looks like Attachment: "Invoice": (a.txt), with the description segment only
		// when the part has one.
		if (fileName != null) {
			attachmentMarker += ": (" + fileName + ")";
		}
		body.add (attachmentMarker);
	}
	
	
	/**
	 * The key uses only the server host and the user name, not the port or protocol, so accounts
	 * that match on both share one tracker.
	 */
	private static MessagesRead getMessagesRead (Pop3Account pop3Account) {
		String server = pop3Account.getPop3Server ().getServer ();
		String user = pop3Account.getUser ();
		
		SimpleCompoundKey key = new SimpleCompoundKey (server, user);
		
		MessagesRead messagesRead = null;
		
		// Lookup and insert happen under one lock, so concurrent first calls for the same key get
		// one tracker, backed by the data/pop3 directory.
		synchronized (allPop3Mailboxes) {
			messagesRead = allPop3Mailboxes.get (key);
			if (messagesRead == null) {
				messagesRead = new MessagesRead (new File (Fullname.fullname ("data/pop3")), pop3Account);
				allPop3Mailboxes.put (key, messagesRead);
			}
		}
		
		return messagesRead;
	}
	
	

}
