package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

/**
 * 
 * Understands the operations to communicate with an LDAP service.
 *
 */
public class LdapGateway {
	/**
	 * The configuration used by this gateway.
	 */
	LdapConfigurable config;
	
	Date lastAccess;

	
	/**
	 * Is set after having acknowledged successful authentication.
	 */
	DirContext context = null;
	
	LdapDatastore datastore;
	
	/**
	 * Constructs a LdapGateway for the given configuration.
	 * On construction, the connection to the server is not
	 * activated yet.
	 */
	public LdapGateway( LdapConfigurable config, LdapDatastore datastore ) {
		this.config = config;
		this.datastore = datastore;
	}
	
	private void bind() throws LdapException {
		// Binding happens once; a context is reused until dispose() clears it.
		if( context != null ) return;
		config.getContextClass();
		Map props = config.getBindingProperties();
		
		// authentication-model dependent binding strategy
		if( props.get("SECURITY_AUTHENTICATION").equals("simple") ) {
			simpleAuthentication( props );
		}
		else {
			throw new LdapException( "Unsupported authentication mode." );
		}
	}
	
	private void simpleAuthentication( Map props ) throws LdapException {
		try {
			Class contextClass = config.getContextClass();
			Class contextI = Class.forName("javax.naming.Context");
			props = config.getBindingProperties();
			Hashtable envelope = new Hashtable();
			Set keys = props.keySet();
			Iterator i = keys.iterator();
			// map property names to the values of the javax.naming.Context constants
			while( i.hasNext() ) {
				String key = (String)i.next();
				// Each property key must be the name of a public field of javax.naming.Context,
				// e.g. "SECURITY_AUTHENTICATION"; an unknown name fails the whole bind.
				Field f = contextI.getField(key);
				Object k = f.get(null);
				String v = (String)props.get(key);
				envelope.put(k,v);
			}
			// The configured context class must offer a (Hashtable, Control[]) constructor.
			Constructor constructor = contextClass.getConstructor(new Class[]{Hashtable.class,Control[].class});
			context = (DirContext)constructor.newInstance( new Object[]{envelope,null} );
		}
		catch( Exception e ) {
			// Every failure, including reflection errors, collapses into this one message; the
			// cause is dropped.
			throw new LdapException( "Could not bind to server." );
		}
	}
	
	public void dispose() {
		try {
			// Nothing to close if no bind has happened yet.
			if( context != null ) context.close();
		}
		catch( NamingException e ) {
		}
		context = null;
	}
	
	/**
	 * When a Problem occurs during searching process, this method will
	 * throw a LdapException to indicate error-description.
	 */
	private NamingEnumeration searchByFilter( String filter ) throws LdapException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope( SearchControls.SUBTREE_SCOPE );
		controls.setReturningObjFlag( true );
		
