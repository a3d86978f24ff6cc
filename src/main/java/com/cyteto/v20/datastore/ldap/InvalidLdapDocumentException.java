package com.cyteto.v20.datastore.ldap;

/**
 * Exception that is thrown if an entity builder is requested for a 
 * <tt>Document</tt> type that is not configured.
 * 
 * @see LdapConfigurable
 *
 */
class InvalidLdapDocumentException extends LdapException {
	
	/**
	 * The argument is passed on as a message key.
	 */
	public InvalidLdapDocumentException(String messageKey) {
		super(messageKey);		
	} 
}
