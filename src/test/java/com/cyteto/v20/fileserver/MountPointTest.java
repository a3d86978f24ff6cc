/*
 * Serves files of a mount point over HTTP in an embedded Jetty. Two files, one of them in a
 * subfolder, are written under data/mount, and a MountPoint named docs that points there is saved
 * in the Clients datastore as su. The test logs in through the login servlet and then reads both
 * files under /dirs/docs with the same ClientSession. The finally block stops Jetty, removes the
 * mount point and logs out.
 */
package com.cyteto.v20.fileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.ClientSession;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.cms.CMSPagesTest;
import com.cyteto.v20.document.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * A mount point created through the program (clients datastore) serves its files under /dirs to
 * a session that su logged in to.
 */
public class MountPointTest {

	/**
	 * One session object carries both the login request and the file requests that follow it.
	 */
	private ClientSession session = new ClientSession();

	@Test
	public void filesOfMountPointAreServed() throws Exception {
		RunningServer.start();
		UserApplication app = new UserApplication( AccessManager.getInstance().findUserByLogin( "su", "0", true ) );
		FileUtils.write( new File( Fullname.fullname( "data/mount/a.txt" ) ), "first file", StandardCharsets.UTF_8 );
		FileUtils.write( new File( Fullname.fullname( "data/mount/sub/b.html" ) ), "<b>second</b>", StandardCharsets.UTF_8 );
		Document mountPoint = app.create( "Clients", "MountPoint" );
		mountPoint.setValue( "Name", "docs" );
		// The Url is the same relative path the two files were written under.
		mountPoint.setValue( "Url", "data/mount" );
		assertTrue( mountPoint.save( true ) );
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server( 0 );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setContextPath( "/projectile" );
		context.addServlet( CMSPagesTest.LoginServlet.class, "/login" );
		context.addServlet( DirectoryServlet.class, "/dirs/*" );
		jetty.setHandler( context );
		jetty.start();
		try {
			String base = "http://localhost:" + ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort() + "/projectile/";
			session.get( base + "login?login=su&password=su&clientId=0&gui=4" );
			assertEquals( "first file", session.get( base + "dirs/docs/a.txt" ) );
			// A file in a subfolder is served through the nested path with its markup unchanged.
			assertEquals( "<b>second</b>", session.get( base + "dirs/docs/sub/b.html" ) );
		} finally {
			jetty.stop();
			mountPoint.remove();
			app.logout();
		}
	}

}
