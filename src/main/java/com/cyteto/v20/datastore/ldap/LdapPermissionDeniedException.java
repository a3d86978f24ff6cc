package com.cyteto.v20.datastore.ldap;

/**
 * Thrown when adding, deleting, updating Ldap-Entries is either prohibited
 * on the configuration or on the server-level.
 * 
 *
 */
class LdapPermissionDeniedException extends LdapException {
	public static final String CONFIG_CONFLICT_ADD =
		"Ldap-Configuration prohibits adding entries.";
	public static final String CONFIG_CONFLICT_UPDATE =
		"Ldap-Configuration prohibits updating entries.";
	public static final String CONFIG_CONFLICT_DELETE =
		"Ldap-Configuration prohibits deleting entries.";
	public static final String SERVER_CONFLICT_ADD =
		"Server denied to add the entry.";
	public static final String SERVER_CONFLICT_UPDATE =
		"Server denied to update the entry.";
	public static final String SERVER_CONFLICT_DELETE =
		"Server denied to delete the entry.";
	
	/**
	 * Creates the exception with the given reason.
	 */
	public LdapPermissionDeniedException(String reason) {
		super(reason);
	}

}
