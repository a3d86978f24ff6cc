package com.cyteto.v20.application;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.mail.MailerDaemon;
import com.cyteto.v20.multiclient.ClientId;

import org.junit.Test;

/**
 * The admin action "reload server configuration" runs scripts/Action_ReloadConfigs.java: the
 * server, with the container of client 0, reads its configuration documents again and brings up
 * the daemons of its Daemon documents (config/Daemon_Mailer.xml) again.
 */
public class ReloadConfigsJobTest {

	@Test
	public void reloadScriptReloadsTheServer() throws Exception {
		Server server = RunningServer.start();
		assertTrue( server.getDaemon( "Mailer" ) instanceof MailerDaemon );
		assertTrue( server.getDaemon( "Mailer" ).isWorking() );
		server.getComponentOfType( "0", ClientId.class );
		Object systemProperties = server.getSystemProperties();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		application.performAction( "bshclass:Action_ReloadConfigs.java" );
		assertNotSame( systemProperties, server.getSystemProperties() );
		assertTrue( server.getDaemon( "Mailer" ).isWorking() );
	}

}
