/*
 * Collects workflow notification mails per recipient so that each recipient gets one batched
 * delivery. Callers add a message for a set of voters or for a single user. The voter form expands
 * groups into distinct users and passes each to the user form. The user form picks internal and/or
 * e-mail recipients from the notification type, may append encrypted agree/disagree links, and
 * appends the message, document links and files to each recipient's batch. The batches stay in the
 * mails map until send delivers all of them and logs any collected errors.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.impl.CollectedMailsImpl;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.workflow.functions.SendMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectedWorkflowMails implements ApplicationComponent, InstantiatingComponent {


	/**
	 * One batch per recipient; keys rely on MailRecipient equality, so equal recipients from
	 * different calls share a batch.
	 */
	private Map<MailRecipient, CollectedMails> mails = new HashMap<MailRecipient, CollectedMails>();


	private SystemConfig systemConfig;


	private DirectoryService directoryService;


	private SymbolicNames symbolicNames;


	private Translator translator;


	public CollectedWorkflowMails( SystemConfig systemConfig, DirectoryService directoryService,
			SymbolicNames symbolicNames, Translator translator ) {

		this.systemConfig = systemConfig;
		this.directoryService = directoryService;
		this.symbolicNames = symbolicNames;
		this.translator = translator;
	}


	public void add( Application application, Set<Voter> recipients, Collection<Value> references, String mainSubject,
			String subject, String message, NotificationType notification, boolean createVotingLinks, String ballotId,
			List<Fileset> files ) {

		// A set, so a user reached directly and through a group, or through two groups, is mailed
		// once.
		Set<User> singletonUsers = new HashSet<User>();

		for ( Voter recipient : recipients ) {
			if ( recipient instanceof BsmWorkflowUser ) {
				BsmWorkflowUser workflowUser = (BsmWorkflowUser)recipient;
				User user = (User)workflowUser.getRealUser();
				singletonUsers.add( user );
			} else if ( recipient instanceof WorkflowUserGroup ) {
				for ( WorkflowUser workflowUser : ( (WorkflowUserGroup)recipient ).getUsers() ) {
					User user = (User)workflowUser.getRealUser();
					if ( user != null ) {
						singletonUsers.add( user );
					}
				}
			}
		}

		for ( User user : singletonUsers ) {
			add( application, user, references, mainSubject, subject, message, notification, createVotingLinks,
					ballotId, files );
		}
	}


	public void add( Application application, User user, Collection<Value> references, String mainSubject,
			String subject, String message, NotificationType notification, boolean createVotingLinks, String ballotId,
			List<Fileset> files ) {

		// Holds zero, one or two recipients for this user, depending on the notification type.
		List<MailRecipient> recipients = new ArrayList<MailRecipient>();

		if ( SendMail.isInternal( notification ) ) {
			recipients.add( new InternalMailRecpient( application.getAccessManager(), user ) );
		}

		// Without an email address, external delivery falls back to an internal mail, unless
		// internal delivery was already requested.
		if ( SendMail.isExternal( notification ) ) {
			String email = user.getEmail();
			if ( email != null && email.trim().length() > 0 ) {
				recipients.add( new EMailRecipient( email ) );
			} else {
				BsmLogger.logger.warn( "No email address found for user " + user );
				if ( !SendMail.isInternal( notification ) ) {
					recipients.add( new InternalMailRecpient( application.getAccessManager(), user ) );
				}
			}
		}

		// Stays null if the provider lookup fails; voting links are then left out of the mail.
		EncryptionProvider encryptionProvider = null;
		try {
			EncryptionManager encryptionManager = application.getComponentOfType( EncryptionManager.class );
			encryptionProvider = encryptionManager.getProvider( "C02" );
		} catch ( EncryptionException ex ) {
			BsmLogger.logger.fatal( "Error encrypting voting links", ex );
		}

		for ( MailRecipient recipient : recipients ) {

			CollectedMails mail = getMail( application, recipient );

			// Internal recipients never get voting links, because of the isInternal check below.
			String currentMessage = message;

			try {

				if ( createVotingLinks && ballotId != null && recipient.isInternal() == false
						&& encryptionProvider != null ) {
					// The plaintext payload names ballot, user and vote, e.g.
					// ballot=42&user=7&vote=true; only its encrypted form goes into the link.
					String encode = "ballot=" + ballotId + "&user=" + user.getId() + "&vote=";

					String agree = encryptionProvider.encrypt( encode + "true" );
					String disagree = encryptionProvider.encrypt( encode + "false" );

					try {

						// URL-encodes the ciphertext for use as a query parameter; if the encoding
						// fails, the raw ciphertext is kept and the error is logged.
						agree = URLEncoder.encode( agree, "UTF-8" );
						disagree = URLEncoder.encode( disagree, "UTF-8" );
					} catch ( UnsupportedEncodingException ex ) {
						application.log( ex );
					}

					// This local variable shadows the field, so the URL base comes from the
					// DefaultSystemConfig singleton.
					SystemConfig systemConfig = DefaultSystemConfig.getInstance();
					String clientId = application.getClientId();
					// An empty client id is sent as client=0, giving e.g.
					// <url>?client=0&cmd=vote&d=<encoded>.
					String link = "<a href=\"" + systemConfig.getApplicationURL() + "?client="
							+ ( J.isEmpty( clientId ) ? "0" : clientId );
					link += "&cmd=vote";

					String agreeLink = link + "&d=" + agree + "\" >" + application.getCaption( "Workflow", "Agree" )
							+ "</a>";

					String disagreeLink = link + "&d=" + disagree + "\" >"
							+ application.getCaption( "Workflow", "Disagree" ) + "</a>";

					// Each link follows three line breaks, agree first, then disagree.
					currentMessage = message = message + "\n\n\n"
							+ application.getCaption( "Workflow", "To agree click here" ) + ": " + agreeLink;

					currentMessage = message = message + "\n\n\n"
							+ application.getCaption( "Workflow", "To disagree click here" ) + ": " + disagreeLink;
				}
			} catch ( EncryptionException ex ) {
				BsmLogger.logger.fatal( "Error encrypting voting links", ex );
			}

			// The message, then each reference's document link, then each file are added to the
			// recipient's batch in that order, all under the same subjects.
			mail.add( recipient, mainSubject, subject, currentMessage );

			if ( references != null ) {
				for ( Value reference : references ) {
					mail.add( recipient, mainSubject, subject, reference.documentLinkValue() );
				}
			}

			if ( files != null ) {
				for ( Fileset file : files ) {
					mail.add( recipient, mainSubject, subject, file );
				}
			}
		}
	}


	/**
	 * Creates the batch lazily; its sender comes from the application passed with the first add
	 * for that recipient.
	 */
	private CollectedMails getMail( Application senderApplication, MailRecipient recipient ) {
		CollectedMails mail = mails.get( recipient );
		if ( mail == null ) {
			mail = new CollectedMailsImpl( senderApplication, MailUtils.getRecipient( senderApplication ) );
			mails.put( recipient, mail );
		}
		return mail;
	}


	/**
	 * Sends each collected batch with one shared MemoryLog stamped with the given local time;
	 * errors are reported once as a translated summary.
	 */
	public void send( LocalTime localTime ) {
		MemoryLog log = new MemoryLog( localTime );
		for ( CollectedMails mail : mails.values() ) {
			mail.send( systemConfig, directoryService, symbolicNames, log );
		}

		if ( log.hasErrors() ) {
			BsmLogger.logger.error( log.toString( translator ) );
		}
	}

}
