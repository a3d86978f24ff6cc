/*
 * Builds and sends one mail from workflow code. Each recipient, whether a single workflow user or
 * every user of a workflow group, is mapped to its directory entry. That entry is added as an
 * internal recipient, an external one, or both, depending on the notification type. Reference
 * values become mail parts placed ahead of the text part, and the mail is sent through the
 * application's BsmMailer. Send errors are collected in a memory log and written to the workflow
 * logger rather than thrown, so callers get no signal of failure.
 */
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * <p>
 * A helper class to send a mail during workflow jobs to all registered
 * users of the bsm server. 
 * </p>
 */
public class SendMail {

	private static Logger logger = Logger.getLogger( "bsm.workflow" );
	
	
	/**
	 * Sends a mail to a group or user
	 * @app application
	 * @recipient collection of target users or groups
	 * @subject email subject
	 * @text email text
	 * @notification notification type - see the constants in NotificationType
	 */
	public static void sendMail(
			final Application app, 
			Collection recipients, Collection references,
			String subject, String text, NotificationType notification )
	{		
		final BsmMailer internalMailServer =
			app.getComponentOfType( BsmMailer.class );
		
		final DirectoryService directoryService =
			app.getComponentOfType( DirectoryService.class );

		final String clientId = app.getClientId();

		// The envelope starts from an internal recipient built for the current application user.
		MailEnvelope envelope = new SimpleMailEnvelope(
				new InternalMailRecpient( app.getAccessManager(), app.getUser() ) );

		Iterator i = recipients.iterator();
		while( i.hasNext() ) {

			Object recipient = i.next();

			// Any object that is neither a BsmWorkflowUser nor a WorkflowUserGroup is passed over
			// without notice.
			if ( recipient instanceof BsmWorkflowUser ) {
				
				BsmWorkflowUser workflowUser = (BsmWorkflowUser) recipient;
				User bsmUser = (User) workflowUser.getRealUser();
				Document userEntity = directoryService.remapUser( bsmUser );

				// With ALL both checks pass, so one user yields two recipients, one internal and
				// one external.
				if ( isInternal( notification) ) {
					envelope.addRecipient(
						new EntityBasedInternalRecipient(
							clientId,
							directoryService, app.getAccessManager(),
							new DocumentLink( userEntity ) ) );
				}
				if ( isExternal( notification)) {
					envelope.addRecipient(
						new EntityBasedExternalRecipient(
							directoryService, clientId,
							new DocumentLink( userEntity ) ) );				
				}

			} else
			if ( recipient instanceof WorkflowUserGroup ) {
				// Each group member is cast to BsmWorkflowUser, so members must be of that type.
				// For example, a group of three users with ALL adds six recipients.
				Collection users = ((WorkflowUserGroup)recipient).getUsers();
				Iterator j = users.iterator();
				while( j.hasNext() ) {
					BsmWorkflowUser workflowUser = (BsmWorkflowUser) j.next();
					User bsmUser = (User) workflowUser.getRealUser();
					Document userEntity = directoryService.remapUser( bsmUser );
					
					if ( isInternal( notification) ) {
						envelope.addRecipient(
							new EntityBasedInternalRecipient(
								clientId,
								directoryService, app.getAccessManager(),
								new DocumentLink( userEntity ) ) );
					}
					if ( isExternal( notification))	 {						
						envelope.addRecipient(
							new EntityBasedExternalRecipient(
								directoryService, clientId,
								new DocumentLink( userEntity ) ) );
					}	
					
				
				}
			}
			// TODO must handle external recipients to wrap a plain email address
			// TODO must handle other user group types as well

		}

		Mail mail = new SimpleMail( app, envelope, subject, Mail.TYPE_MAIL);
		// References may be null. Otherwise each element must be a Value and becomes its own part,
		// added in iteration order before the text.
		if ( references != null ) {
			Iterator i2 = references.iterator();
			while ( i2.hasNext() ) {
				mail.addPart(
						new SimpleMailPart( (Value) i2.next() ) );		
			}
		}

		mail.addPart( new SimpleMailPart( text ) );
		MemoryLog log = new SimpleMemoryLog( app );
		
		internalMailServer.send( mail, log );

		// Errors are logged, not thrown, so the method returns normally even when sending fails.
		if ( log.hasErrors() ) {
			logger.error( log.toString( app ) );
		}
	}

	/**
	 * Returns true for INTERNAL_MAIL and ALL; EXTERNAL_MAIL or null gives false.
	 */
	public static boolean isInternal( NotificationType notification ) {
		return ( notification == NotificationType.INTERNAL_MAIL ) || ( notification == NotificationType.ALL);
	}

	/**
	 * Returns true for EXTERNAL_MAIL and ALL; INTERNAL_MAIL or null gives false.
	 */
	public static boolean isExternal( NotificationType notification ) {
		return ( notification == NotificationType.EXTERNAL_MAIL ) || ( notification == NotificationType.ALL);
	}
}
