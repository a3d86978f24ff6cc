package com.cyteto.v20.archive;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import org.junit.Test;

/**
 * A document deleted from the Default datastore is kept in the shipped archive that handles it.
 */
public class ArchiveTest {

	@Test
	public void deletedPageIsFoundInTheShippedArchive() throws Exception {
		Server server = RunningServer.start();
		String id = "archive" + System.nanoTime();
		Document page = server.create( "Default", "Page" );
		page.setValue( "Id", id );
		page.setValue( "Name", id );
		page.save( true );
		// the default archive of the datastore
		page.delete( ArchiveManagerContainer.DEFAULT );

		ArchiveManager archive = server.getComponentOfType( ArchiveManagerContainer.class ).getDefault( "Default" );
		CollectionDocument archived = archive.search( id, "Page", null, null, true, page.getApplication() );
		assertEquals( 1, archived.getDocumentCount() );
		assertEquals( id, archived.getDocument( 0 ).stringValue( "Name" ) );
	}

}
