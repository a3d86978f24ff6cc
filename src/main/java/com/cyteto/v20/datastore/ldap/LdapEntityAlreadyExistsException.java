package com.cyteto.v20.datastore.ldap;

/**
 * Exception signalling that an ldap action was aborted because it 
 * would overwrite an existing entry.
 *
 */
public class LdapEntityAlreadyExistsException extends LdapException {
	/**
	 * The message is passed unchanged to LdapException.
	 */
	public LdapEntityAlreadyExistsException(String message) {
		super(message);
	}
}
