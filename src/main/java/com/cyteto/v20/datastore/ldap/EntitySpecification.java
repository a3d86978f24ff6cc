package com.cyteto.v20.datastore.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that holds the meta data required to build an ldap entry (Entity).
 * It represents a single <EntityType> element in the config file.
 * 
 * Instances of this class are created when projectile reads the ldap config file.
 */
public class EntitySpecification {
	
	/**
	 * <code>String</code> identifying the projectile <code>Document</code> type
	 * 
	 * e.g. "BusinessPartner.Person"
	 */
	private String documentType;
		
	/**
	 * <code>String</code> holding a ldap context fragment to be used when an ldap entry is inserted or updated.
	 * 
	 * The <code>String</code> is used when the <code>EntityType</code> element in the config file carries an "insertSubContext="
	 * attribute. 
	 * 
	 * e.g. "cn=Users" or "ou=People"
	 */
	private String insertSubContext;
	
	/**
	 * <code>String</code> identifying the objectclass that implements the equivalent to the
	 * <code>Document</code> type this entity holds the information for. 
	 *  
	 * e.g. "inetOrgPerson"
	 */
	private String objectclassIdentifier;
	
	/**
	 * <code>List</code>, containing <code>String</code>s representing the objectclasses. 
	 * 
	 * This attribute contains the full list of objectclasses that must be added to the ldap entry. 
	 * 
	 */
	private List objectclasses = new ArrayList();
	
	/**
	 * <code>List</code>, containing <code>AttributeSpecification</code>-elements that represent the mapping representation
	 * of the relevant ldap attributeTypes and their corresponding projectile document properties. 
	 * 
	 */
	private List attributes = new ArrayList();

	
	/**
	 * Returns the <code>String</code> held by the <code>documentType</code> property.
	 * @return
	 */
	public String getDocumentType() {
		return documentType;
	}
	
	/**
	 * This is a dummy method for sophisticated handling of ldap context fragments.
	 * 
	 * @param doc
	 * @return
	 */
	public boolean isRDN(String doc) {
		// Always returns false whatever the argument; callers must not rely on it to detect RDN
		// parts.
		return false;
	}
	
	/**
	 * Returns the <code>String</code> held by the <code>insertSubContext</code> property.
	 * 
	 * @return
	 */
	public String getInsertSubContext() {
		return insertSubContext;
	}
	
	/**
	 * Returns a <code>String</code>, holding the objectclass, that identifies the entity on the ldap side.
	 * The <code>String</code> is held by the <code>objectclassIdentifier</code> property.
	 *  
	 * @return
	 */
	public String getObjectclassIdentifier() {
		return objectclassIdentifier;
	}
	
	/**
	 * Returns a <code>List</code> of <code>String</code> objects. Each item is an objectclass
	 * that must be added to the entry when it will be written to ldap.
	 * 
	 * @return
	 */
	public List getObjectclasses() {
		// Returns the live list, so changes by the caller alter this specification.
		return objectclasses;
	}
	
	/**
	 * Returns a <code>List</code> containing <code>AttributeSpecification</code>s. The objects hold the
	 * information necessary to map projectile document properties to ldap attributes, if they are to be added
	 * to the ldap entry. 
	 * Attributes with their must field set to true are mandatory. 
	 * 
	 * @return
	 */
	public List getAttributes() {
		// Returns the live list of AttributeSpecification objects; a caller that adds to it
		// bypasses the mode translation done in addAttribute.
		return attributes;
	}		
	
	/**
	 * Creates and adds an AttributeSpecification object. The parameters are the values of the 
	 * appropriate attributes of the <Attribute> element of the ldap config file. 
	 * 
	 * @param documentProperty
	 * @param ldapID
	 * @param isRDN
	 * @param must
	 * @param mappingMode
	 * @param syntaxOID
	 */
	public void addAttribute(String documentProperty, String ldapID, boolean isRDN, boolean must, String mappingMode,
					String syntaxOID) {
		int mode = AttributeSpecification.MAPPING_MODE_SINGLE;
		// Any value other than exactly "multiple" (case-sensitive) falls back to single mapping
		// mode; a null mappingMode throws NullPointerException here before the attribute is added.
		if (mappingMode.equals("multiple")) mode = AttributeSpecification.MAPPING_MODE_MULTIPLE; 
		// Attributes keep the order of the <Attribute> elements in the config file, and duplicates
		// are not filtered.
		attributes.add(new AttributeSpecification(documentProperty, ldapID, isRDN, mode, must, syntaxOID));		
	}
	
	/**
	 * Adds a <tt>String</tt> object to this entities <tt>objectclasses</tt> property.
	 *
	 * @param objectclass
	 */
	public void addObjectclass(String objectclass) {
		// No check for null or duplicates; the same objectclass can be listed twice.
		objectclasses.add(objectclass);
	}
	
	/**
	 * Sets the <code>String</code> that contains the document type identifying string.
	 * @see EntitySpecification#getDocumentType 
	 * @param documentType
	 */
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	
	/**
	 * Sets the <code>String</code> representing the insert subcontext. 
	 * 
	 * @param insertSubContext
	 */
	public void setInsertSubContext(String insertSubContext) {
		this.insertSubContext = insertSubContext;
	}

	/**
	 * Sets a <code>String</code> that identifies the structural objectclass for this entity.
	 *  
	 * @param objectclassIdentifier
	 */
	public void setObjectclassIdentifier(String objectclassIdentifier) {
		this.objectclassIdentifier = objectclassIdentifier;
	}	
	

	
	/**
	 * An inner class to hold the information necessary to map projectile document properties to
	 * ldap attributes. 
	 *
	 */	
	class AttributeSpecification {
		/**
		 * Fields are package-visible and read directly by code in this package.
		 */
		boolean isRDN;
		boolean must;
		int mappingMode;
		String documentProperty;
		String ldapID;
		String syntaxOID;
		
		/**
		 * Constants used in mappingMode; addAttribute picks between these two only.
		 */
		static final int MAPPING_MODE_SINGLE = 1;
		static final int MAPPING_MODE_MULTIPLE = 2;
		
		public AttributeSpecification(String documentProperty, String ldapID, boolean isRDN, int mappingMode, boolean must,
					String syntaxOID) {
			this.documentProperty = documentProperty;
			this.ldapID = ldapID;
			this.isRDN = isRDN;
			this.mappingMode = mappingMode;
			this.must = must;
			// A blank or whitespace-only syntax OID is stored as null, so later code needs only a
			// null check to see that no conversion applies.
			if (syntaxOID != null &&
				syntaxOID.trim().equals("")) syntaxOID = null;
			this.syntaxOID = syntaxOID;
		}
		
		/**
		 * Returns true, if the attribute is a Relative Distinguished Name (RDN)
		 * 
		 * @return
		 */
		public boolean isRDN() {
			return isRDN;
		}
		
		
	}

	
}
