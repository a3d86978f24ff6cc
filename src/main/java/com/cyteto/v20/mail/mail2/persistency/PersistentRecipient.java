/*
 * Turns a stored address value back into a MailRecipient by trying three readings in order: an
 * e-mail address string, a directory entity reached through a document link or a user name, and a
 * user of the access manager. The preferInternalMail flag decides between internal and external
 * recipient types wherever both are possible. The class holds only the access manager and
 * directory service given to the constructor and keeps no state between calls, so one instance can
 * be shared; reload does nothing.
 */
package com.cyteto.v20.mail.mail2.persistency;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.mail.util.MailUtils;

public class PersistentRecipient
implements ServerComponent {


	private AccessManager accessManager;
	private DirectoryService directoryService;


	public PersistentRecipient(
			AccessManager accessManager,
			DirectoryService directoryService ) {
		this.accessManager = accessManager;
		this.directoryService = directoryService;
	}


	public MailRecipient unpersist(
			String clientId,
			Application application,
			Value address,
			boolean preferInternalMail ) {

		if (address == null || address.isNull()) {
			return null;
		}

		MailRecipient recipient = null;

		recipient = email( address );

		if (recipient == null) {
			recipient = entity( clientId, address, preferInternalMail );
			if (recipient == null) {
				recipient = internalUser( clientId, application, address, preferInternalMail );
			}
		}

		return recipient;
	}


	private MailRecipient email( Value address ) {
		if (MailUtils.isEmail( "" + address )) {
			return new EMailRecipient( "" + address );
		}
		return null;
	}


	/**
	 * A string that parses as a document link is handled as a link, otherwise as a user name. A
	 * link gives an internal recipient only when internal mail is preferred and allowed for its
	 * type, and an external one only when it is not preferred and external mail is allowed.
	 * Example: a type allowing only internal mail, with preferInternalMail false, gives null here
	 * and falls through to internalUser.
	 */
	private MailRecipient entity( String clientId, Value address, boolean preferInternalMail ) {

		if ( address.getType() == Value.STRING && !address.isNull() ) {

			// Text may hold a document link
			try {
				address = new Value( new DocumentLink( "" + address ) );
			} catch ( MalformedDocumentLinkException ex ) {
			}
		}

		if ( address.getType() == Value.DOCUMENT_LINK ) {

			boolean internal = directoryService.mayReceiveInternalMail( address.documentLinkValue().getType() );
			boolean external = directoryService.mayReceiveExternalMail( address.documentLinkValue().getType() );

			if ( internal && preferInternalMail ) {
				return new EntityBasedInternalRecipient( clientId, directoryService,
						accessManager, address.documentLinkValue().clean() );
			} else if ( external && !preferInternalMail ) {
				return new EntityBasedExternalRecipient( directoryService, clientId,
						address.documentLinkValue().clean() );
			}

		} else if ( address.getType() == Value.STRING ) {

			// A user name
			String userName = address.stringValue();
			// The access manager is asked first; the directory service is consulted only when it
			// knows no such user.
			User user = accessManager.getUserByName( clientId, userName );
			if ( user == null ) {

				user = directoryService.getUser( clientId, userName );
			}
			Document entity = user != null ? directoryService.remapUser( user ) : null;
			if ( entity != null ) {
				if ( preferInternalMail ) {
					return new EntityBasedInternalRecipient( clientId, directoryService,
							accessManager, new DocumentLink( entity ).clean() );
				}
				return new EntityBasedExternalRecipient( directoryService, clientId,
						new DocumentLink( entity ).clean() );
			}
		}

		return null;
	}


	/**
	 * Only links to type "User" in datastore "Rights" are resolved, by their first key as an
	 * integer id. A user mapped to an entity is handled like entity(); otherwise an internal
	 * recipient is returned when internal mail is preferred or the user's e-mail is blank.
	 * Example: preferInternalMail false and e-mail "  " gives InternalMailRecpient.
	 */
	private MailRecipient internalUser(
			String clientId, Application application,
			Value address, boolean preferInternalMail ) {

		User user = null;

		if (address.getType() == Value.DOCUMENT_LINK) {
			DocumentLink link = address.documentLinkValue();
			if (link.getType().equals( "User" ) && link.getDatastore().equals( "Rights" )) {
				try {
					user = accessManager.getUserById( clientId,
							new Integer( Links.getFirstKey( application, link ) ) );
				} catch ( DataNotFoundException ex ) {
					return null;
				}
			}
		} else if (address.getType() == Value.STRING) {
			user = accessManager.getUserByName( clientId, address.stringValue() );
		}

		if (user != null) {

			Document entity = directoryService.remapUser( user );
			if (entity != null) {
				if (preferInternalMail) {
					return new EntityBasedInternalRecipient( clientId, directoryService,
							accessManager, new DocumentLink( entity ).clean() );
				} else {
					return new EntityBasedExternalRecipient( directoryService, clientId,
							new DocumentLink( entity ).clean() );
				}
			}

			String email = user.getEmail();
			if (preferInternalMail || email == null || email.trim().length() == 0) {
				return new InternalMailRecpient( accessManager, user );
			} else {
				return new EMailRecipient( email );
			}
		}

		return null;
	}


	@Override
	public void reload() {
	}
}
