/*
 * Runs against the shared server and its Default datastore to check the archive. A page deleted
 * with the default archive must be found by a search of that archive. A delete whose archive copy
 * cannot be saved must fail. A recreate whose save fails must not report the page as recreated. A
 * link to an archive that does not exist must not be found, and the config lookup must skip files
 * whose names only start with the type. The failure cases are forced by temporarily adding a
 * listener to the singleton DatastoreEventManager that throws on creation or change.
 */
package com.cyteto.v20.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.archive.impl.ArchiveDocument;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A document deleted from the Default datastore is kept in the shipped archive that handles it.
 */
public class ArchiveTest {

	@Test
	public void deletedPageIsFoundInTheShippedArchive() throws Exception {
		Server server = RunningServer.start();
		// The nanoTime suffix keeps the Id apart from pages saved by earlier runs or other tests
		// in the same database.
		String id = "archive" + System.nanoTime();
		Document page = server.create( "Default", "Page" );
		page.setValue( "Id", id );
		page.setValue( "Name", id );
		page.save( true );
		// the default archive of the datastore
		page.delete( ArchiveManagerContainer.DEFAULT );

		ArchiveManager archive = server.getComponentOfType( ArchiveManagerContainer.class ).getDefault( "Default" );
		// Searches the archive by the Id for documents of type Page. Exactly one archived copy
		// must match.
		CollectionDocument archived = archive.search( id, "Page", null, null, true, page.getApplication() );
		assertEquals( 1, archived.getDocumentCount() );
		assertEquals( id, archived.getDocument( 0 ).stringValue( "Name" ) );
	}

	/**
	 * The listener throws when an ArchiveDocument is created, which makes the archive copy fail.
	 * The delete must pass that failure on as an ApplicationException.
	 */
	@Test( expected = ApplicationException.class )
	public void aDeleteWhoseArchiveCopyFailsToSaveFails() throws Exception {
		Server server = RunningServer.start();
		Document page = server.create( "Default", "Page" );
		page.setValue( "Id", "archivefails" + System.nanoTime() );
		page.save( true );
		DatastoreListener failing = new DatastoreListener() {
			public void wasCreated( Document doc ) {
				if ( doc instanceof ArchiveDocument )
					throw new IllegalStateException( "archive full" );
			}
			public void wasChanged( Document doc ) { }
			public void wasDeleted( Document doc ) { }
		};
		// The listener lives in a singleton shared by all tests on the server, so it is removed in
		// finally whatever the delete does.
		DatastoreEventManager.getInstance().addListener( failing );
		try {
			page.delete( ArchiveManagerContainer.DEFAULT );
		} finally {
			DatastoreEventManager.getInstance().removeListener( failing );
		}
	}

	@Test
	public void aRecreatedPageWhoseSaveFailsIsNotReturnedAsRecreated() throws Exception {
		Server server = RunningServer.start();
		UserApplication su = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		// The script is run as su before the page is created and deleted with that user.
		su.performAction( "bshfile:CreateCreatorsGroup.java" );
		String id = "recreate" + System.nanoTime();
		Document page = su.create( "Default", "Page" );
		page.setValue( "Id", id );
		page.save( true );
		page.delete( ArchiveManagerContainer.DEFAULT );
		ArchiveManager archive = server.getComponentOfType( ArchiveManagerContainer.class ).getDefault( "Default" );
		// The archived copy of the page just deleted is taken as the first search hit.
		Document archived = archive.search( id, "Page", null, null, true, su ).getDocument( 0 );
		DatastoreListener failing = new DatastoreListener() {
			public void wasCreated( Document doc ) { }
			// The listener throws only on a change to the page with this Id, so the save that
			// recreates it fails.
			public void wasChanged( Document doc ) {
				if ( id.equals( doc.stringValue( "Id" ) ) )
					throw new IllegalStateException( "disk full" );
			}
			public void wasDeleted( Document doc ) { }
		};
		DatastoreEventManager.getInstance().addListener( failing );
		try {
			// A recreate whose save failed must leave nothing in the returned collection.
			assertEquals( 0, new ArchiveDocument( archived ).recreateAll( su ).getDocumentCount() );
		} finally {
			DatastoreEventManager.getInstance().removeListener( failing );
		}
	}

	@Test( expected = DataNotFoundException.class )
	public void aLinkToNoArchiveIsNotFound() throws Exception {
		Server server = RunningServer.start();
		// Archive_None names no archive, so looking up the archived document must throw
		// DataNotFoundException.
		server.getComponentOfType( ArchiveManagerContainer.class ).getArchiveDocument( "0", new DocumentLink( "Archive_None", "Page", new Value( 1 ) ), server );
	}

	@Test
	public void archiveConfigsLeaveOutFilesOfAnotherType() throws Exception {
		Server server = RunningServer.start();
		File config = new File( Fullname.fullname( "config/ArchiveConfig_Default.xml" ) );
		// a file of another type whose name begins with "ArchiveConfig"
		File other = new File( config.getParentFile(), "ArchiveConfigCopy_Default.xml" );
		FileUtils.copyFile( config, other );
		try {
			List<Document> configs = ConfigDatastore.getInstance( server ).getConfigDocuments( "ArchiveConfig" );
			assertEquals( 1, configs.size() );
			assertNotNull( configs.get( 0 ) );
		} finally {
			// The copy is removed in finally so later runs see only the shipped file.
			other.delete();
		}
	}

}
