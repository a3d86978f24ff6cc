package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.document.Document;

import java.util.List;
import java.util.Map;

/**
 * An interface that defines the methods needed to configure 
 * the ldap interface. The ldap config task is to provide information
 * about:
 * 			- Ldap connection configuration
 * 			- Projectile document to ldap mapping
 * 			- in-projectile caching of ldap entries
 * 
 * @see LdapEntityBuilder
 * 
 *
 */
public interface LdapConfigurable {


	public boolean isAddEnabled();
	public boolean isUpdateEnabled();
	public boolean isDeleteEnabled();
	public Map getBindingProperties();
	public boolean useStartTLS();
	public Class getContextClass();
	public int getConnectionTimeout();
	/**
	 * Returns true when the document type has an entity builder configured.
	 */
	public boolean isValidLdapDocument(Document doc);
	public String getBaseContext();
	public List getQueryContexts();
	/**
	 * Throws when no builder is configured for the document's type.
	 */
	public LdapEntityBuilder getEntityBuilder(Document doc) throws InvalidLdapDocumentException;
	/**
	 * The name is a document type string, the same key used for a Document lookup.
	 */
	public LdapEntityBuilder getEntityBuilder(String name) throws InvalidLdapDocumentException;
	public List getEntityBuilders();	
	public boolean useSimpleQueryCache();
}
