/*
 * Both tests create documents of the datastore and type named by the client manager's config, set
 * ClientId and call acceptChange. Then they read getValidity: null means the value was accepted,
 * non-null means refused. The first test saves a client and builds a DocumentBasedClient from the
 * stored copy; the second only checks the value after acceptChange.
 */
package com.cyteto.v20.multiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.impl.DocumentBasedClient;

import org.junit.Test;

/**
 * The client type that config/ClientManagerConfig_Default.xml names (SystemClient in the Default
 * datastore, joined to ClientTemplateActions) takes a second client; an id the client manager
 * cannot use is refused.
 */
public class ClientTypeJobTest {

	@Test
	public void secondClientIsCreatedAndABadIdRefused() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		ClientManagerConfig config = ClientManager.getInstance().getConfig();
		// The remainder keeps at most eight digits of the time. For example, 1700000012345 %
		// 100000000 is 12345, which gives "c12345".
		String id = "c" + System.currentTimeMillis() % 100000000;
		Document client = application.create( config.getClientDatastore(), config.getClientDocumentType() );
		client.setValue( "ClientId", id );
		client.setValue( "Name", "Second client" );
		// AcceptChange runs the document's checks; getValidity returns null when none of them
		// failed.
		client.acceptChange();
		assertNull( client.getValidity() );
		client.save( true );
		try {
			// The id read back through DocumentBasedClient from the stored document must equal the
			// id that was set.
			assertEquals( id, new DocumentBasedClient( application.getDocument( client.createDocumentLink() ), config ).getId() );

			Document bad = application.create( config.getClientDatastore(), config.getClientDocumentType() );
			// The test expects this value to be refused; this document is never saved.
			bad.setValue( "ClientId", "no-such id" );
			bad.acceptChange();
			assertNotNull( bad.getValidity() );
		} finally {
			// Only the saved client needs deleting; the refused document was never saved.
			client.delete( null );
		}
	}

	@Test
	public void clientIdIsStoredNormalized() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		ClientManagerConfig config = ClientManager.getInstance().getConfig();
		String id = "n" + System.currentTimeMillis() % 100000000;
		Document client = application.create( config.getClientDatastore(), config.getClientDocumentType() );
		// AcceptChange must trim the padding. For example, " n12345 " comes back as "n12345".
		client.setValue( "ClientId", " " + id + " " );
		client.acceptChange();
		assertNull( client.getValidity() );
		assertEquals( id, client.stringValue( "ClientId" ) );
	}

}
