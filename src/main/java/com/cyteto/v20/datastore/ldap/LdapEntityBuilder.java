/*
 * Maps one kind of document to LDAP entries and back, driven by an EntitySpecification that lists
 * the object classes, the RDN attribute and, for each mapped attribute, its LDAP id, document
 * property, single or multiple mapping mode, must flag and optional syntax OID. Reading copies
 * search-result attributes into document fields and stores the entry's full DN in the LdapDN
 * field. Load, update and delete then address the entry through that field, so a document must
 * have been read or added before. Writing builds the attribute set for an add and the modification
 * list for an update. The builder also keeps a per-type cache of unfiltered query results that the
 * gateway fills and clears.
 */
package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * 
 * An EntityBuilder is responsible for the automatic transfer of data between
 * a Document and a single LDAP-Entry.
 *
 */
class LdapEntityBuilder {
	
	/**
	 * Shared by every mapping method; the order of its attribute list decides which RDN attribute
	 * wins and the order in which fields are read and written.
	 */
	EntitySpecification specification;
	
	/**
	 * Per-type cache of all entries of this document type before query filtering; null means
	 * nothing is cached.
	 */
	CollectionDocument unfilteredQuery;
	Date unfilteredQuery_timestamp;

	public LdapEntityBuilder( EntitySpecification specification ) {
		this.specification = specification;
	}
	
	/* INFO ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	public EntitySpecification getSpecification() {
		return specification;
	}
	
	/* COMMON LDAP-FIELDS ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	public static final String COMMON_FIELD_DN = "LdapDN";
	public static final String OBJECTCLASS = "objectClass"; 
	
	/**
	 * The LdapDN field is filled by populateDocument from a search result, or by the gateway after
	 * an add, so this only works on documents that went through one of those.
	 */
	public String getFullDN(Document doc) {
		return doc.get(COMMON_FIELD_DN).stringValue();
	}
	
	/**
	 * Returns the RDN-value of the first attribute declared RDN or throws
	 * an exception when no RDN is specified.
	 */
	public String getRDNValue( Document doc ) throws LdapEntityBuilderException {
		
		// Scans in specification order and stops at the first attribute flagged isRDN, so a second
		// RDN attribute is never used.
		Iterator i = specification.getAttributes().iterator();
		while( i.hasNext() ) {
			EntitySpecification.AttributeSpecification attrSpec =
				(EntitySpecification.AttributeSpecification)i.next();
			if( attrSpec.isRDN ) {
				return doc.get(attrSpec.documentProperty).stringValue();
			}
		}
		throw new LdapEntityBuilderException( LdapEntityBuilderException.RDN_MISSING
				+ doc.getType() );
	}
	
	/* READ ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */

	public void populateDocument( Document doc, SearchResult result )  throws LdapEntityBuilderException  {
		// The result must carry its bound object, which the gateway's search controls request
		// through the returning-object flag.
		DirContext entry = (DirContext)result.getObject();
		// Attribute fields are copied first; the DN is set afterwards, so it does not depend on
		// any mapped attribute.
		populateDocument( doc, result.getAttributes() );
		
		// set LDAP-specific fields of Document
		String dn;
		
		try {
			dn = entry.getNameInNamespace();
		}
		catch( NamingException e ) {
			// Only the message of the naming error is carried over.
			throw new LdapEntityBuilderException( e.getMessage() );
			
		}
		doc.setValue( COMMON_FIELD_DN, dn );
	}
	
