package com.cyteto.v20.userpref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.watch.WatchUtils;

import org.junit.Test;

/**
 * The personal settings of a user (template config/templates/userpref/PersonalSettings_.xml) are
 * created, saved with a watch and loaded again; its listener ties them to the user and creates the
 * timed action that checks the watches.
 */
public class PersonalSettingsJobTest {

	@Test
	public void personalSettingsSaveAndReloadWithAWatch() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		Document settings = PersonalSettings.load( application, true );
		DocumentLink watch = new DocumentLink( "Rights", "User", new Value( User.SUPERUSER ) );
		settings.setValue( "Watch1", watch );
		settings.save( true );

		Document loaded = PersonalSettings.load( application, false );
		assertEquals( settings.getPrimaryKey(), loaded.getPrimaryKey() );
		assertEquals( watch, loaded.documentLinkValue( "Watch1" ) );
		Query query = Query.create( false, "TimedAction" );
		query.add( Query.exp( "TimedAction", "=", new Value( WatchUtils.TIMED_ACTION ) ) );
		assertNotNull( application.perform( query, "Default" ).getDocument( 0 ) );
	}

}
