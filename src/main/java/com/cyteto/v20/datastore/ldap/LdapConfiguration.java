package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Logger;

/**
 * <p>The task of the <code>LdapConfiguration</code> is to build, maintain and 
 * provide all the used <code>LdapEntityBuilder</code>s as well as global 
 * configuration data.</p>
 * <p> Entity builders are created when the system reads configuration 
 * data from the config file.</p>
 * 
 * @see LdapEntityBuilder
 */



public class LdapConfiguration implements LdapConfigurable {

	private Map entityBuilders = new HashMap();
	private Map bindingProperties = new HashMap();
	
	private boolean useStartTLSAuthentication; 
	
	private Class contextClass;
	
	private int connectionTimeout = 1;
	
	private String baseContext;
	
	/**
	 * The List of contexts on which ldap queries can be performed.
	 * 
	 */
	private List queryContexts = new ArrayList();
	
	
	private boolean useSimpleQueryCache = false;
	private int simpleQueryCacheTimout;
	
	// keys are "add", "update", "delete"
	// a missing key means the operation is not allowed
	private Map permissions;
	
	/**
	 * Default c'tor.
	 * 
	 * @param pathLdapConfig absolute filename of the ldap configuration file 
	 */
	public LdapConfiguration(String pathLdapConfig) throws DatastoreException {		
		Digester digester = new Digester();

		digester.setValidating(false);
		
		Log log = new Log4JLogger(Logger.getLogger("projectile.config-processor"));
		digester.setLogger(log);			

		// This object becomes the root of the digester stack, so the call rules below and
		// addSetNext("addEntity") act on it.
		digester.push(this);
		
		digester.addSetProperties("LdapConfiguration/Server");
		
		digester.addCallMethod("LdapConfiguration/Server/Authentication",
				"setAuthenticationProperties", 2);
		digester.addCallParam("LdapConfiguration/Server/Authentication", 0,
				"useStartTLS");
		digester.addCallParam("LdapConfiguration/Server/Authentication", 1,
						"contextClass");

		digester.addCallMethod("LdapConfiguration/Server/Authentication/BindingEnvelope/Property",
				"addBindingProperty", 2);
		digester.addCallParam("LdapConfiguration/Server/Authentication/BindingEnvelope/Property", 0,
						"javaConstant");
		digester.addCallParam("LdapConfiguration/Server/Authentication/BindingEnvelope/Property", 1,
						"value");
		         										
		digester.addCallMethod("LdapConfiguration/Server/BaseContext",
				"setBaseContext", 0);
		
		// Arguments are listed in the order update, add, delete, matching setConfigPermissions;
		// reordering either side swaps the permissions.
		digester.addCallMethod("LdapConfiguration/Server/ConfigPermission",
				"setConfigPermissions", 3, new Class[] {Boolean.class, Boolean.class, Boolean.class});
		digester.addCallParam("LdapConfiguration/Server/ConfigPermission", 0, "update");
		digester.addCallParam("LdapConfiguration/Server/ConfigPermission", 1, "add");
		digester.addCallParam("LdapConfiguration/Server/ConfigPermission", 2, "delete");		
		

		digester.addCallMethod("LdapConfiguration/Caching/SimpleQueryCache",
				"setSimpleQueryCache", 2, new Class[] {Boolean.class, Integer.class});
		digester.addCallParam("LdapConfiguration/Caching/SimpleQueryCache", 0,
				"enabled");
		digester.addCallParam("LdapConfiguration/Caching/SimpleQueryCache", 1,
						"timeout");		
		
		digester.addCallMethod("LdapConfiguration/QueryBases/Context",
				"addQueryContext", 1);
		digester.addCallParam("LdapConfiguration/QueryBases/Context", 0);
 					
		// Each EntityType element creates an EntitySpecification on top of the stack, so the
		// Attribute and Objectclass rules below call into it rather than into this configuration.
		digester.addObjectCreate("LdapConfiguration/EntityTypes/EntityType",
						EntitySpecification.class);
		// The element's attributes (e.g. documentType, insertSubContext) go to matching setters on
		// EntitySpecification.
		digester.addSetProperties("LdapConfiguration/EntityTypes/EntityType");
		
		
		Class[] params = new Class[] {String.class, String.class, Boolean.class, Boolean.class, String.class, 
						String.class};
		digester.addCallMethod("LdapConfiguration/EntityTypes/EntityType/Attribute",
						"addAttribute", 6, params);
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Attribute", 0,
						"documentProperty");
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Attribute", 1,
						"ldapID");
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Attribute", 2,
						"isRDN");
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Attribute", 3,
						"must");
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Attribute", 4,
						"mappingMode");
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Attribute", 5,
						"syntaxOID");
		
		digester.addCallMethod("LdapConfiguration/EntityTypes/EntityType/Objectclasses/Objectclass",
				"addObjectclass", 1);
		digester.addCallParam("LdapConfiguration/EntityTypes/EntityType/Objectclasses/Objectclass", 0);		
		
		// This runs when the EntityType element ends, so addEntity receives a fully populated
		// specification.
		digester.addSetNext("LdapConfiguration/EntityTypes/EntityType",
						"addEntity");		
		try {
			digester.parse(new File(pathLdapConfig));
		} catch (Exception e) {
			throw new DatastoreException(new LocalizedString("System", "Error while parsing config-file: " + pathLdapConfig));
		}		
	}
	
	public void setAuthenticationProperties(String useStartTLS, String contextClass) {
		setUseStartTLS(useStartTLS);
		setContextClass(contextClass);
	}
	
	private void setUseStartTLS(String useStartTLS) {
		// Only "true" (ignoring case) yields true; null or any other text yields false.
		useStartTLSAuthentication = (new Boolean(useStartTLS)).booleanValue();
	}
	
	/**
	 * Adds a binding property to the current config. The binding properties are
	 * needed to build a context, which we use to interact with the directory server.
	 * 
	 * 
	 * The values for the constants and the corresponding values are stored in the
	 * projectile ldap configuration file.
	 * 
 	 * @param constantName
	 * @param value
	 */
	public void addBindingProperty(String constantName, String value) {
		bindingProperties.put(constantName, value);
	}
	
	private void setContextClass(String contextClass) {
		try {
			this.contextClass = Class.forName(contextClass);
		} catch (ClassNotFoundException e) {
			// An unknown class name aborts parsing; the constructor turns it into a
			// DatastoreException.
			throw new RuntimeException(e);
		}
	}
		
	public void setConnectionTimeout(String minutes) {
		// A non-numeric value throws NumberFormatException. The default of 1 minute applies when
		// no value is set.
		connectionTimeout = Integer.parseInt(minutes);
	}

	public void setSimpleQueryCache(boolean enable, int timeout) {
		this.useSimpleQueryCache = enable;
		this.simpleQueryCacheTimout = timeout;
	}
	
	public void setConfigPermissions(Boolean update, Boolean add, Boolean delete) {
		// Replaces the map each time, so only the last ConfigPermission element counts. A missing
		// XML attribute may store a null value, which handlePermissionRequest would then unbox.
		permissions = new HashMap();
		permissions.put("update", update);
		permissions.put("add", add);
		permissions.put("delete", delete);		
	}
	
	public void setBaseContext(String baseContext) {
		this.baseContext = baseContext;
	}
	
	/**
	 * This method is called by the config file reading mechanism.
	 * It is called when a <tt>EntitySpecification</tt> object has been created based on information
	 * stored in the ldap config file.
	 * 
	 * @param entitySpec - the EntitySpecification object 
	 */
	public void addEntity(EntitySpecification entitySpec) {
		// Keyed by document type, so a later EntityType with the same type replaces the earlier
		// builder.
		entityBuilders.put(entitySpec.getDocumentType(), new LdapEntityBuilder(entitySpec));
	}
	
	/**
	 * Adds a ldap base context the search space of which will bee considered 
	 * when searches are performed on ldap.
	 * 
	 * @param baseContext
	 */
	public void addQueryContext(String baseContext) {
		queryContexts.add(baseContext);
	}
	
	/**
	 * Returns the current value of the connection timeout. 
	 * The connection timeout is read from the ldap config file and specified in minutes.
	 * 
	 * @return
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * Checks, if a document holds the information needed to build a ldap entry
	 * from it. If the document does not have an entity bulder in this configuration
	 * it returns false.
	 * This implementation only checks the document type.
	 * 
	 * @param doc - a Document that is checked, if the information kept in it can be written to ldap
	 * @return
	 */
	public boolean isValidLdapDocument(Document doc) {
		// This scans all builders although they are keyed by type; the result matches a
		// containsKey(doc.getType()) lookup.
		Iterator iterator = entityBuilders.values().iterator();
		while (iterator.hasNext()) {
			LdapEntityBuilder builder = (LdapEntityBuilder)iterator.next();
			if (builder.getSpecification().getDocumentType().equals(doc.getType())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handles a permission request from LdapGateway.
	 *  
	 * 
	 * @param operation
	 * @return
	 */
	private boolean handlePermissionRequest(String operation) {
		// permissions stays null if the config has no ConfigPermission element, and then no
		// operation is allowed.
		if (permissions == null || !permissions.containsKey(operation)) {
			return false;
		}
		return ((Boolean)permissions.get(operation)).booleanValue();	
	}
	/**
	 * Returns the configured permission on ldap for the ADD operation. 
	 * 
	 * @see LdapConfiguration#setConfigPermissions
	 * @return
	 */
	public boolean isAddEnabled() {
		return handlePermissionRequest("add");
	}
	/**
	 * Returns the configured permission on ldap for the DELETE operation. 
	 * 
	 * @see LdapConfiguration#setConfigPermissions
	 * @return
	 */	
	public boolean isDeleteEnabled() {
		return handlePermissionRequest("delete");
	}
	/**
	 * Returns the configured permission on ldap for the UPDATE operation. 
	 * 
	 * @see LdapConfiguration#setConfigPermissions
	 * @return
	 */
	public boolean isUpdateEnabled() {
		return handlePermissionRequest("update");
	}
	public  Map getBindingProperties() {
		return bindingProperties;
	}
	public boolean useStartTLS() {
		return useStartTLSAuthentication;
	}
	
	public Class getContextClass() {
		return contextClass;
	}
	/**
	 * Returns the <code>LdapEntityBuilder</code> for the given <code>Document</code> doc.
	 * The <code>LdapEntityBuilder</code> is looked up by the type of the Document.
	 * 
	 * @param doc - the <code>Document</code> in question.
	 * @return
	 * @throws InvalidLdapDocumentException
	 */
	public LdapEntityBuilder getEntityBuilder(Document doc) throws InvalidLdapDocumentException {		
		String documentType = doc.getType(); 
		if (documentType != null &&
				 entityBuilders.containsKey(documentType)) {
			return (LdapEntityBuilder)entityBuilders.get(documentType);
		} else {
			throw new InvalidLdapDocumentException("unknown Document-Type");
		}		
	}
	public LdapEntityBuilder getEntityBuilder(String name) throws InvalidLdapDocumentException {		
		if (name != null && entityBuilders.containsKey(name)) {
			return (LdapEntityBuilder)entityBuilders.get(name);
		} else {
			throw new InvalidLdapDocumentException("unknown Document-Type");
		}		
	}
	
	public String getBaseContext() {
		return baseContext;
	}

	/**
	 * Returns a <tt>List</tt> of all <tt>LdapEntityBuilder</tt> objects that are configured. 
	 * 
	 * @return
	 */
	public List getEntityBuilders() {
		// Returns a copy, so callers cannot change the registry through it.
		return new ArrayList(entityBuilders.values());
	}
	/**
	 * Returns the current config value of the simple in-projectile-caching
	 * mechanism for ldap queries. 
	 * Currently, this value is read from the ldap config file.
	 */
	public boolean useSimpleQueryCache() {
		return useSimpleQueryCache;
	}


	public List getQueryContexts() {
		// Returns the live list.
		return queryContexts;
	}
}