		NamingEnumeration e = null;
		try {
			e = context.search( config.getBaseContext(), filter, controls );
		}
		catch( NamingException ex ) {
			throw new LdapException( "Error while doing search operation: " 
					+ ex.getExplanation() );
		}
		return e;
	}

	/**
	 * Deletes an entry from the Ldap-Server
	 */
	public void deleteEntry( Document doc ) throws LdapException {

		// catch problems violating configuration
		if( !config.isDeleteEnabled() )
			throw new LdapPermissionDeniedException
				( LdapPermissionDeniedException.CONFIG_CONFLICT_DELETE );
		
		bind();
		
		LdapEntityBuilder builder = config.getEntityBuilder(doc);
		deleteLeaf( builder.getDeleteContext(doc, config.getBaseContext()) );
	}
	
	/**
	 * This method will throw a Exception:
	 * - when LDAP-Configuration prohibits updating entry
	 */
	public void updateEntry( Document doc ) throws LdapException {
		
		// catch problems violating configuration
		if( !config.isUpdateEnabled() )
			throw new LdapPermissionDeniedException
				( LdapPermissionDeniedException.CONFIG_CONFLICT_UPDATE );
		
		bind();
		LdapEntityBuilder builder = config.getEntityBuilder(doc);
		// The current entry is read first so prepareUpdate can decide between add, replace and
		// remove for each attribute.
		Attributes existingEntry = getUniqueEntry( doc );
		ModificationItem[] mods = builder.prepareUpdate( doc, existingEntry );
		
		try {
			context.modifyAttributes( builder.getUpdateContext(doc, config.getBaseContext()), mods );
		} catch (NamingException e) {
			throw new LdapException( "Problem: permission denied or duplicate RDN or access problem" );
		}
	}
	
	/**
	 * The procedure delegates behaviour dependent on type of Document
	 * to the EntityBuilder assigned to the Document in the Datastore.
	 * 
	 * This method will throw a Exception:
	 * - when Ldap-Configuration prohibits adding Entry
	 */
	public void addEntry( Document doc ) throws LdapException {
		
		//	 catch problems violating configuration
		if( !config.isAddEnabled() )
			throw new LdapPermissionDeniedException
				( LdapPermissionDeniedException.CONFIG_CONFLICT_ADD );
		
		bind();
		LdapEntityBuilder builder = config.getEntityBuilder(doc);
		Attributes attributes = builder.prepareAdd( doc );

		String insertContext = builder.getInsertContext( doc, config.getBaseContext() );
		
		DirContext newEntry = null;
		try {
			newEntry = context.createSubcontext( 
					insertContext,
					attributes );
		}
		catch (NamingException e) {
			e.printStackTrace();
			throw new LdapException( "Permission denied or duplicate RDN or access problem" );
		}
		try {
			newEntry.close();
		}
		catch( NamingException e ) {
		}
		// set path
		String fullDN = insertContext;
		doc.setValue( LdapEntityBuilder.COMMON_FIELD_DN, new Value( fullDN ) );
	}
	
	public void loadDocument(Document doc) throws LdapException {
		bind();
		LdapEntityBuilder builder = config.getEntityBuilder(doc);
		
		Attributes entry = getUniqueEntry( doc );
		builder.populateDocument( doc, entry );
	}
	
	/**
	 * Returns the LDAP-entry addressed by the DN field of the given document.
	 */
	private Attributes getUniqueEntry( Document doc ) throws LdapException {
		return getEntryByRelativeContext( doc );
	}
	
	private Attributes getEntryByRelativeContext( Document doc )
				throws LdapEntityNotIdentifiableException,
					InvalidLdapDocumentException {
		LdapEntityBuilder builder = config.getEntityBuilder(doc);
		
		// Despite the method name, the full DN is used, resolved against the bound context.
		String relC = builder.getFullDN(doc);
		
		try {		
			return context.getAttributes(relC);
		}
		catch( NamingException e ) {
			throw new LdapEntityNotIdentifiableException
				( "Error while trying to load entry: "  + relC );
		}
		
	}
	
	
	/**
	 * Deletes the entry located at the given context.
	 */
	private void deleteLeaf( String subContext ) throws LdapException {
		try {
			context.destroySubcontext( subContext );
		} catch( NamingException e ) {
			throw new LdapException( subContext );
		}
	}
	

	
	/* QUERY ----------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	
	/**
	 * Performs a datastore-query on the Ldap-Application: the entries of each
	 * requested document type are filtered by the query and added to the
	 * given collection.
	 */
	public void performQuery( CollectionDocument coll, Query q ) throws LdapException {
		bind();
		
		List builders = getBuilders( q.getDocumentTypes() );
		Iterator i = builders.iterator();
		while( i.hasNext() ) {
			LdapEntityBuilder builder = (LdapEntityBuilder)i.next();
			// The type filter is run on the server; the query conditions are applied in memory
			// afterwards.
			CollectionDocument allEntries = getAllEntries( builder );
			
			CollectionDocument filteredEntries = allEntries.filterDocuments2(q);
			coll.add( filteredEntries, false );
		}
	}
	
	/**
	 * Returns a CollectionDocument containing all entries where the type-spec-filter
	 * has been applied. But no further query-parameter has been applied
	 */
	private CollectionDocument getAllEntries( LdapEntityBuilder builder ) throws LdapException {

		CollectionDocument docTypeEntries = null;
		
		// A cached result is returned as is, so server changes stay invisible until clearCache is
		// called.
		if( config.useSimpleQueryCache() ) {
			docTypeEntries = builder.getCache();
			if( docTypeEntries != null ) {
				return docTypeEntries;
			}
		}
		
		// no internal cache has been found
		docTypeEntries = queryQuerySpace( builder );

		// update internal cache
		if( config.useSimpleQueryCache() ) {
			builder.setCache(docTypeEntries);
		}
		return docTypeEntries;
	}


	
	private CollectionDocument queryQuerySpace( LdapEntityBuilder builder ) throws LdapException {
		CollectionDocument allEntries = new CollectionDocumentImpl(datastore.getApplication());
		Iterator i = config.getQueryContexts().iterator();
		while( i.hasNext() ) {
			String queryContext = (String)i.next();
			SearchControls controls = new SearchControls();
			controls.setSearchScope( SearchControls.SUBTREE_SCOPE );
			controls.setReturningObjFlag( true );
			try {
				String filter = builder.prepareDocTypeQueryFilter();
				NamingEnumeration entries = context.search(
							queryContext,
							filter,
							controls);
				allEntries.add( builder.toCollectionDocument(entries,datastore),
						false );
			}
			catch( NamingException e ) {
				e.printStackTrace();
				// skip
			}
		}
		return allEntries;
	}
	
	/**
	 * Returns a List<LdapEntityBuilder> on the basis of the given typeSpec.
	 * 
	 */
	private List getBuilders( List templateNames ) throws LdapException {
		List docTypes = new ArrayList();
		if( templateNames == null || templateNames.size() == 0 ) {
			docTypes.addAll( config.getEntityBuilders() );
			return docTypes;
		}
		
		// Always true here, since the empty and null case returned above.
		if( templateNames != null && templateNames.size() > 0 ) {
			Iterator i = templateNames.iterator();
			while( i.hasNext() ) {
				String docType = (String)i.next();
				docTypes.add( config.getEntityBuilder(docType) );
			}

		}
		return docTypes;
	}

	
	/*  CACHE ---------------------------------------------------------------------------
	 *   -------------------------------------------------------------------------------
	 */
	/**
	 * Forces the clearing of cache.
	 */
	public void clearCache() {
		if( config.useSimpleQueryCache() ) {
			clearSimpleCache();
		}
	}

	private void clearSimpleCache() {
		List builders = config.getEntityBuilders();
	if(builders==null){
			return;
		}
		Iterator i =builders.iterator();
		while (i.hasNext()) {
			LdapEntityBuilder b = (LdapEntityBuilder) i.next();
			b.setCache(null);
		}
	}

}
