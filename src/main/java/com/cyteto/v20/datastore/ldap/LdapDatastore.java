package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.AbstractDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.cyteto.v20.document.mapping.action.MappingActionExecuter;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.XMLConfiguredTemplateMappingProcessor;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.util.List;
import java.util.Set;

/**
* LdapDatastore
* 
* An implemented Subclass of abstract <tt>Datastore</tt>.
* 
* Methods are overridden with functions that cause ldap 
* counterparts to the substituted <tt>Datastore</tt> methods 
* get invoked.
* 
* The <tt>LdapGateway</tt> is the corresponding link to ldap.
* 
*
* 
* @see Datastore
* @see LdapGateway
*
*/
public class LdapDatastore extends AbstractDatastore implements MappingEnabledDatastore {

	LdapGateway ldap;
	TemplateMappingProcessor mappingProcessor;
	String mappingProcPath;
	boolean isInitialized = false;
	
	public LdapDatastore(String name, Application application,
						DataViewService dataViewService, LdapConfigurable config, String mappingProcPath,
						DatastoreConfiguration conf, DocumentPoolConfig poolConfig) {
		
		super(	application,
				dataViewService,
				conf,
				poolConfig,
				DatastoreEventManager.getInstance(),
				createTranslator( application ),
				createLocalTime( application )
		);

		ldap = new LdapGateway(config, this);
		this.mappingProcPath = mappingProcPath;
	}

	/**
	 * Inits, if not yet done.
	 */
	private synchronized void init() {
		// Lazy init runs on first use because the default datastore may not exist yet when this
		// constructor runs. The method is synchronized, so concurrent first calls build one
		// processor and all see it fully built.
		if ( isInitialized ) return;
						
		mappingProcessor = new XMLConfiguredTemplateMappingProcessor(
							mappingProcPath, application.getDefaultDatastore(), this);
		
		isInitialized = true;	
	}

	/**
	 * establishes a connection to ldap, reads the data from ldap and uses
	 * these data to fill a document. The document must have its <tt>LdapDN</tt>
	 * property set to a valid ldap DN String.
	 */	
	public void loadImpl(Document doc) throws DataNotFoundException {
		init();
		
		try {
			ldap.loadDocument(doc);
		} catch (LdapException e) {
			// The LdapException cause is dropped; every load failure is reported as not found.
			throw new DataNotFoundException(doc);
		}		
	}
	
	/**
	 * Loads an LDAP entry as if it would be a local document. 
	 * @return 
	 * @throws DataNotFoundException
	 * @throws AccessException
	 */
	public LoadedDocument loadImpl(String username, DocumentLink link) throws DataNotFoundException, AccessException {
		init();

		// Check document type
		if ( Templates.getTemplate(application, getName(), link.getDocumentType()) == null ) {
			throw new DataNotFoundException( link, new LocalizedString("Error",
					"Unknown document type '$0' (Template wrong or missing?)", link.getDocumentType() ) );
		}
							
		Document doc = application.createDocument(this, link.getDocumentType() );					
		// The first key of the link is used as the DN that loadDocument reads.
		doc.setValue("LdapDN", Links.getFirstKey(application, link) );
		
		loadImpl( doc );
		
		link.setDocument( doc );

		return new com.cyteto.v20.access.LoadedDocument( doc );
	}
	
	public boolean insertImpl(Document doc) throws DuplicateKeyException, DatastoreException {
		init();
		
		try {
			ldap.addEntry(doc);
		} catch (LdapException e) {
			// dissolve() throws the failure as a datastore exception.
			e.dissolve();
			
			return false;
		}		
		return true;
	}

	/**
	 * dontWrite is ignored; the whole entry is sent to ldap.
	 */
	public boolean updateImpl(Document doc, Set<String> dontWrite) throws DataNotFoundException, DatastoreException {
		init();

		try {
			ldap.updateEntry(doc);
		} catch (LdapException e) {
			e.dissolve();

			return false;
		}
		return true;
	}

	public void deleteImpl(Document doc, String archiveDatastoreName)
				throws DataNotFoundException, DatastoreException {
        init();

		try {
			ldap.deleteEntry(doc);
		} catch (LdapException e) {
			// dissolve() throws the failure as a datastore exception.
			e.dissolve();
		}		
	}

    @SuppressWarnings("unchecked")
	public CollectionDocument queryImpl(Query query, QueryIterator iterator) {
        init();

        CollectionDocument coll = new CollectionDocument(application);
		try {
			ldap.performQuery(coll, query);
		} catch (LdapException e) {
			throw new RuntimeException(e);
		}
	
		for (Document doc : (List<Document>) coll.toList()) {
			// Every document gathered is passed on, with the access control of the query.
			iterator.iterate(doc, query.getAccessControl());
		}

		return coll;
    }
	
	/**
	 * Method to legally put a <tt>Document</tt> into the workflow of the
	 * default Datastore. 
	 * 
	 * It works by:
	 * 		- loading the entry from ldap (using the field mapping information
	 * 				from the given mapping processor), 
	 * 		- updating the given default Datastore document from the loaded entry
	 */
	public void load(Document defaultDSdoc, TemplateMappingProcessor mappingProcessor)
				throws DatastoreException {
		
		init();
		
		// Builds an ldap-side query document from the fields of the default datastore document,
		// using the mapping.
		Document ldapDoc = mappingProcessor.prepareCustomDSDocumentQuery(defaultDSdoc);
		
		loadByAttributes(ldapDoc);
		
		MappingActionExecuter action = new Action_UpdateDefaultDSDocument(ldapDoc, defaultDSdoc, mappingProcessor);
		action.execute();
	}

	public void loadByAttributes(Document customDSDocument) throws DataNotFoundException {
		init();
		
		Query docQuery = Query.buildQueryFromDocument(customDSDocument);			
		CollectionDocument result = query( docQuery );
		
		// exactly one matching entry is required
		if (result.getDocumentCount() != 1) {
			throw new DataNotFoundException(customDSDocument);
		}
		// Copies the single hit into the query document in place, so load() then reads the loaded
		// values from it.
		customDSDocument.cloneFrom(result.getDocument(0), true, false, false);
	}

	public TemplateMappingProcessor getTemplateMappingProcessor() {
		init();
		return mappingProcessor;
	}

	public LdapGateway getLDAPGateway() {
		return ldap;
	}
	
	public void checkStructureImpl(boolean addNewFields) { }

	public boolean isInitializedForClient(Client client, boolean forLogin) {
		return true;
	}

	public void initialize( Client client, Client parent, MemoryLog log ) { }

	public void deleteClientData(Client client) { }

	public Datastore newInstance() {
		// Reuses the config of this instance's gateway.
		return new LdapDatastore( name, application, getDataViewService(),
				ldap.config,  mappingProcPath, getConfig(), getDocumentPoolConfig() );
	}
	
}
