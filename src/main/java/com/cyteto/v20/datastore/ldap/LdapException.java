package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.BaseException;

/**
 * 
 * A specific Exception for the LDAP-Datastore, that should normally be
 * converted to a DatastoreException.
 * 
 *
 */
class LdapException extends BaseException {
	
	private Document doc = null;

	private String message;

	/**
	 * Creates the exception with the given message.
	 */
	public LdapException(String message) {
		this.message = message;
	}

	public Document getDocument() {
		return doc;
	}

	@Override
	public String getMessage() {
		return message;
	}
	
	/**
	 * dissolves the exception and replaces it by a DatastoreException
	 * that provides the same information as this Exception
	 */
	public void dissolve() throws DatastoreException {
		// Matching is on the exact class; any unlisted subclass (including
		// LdapEntityBuilderException) falls through to a generic DatastoreException.
		Class type = getClass();
		if( type.equals( InvalidLdapDocumentException.class ) )
			throw new DatastoreException();
		if( type.equals( LdapEntityNotIdentifiableException.class ) )
			throw new DataNotFoundException(doc);
		if( type.equals( LdapPermissionDeniedException.class ) )
			throw new DatastoreException();
		if( type.equals( LdapEntityAlreadyExistsException.class ) )
			throw new DuplicateKeyException(doc);
		if( getClass().equals(LdapException.class) )
			throw new DatastoreException();
		throw new DatastoreException();
	}
  
}