	public void populateDocument( Document doc, Attributes values )  throws LdapEntityBuilderException {
		// populate
		Iterator i = specification.getAttributes().iterator();
		while( i.hasNext() ) {
			EntitySpecification.AttributeSpecification attrSpec =
				(EntitySpecification.AttributeSpecification)i.next();
			
			Attribute attribute = values.get(attrSpec.ldapID);
			// An attribute missing from the entry leaves the document field as it was instead of
			// clearing it.
			if( attribute == null ) continue;
			
			Value value = null;
			// mapping mode 1: single value, 2: multiple values
			switch( attrSpec.mappingMode ) {
				case EntitySpecification.AttributeSpecification.MAPPING_MODE_SINGLE: 
					String v = null; // the value to be contained into the Document-field
					try {
						// Only the first value is taken, so a multi-valued LDAP attribute mapped
						// in single mode loses its other values.
						v = (attribute!=null)?(String)attribute.get():"";
					} catch( NamingException e ) {
						// A read error yields an empty string, not an exception.
						v = "";
					}
					value = new Value(v);
					break;
				case EntitySpecification.AttributeSpecification.MAPPING_MODE_MULTIPLE:
					ValueList c = new ValueList();
					if( attribute != null ) {
						try {
							NamingEnumeration allValues = attribute.getAll();
							while (allValues.hasMoreElements() ) {
								// If the enumeration fails part way, the values collected so far
								// are still stored.
								c.add( new Value( (String)allValues.nextElement() ) );
							}
						} catch( NamingException e ) {
							// ignored
						}
					}
					value = new Value( c );
					break;
			}
			// For a mapping mode other than single or multiple, value stays null and that null is
			// written to the field.
			doc.setValue( attrSpec.documentProperty, value );
		}
	}
	
	public String getRelativeContext( Document doc, String baseContext ) {
		String relContext = "";
		// Works purely on token counts: for full DN "cn=a,ou=people,dc=x,dc=org" and base
		// "dc=x,dc=org" it keeps 4 - 2 = 2 leading tokens and returns "cn=a,ou=people". The
		// trailing tokens are not compared with the base, and a base longer than the DN gives "".
		String[] fullCTokens = getFullDN( doc ).split(",");
		String[] baseCTokens = baseContext.split(",");
		if( baseCTokens.length == 0 ) return getFullDN( doc );
		
		for( int i=0; i<fullCTokens.length - baseCTokens.length; i++ ) {
			if( i != 0 )
				relContext += ",";
			relContext += fullCTokens[i];
		}
		return relContext;
	}
	
	/*  CREATE ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	  
	/**
	 * Prepares the LDAP-Attributes object for adding the specified 
	 * document to the correct location of the LDAP server.
	 */
	public Attributes prepareAdd( Document doc )  throws LdapEntityBuilderException {
		Attributes attributes = new BasicAttributes();
		// set objectclass attribute
		BasicAttribute oclsA = new BasicAttribute(OBJECTCLASS);
		// Every object class of the specification goes into one multi-valued objectClass
		// attribute.
		Iterator oclsI = specification.getObjectclasses().iterator();
		while( oclsI.hasNext() ) oclsA.add(oclsI.next());
		attributes.put(oclsA);
		
		// set other attributes
		Iterator i = specification.getAttributes().iterator();
		while( i.hasNext() ) {
			EntitySpecification.AttributeSpecification attrSpec =
				(EntitySpecification.AttributeSpecification)i.next();
			String ldapAttribute = attrSpec.ldapID;
			// Handling depends on the value's type, not the mapping mode; values that are neither
			// string nor collection are left out of the entry without an error.
			Value docValue = doc.get(attrSpec.documentProperty);
			// value type 0: string, 7: collection
			if(docValue.getType() == Value.STRING ) {
				String value = docValue.stringValue();
				
				// Required string fields must be non-blank after trimming; optional blank ones are
				// left out of the entry.
				if( attrSpec.must && value.trim().equals("") )
					throw new LdapEntityBuilderException
						("\"Must\"-field is missing: "+ldapAttribute);
				if( value.trim().equals("") ) continue;
				// Conversion happens after the blank check, so only non-blank values are
				// converted.
				if( attrSpec.syntaxOID != null )
					value = FieldConverter.convert( value, attrSpec.syntaxOID );
					
				attributes.put(ldapAttribute, value);
			}
			else if(docValue.getType() == Value.COLLECTION ) {
				ValueList docValueEntries = docValue.collectionValue();
				// An empty collection is rejected when the attribute is marked must and left out
				// of the entry otherwise.
				if( attrSpec.must && docValueEntries.size() == 0 )
					throw new LdapEntityBuilderException
							("\"Must\"-field is missing: "+ldapAttribute);
				if( docValueEntries.size() == 0 ) continue;
				BasicAttribute multipleAttribute = new BasicAttribute(ldapAttribute);
				Iterator<Value> e = docValueEntries.iterator();
				while( e.hasNext() ) {
					// Each element is written as its toString form and converted one by one.
					String v = e.next().toString();
					if( attrSpec.syntaxOID != null )
						v = FieldConverter.convert( v, attrSpec.syntaxOID );
					multipleAttribute.add( v );
				}
				attributes.put( multipleAttribute );
			}
		}
		return attributes;
	}
	
