/*
 * Signals failed mapping between a document and an LDAP entry; getRDNValue appends the document
 * type to RDN_MISSING.
 */
package com.cyteto.v20.datastore.ldap;

public class LdapEntityBuilderException extends LdapException {

	public static final String DOCUMENT_TYPE_MATCH =
		"Requested Document did not match with Document specification: ";
	public static final String RDN_MISSING =
		"No RDN specified: ";
	
	public LdapEntityBuilderException(String message) {
		super(message);
	}

}
