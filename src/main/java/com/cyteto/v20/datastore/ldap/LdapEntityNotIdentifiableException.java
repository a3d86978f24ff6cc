package com.cyteto.v20.datastore.ldap;

/**
 * 
 * This exception indicates that the LDAP-Entity cannot be identified through
 * the Ldap-Entity-Builder of the Document-Class. 
 * 
 *
 */
class LdapEntityNotIdentifiableException extends LdapException {

	/**
	 * The argument is used as the exception message.
	 */
	public LdapEntityNotIdentifiableException(String entityName) {
		super(entityName);
	}

}