	/* UPDATE ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	
	public ModificationItem[] prepareUpdate( Document doc, Attributes existingEntry ) throws LdapEntityBuilderException {
		List<ModificationItem> modifications = new ArrayList<ModificationItem>();
		
		// loop through all attributes specified in entity-specification
		Iterator i = specification.getAttributes().iterator();
		while( i.hasNext() ) {
			EntitySpecification.AttributeSpecification attrSpec =
				(EntitySpecification.AttributeSpecification)i.next();
			String ldapAttribute = attrSpec.ldapID;
			Value docValue = doc.get(attrSpec.documentProperty);
			Attribute attr = null;
			int action = 0; // 0: no modification needed
			
			if(attrSpec.mappingMode == EntitySpecification.AttributeSpecification.MAPPING_MODE_SINGLE ) {
				// Both the must check and the later blank checks see the value before and after
				// conversion respectively, so the action is chosen from the converted value.
				String value = docValue.stringValue();
				
				if( attrSpec.must && value.trim().equals("") )
					throw new LdapEntityBuilderException
						("\"Must\"-field is missing: "+ldapAttribute);
				if( attrSpec.syntaxOID != null )
					value = FieldConverter.convert( value, attrSpec.syntaxOID );
					
				attr = new BasicAttribute( ldapAttribute, value );
				
				String existingValue = null;
				try {
					Attribute existingAttr = existingEntry.get(ldapAttribute);
					// Only the first existing value is compared; a missing attribute counts as
					// blank.
					existingValue = (existingAttr != null) ? (String)existingAttr.get() : "";
				}
				catch(NamingException e ) {
					existingValue = "";
				}
				
				// Outcome by case: existing blank and new non-blank gives ADD; both non-blank
				// gives REPLACE; existing non-blank and new blank gives REMOVE of the whole
				// attribute; both blank gives no item. An unchanged non-blank value is still
				// replaced.
				if( existingValue.trim().equals("") ) {
					if( !value.trim().equals("") ) action = DirContext.ADD_ATTRIBUTE;
				}
				else {
					if( !value.trim().equals("") ) action = DirContext.REPLACE_ATTRIBUTE;
					else {
						action = DirContext.REMOVE_ATTRIBUTE;
						attr = new BasicAttribute( ldapAttribute );
					}
				}
				
				// Zero marks no change; the DirContext modification constants are 1 to 3.
				if( action != 0 ) {
					ModificationItem mod = new ModificationItem( action , attr );
					modifications.add( mod ); 
				}
			}
			else if( attrSpec.mappingMode == EntitySpecification.AttributeSpecification.MAPPING_MODE_MULTIPLE ) {
				// The existing entry is not consulted here, so multi-valued attributes always
				// produce a modification.
				ValueList docValueEntries = docValue.collectionValue();
				if( attrSpec.must
						&& docValueEntries.size() == 0 )
					throw new LdapEntityBuilderException
							("\"Must\"-field is missing: "+ldapAttribute);
				// All collection elements go into one REPLACE item; an empty collection replaces
				// with no values, which removes the attribute.
				attr = new BasicAttribute( ldapAttribute );
				Iterator<Value> e = docValueEntries.iterator();
				while( e.hasNext() ) {
					String v = e.next().toString();
					if( attrSpec.syntaxOID != null )
						v = FieldConverter.convert( v, attrSpec.syntaxOID );
					attr.add( v );
					
				}
				action = DirContext.REPLACE_ATTRIBUTE;
				ModificationItem mod = new ModificationItem( action , attr );
				modifications.add( mod );
			}
		}
		return modifications.toArray( new ModificationItem[0] );
		
	}
	
	/* QUERY ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	
	public CollectionDocument getCache() {
		// Filled and read by the gateway when its simple query cache is on.
		return unfilteredQuery; 
	}
	/**
	 * Passing null empties the cache, which is how the gateway clears it.
	 */
	public void setCache( CollectionDocument c ) {
		unfilteredQuery = c; 
	}
	
