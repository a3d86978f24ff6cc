/*
 * XML datastore of per-client configuration documents, which adds itself to its application's
 * datastores on construction. A lookup first loads the client's own document. When that is
 * missing, client "0" copies the document from the shared ConfigDatastore and any other client
 * copies client 0's document. Each copy is saved as new, so later lookups find it directly.
 */
package com.cyteto.v20.application.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * The clients datastore. It contains per-client configuration.
 * 
 */

public class ClientsDatastore extends XMLDatastore implements ApplicationComponent, Startable {

	private static final long serialVersionUID = 1;
	public static String DATASTORE_NAME = "Clients";

	private ConfigDatastore configDatastore;

	public ClientsDatastore( Application application, ConfigDatastore configDatastore, DocumentPoolConfig documentPoolConfig ) {
		super( application, DatastoreConfigs.get( DATASTORE_NAME ), documentPoolConfig );
		this.configDatastore = configDatastore;
		application.getDatastores().add( this );
	}

	public Document getConfigDocument( String documentType, String name ) {
		return getConfigDocument( application.getClientId(), documentType, name );
	}

	public Document getConfigDocument( String clientId, String documentType, String name ) {
		return getConfigDocument( clientId, documentType, name, true );
	}

	/**
	 * Example: client "7" asks for a document that is absent in both client 7 and client 0. The
	 * recursive call for "0" copies it from the config datastore and saves it under client 0, then
	 * that document is copied and saved under client 7. clientId must be non-null. With
	 * copyFromConfigDatastore false, a missing document returns null.
	 */
	public Document getConfigDocument( String clientId, String documentType, String name,
			boolean copyFromConfigDatastore ) {
		Document configDocument = getConfigDocumentImpl( clientId, documentType, name );
		if( configDocument == null && copyFromConfigDatastore ) {
			if( clientId.equals( "0" ) ) {
				configDocument = configDatastore.getConfigDocument( documentType, name );
				if( configDocument != null ) {
					// Return a new document which isn't bound to
					// the datastore the original document belongs to
					configDocument = new Document( configDocument );
					// Bind the copy to this datastore.
					configDocument.setDatastore( this );
					// Set client id.
					configDocument.setClientId( clientId );
					// Mark as new
					configDocument.setChangeState( ChangeState.New );
					// Persist - Saves in client 0 datastore
					try {
						// A failed save is only logged; the unsaved copy is still returned, here
						// and in the base-client branch below.
						configDocument.save( true );
					} catch( Exception ex ) {
						application.log( ex,
								"Error while copying " + documentType + " '" + name + "' from config datastore client '" + clientId
										+ "'" );
					}
				}
			} else {
				configDocument = getConfigDocument( "0", documentType, name );
				if( configDocument != null ) {
					// Return a new document
					configDocument = new Document( configDocument );
					// Set client id.
					configDocument.setClientId( clientId );
					// Mark as new
					configDocument.setChangeState( ChangeState.New );
					// Persist
					try {
						configDocument.save( true );
					} catch( Exception ex ) {
						application.log( ex,
								"Error while copying " + documentType + " '" + name + "' from base client to client '" + clientId
										+ "'" );
					}
				}
			}
		}
		return configDocument;
	}

	private Document getConfigDocumentImpl( String clientId, String documentType, String name ) {
		DocumentLink link = new DocumentLink( getName(), documentType, new Value( name ) );
		// Access checks are switched off for this internal lookup. Any load failure, not only a
		// missing document, is reported as null, which sends the caller down the copy path.
		link.setAccessControl( false );
		try {
			return load( clientId, link ).getDocument();
		} catch( Exception ex ) {
			return null;
		}
	}

	public void start() {
	}

	public void stop() {
	}

	public static ClientsDatastore getInstance( Application application ) {
		return application.getComponentOfType( ClientsDatastore.class );
	}

}
