package com.cyteto.v20.archive;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.Arrays;

import org.junit.Test;

/**
 * A document deleted while an archive handles its datastore is kept in that archive.
 */
public class ArchiveTest {

	@Test
	public void deletedUserIsFoundInTheArchive() throws Exception {
		Server server = RunningServer.start();
		long id = 2000000 + System.currentTimeMillis() % 1000000000;
		String name = "Archive" + id;
		Document config = server.create( "Config", "ArchiveConfig" );
		config.setValue( "Name", name );
		config.setValue( "Active", true );
		config.setValue( "Dir", "data/" + name );
		config.setValue( "DefaultHandlerFor", new ValueList( Arrays.asList( new Value( "Rights" ) ) ) );
		config.setValue( "IncludedTypes", new ValueList( Arrays.asList( new Value( "Rights,User" ) ) ) );
		config.save( true );
		ArchiveManagerContainer archives = server.getComponentOfType( ArchiveManagerContainer.class );
		archives.reload();
		archives.getConfig().setActive( true );
		Application application = new ComponentApplication( "0" );
		// as a datastore with SupportArchive set
		application.getDatastore( "Rights" ).setArchiveOn( true );
		try {
			Document user = application.create( "Rights", "User" );
			user.setValue( "Id", (int)id );
			user.setValue( "Login", "arc" + id );
			user.save( true );
			user.delete( null );

			CollectionDocument archived = archives.get( name ).search( null, "User", null, null, true, application );
			assertEquals( 1, archived.getDocumentCount() );
			assertEquals( "arc" + id, archived.getDocument( 0 ).stringValue( "Login" ) );
		} finally {
			application.getDatastore( "Rights" ).setArchiveOn( false );
			archives.getConfig().setActive( false );
			config.delete( null );
			archives.reload();
		}
	}

}