	public Attributes prepareDocTypeQueryAttributes() {
		Attributes match = new BasicAttributes();
		// Matches on the object-class identifier only, not the full object-class list used when
		// adding.
		match.put( new BasicAttribute(OBJECTCLASS, specification.getObjectclassIdentifier()) );
		return match;
	}
	
	public String prepareDocTypeQueryFilter() {
		// For identifier "person" this gives "(&(objectClass=person))".
		return "(&(" + OBJECTCLASS  + "=" + specification.getObjectclassIdentifier() + "))";
	}
	
	/* INSERT/DELETE ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	
	
	public String getInsertContext( Document doc, String baseContext ) throws LdapEntityBuilderException {
		String rdn = null;

		Iterator i = specification.getAttributes().iterator();
		String rdnField = null; 
		
		while( i.hasNext() ) {
			EntitySpecification.AttributeSpecification attrSpec =
				(EntitySpecification.AttributeSpecification)i.next();
			if( attrSpec.isRDN ) {
				rdnField = attrSpec.ldapID;
				// The value is escaped for use in a DN, so for ldapID "cn" and value "Doe, J" the
				// RDN becomes "cn=Doe\, J".
				rdn = rdnField + "=" + Rdn.escapeValue( doc.get(attrSpec.documentProperty).toString() );
				break;
			}
		}
		if( rdnField == null ) throw new LdapEntityBuilderException(
				"No RDN-field specified for document " + doc.getType() + ".");
		if( rdn == null ) throw new LdapEntityBuilderException(
				"The RDN-field \"" + rdnField + "\" of document " + doc.getType() + "must not be empty.");
		
		// For RDN "cn=x", sub-context "ou=people" and base "dc=x,dc=org" this gives "cn=x,
		// ou=people, dc=x,dc=org"; the gateway also stores this string as the document's DN after
		// a successful add.
		return rdn + ", " + specification.getInsertSubContext() + ", " + baseContext;
	}
	
	public String getUpdateContext( Document doc, String baseContext ) throws LdapEntityBuilderException {
		// The DN comes only from the LdapDN field; the base context is not used.
		String dn = doc.get( COMMON_FIELD_DN ).toString();
		if( dn == null
				|| dn.trim().equals("") )
			throw new LdapEntityBuilderException
				( "Impossible to update Entry: DN is not specified" );
		return dn;
	}
	
	public String getDeleteContext( Document doc, String baseContext ) throws LdapEntityBuilderException {
		// The DN comes only from the LdapDN field; the base context is not used.
		String dn = doc.get( COMMON_FIELD_DN ).toString();
		if( dn == null
				|| dn.trim().equals("") )
			throw new LdapEntityBuilderException
				( "Impossible to delete Entry: DN is not specified" );
		return dn;
	}
	
	
	public CollectionDocument toCollectionDocument( NamingEnumeration entries, LdapDatastore datastore ) throws LdapException {
		CollectionDocument cd = new CollectionDocument(datastore.getApplication());
		try {
			while( entries.hasMore() ) {
				SearchResult result = (SearchResult)entries.next();
				// Every result becomes a new document of the specification's type, so documents
				// are created by the application rather than reused.
				Document doc = datastore.getApplication().
						createDocument(datastore,getSpecification().getDocumentType());
				// Errors from populating propagate unchanged, since LdapEntityBuilderException is
				// an LdapException.
				populateDocument( doc, result );
				cd.addDocumentLink(new DocumentLink( doc ));
			}
		} catch( NamingException e ) {
			// A failure while enumerating discards all documents built so far.
			throw new LdapException( e.getMessage() );
		}
		return cd;
	}

}
