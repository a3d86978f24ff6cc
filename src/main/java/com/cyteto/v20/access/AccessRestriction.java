package com.cyteto.v20.access;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Defines access restription to a given
 * document type. Is able to determine
 * whether a given access restriction
 * applies on a given document.<BR>
 * Notice, that each access restriction
 * is something like "negative rights".<BR>
 * E.g., if you assign READ to all documents
 * of type "User" to a relative, this
 * does not mean that the relative is having
 * read access to the user object, only. Instead,
 * it means that the relative is <I>denied</I>
 * write or full access to all user objects.
 */

public interface AccessRestriction {

	/**
	 * Returns a human readable description of the
	 * access restriction.
	 */

	public LocalizedString getDescription();


	/**
	 * Access restrictions are related to a single
	 * document type.
	 * This is the type of the document to which
	 * this access restriction applies.
	 */

	public String getDocumentType();


	/**
	 * Returns true, if this access restriction
	 * applies on the given document in the given
	 * access context.
	 */

	public boolean applies( Document document, AccessContext context );


	/**
	 * Defines the access restriction for documents
	 * which match this AccessRestriction.
	 * The ids used for the access level are those
	 * of the {@link Access} interface.
	 */

	public byte getRestrictedAccess();

}
