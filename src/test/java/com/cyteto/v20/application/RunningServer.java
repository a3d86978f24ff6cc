package com.cyteto.v20.application;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Starts the server once per test run on a copy of the shipped application directory
 * (MariaDB on localhost, as application/config/JDBC_Default.xml says).
 */
public class RunningServer {

	public static synchronized Server start() throws Exception {
		if( !Server.hasStarted() ) {
			File dir = new File( "target/test-application" );
			FileUtils.deleteDirectory( dir );
			FileUtils.copyDirectory( new File( "application" ), dir );
			ApplicationPath.setPathFromContext( dir.getAbsolutePath() );
			if( !Server.startServer() )
				throw new IllegalStateException( "server did not start" );
		}
		return Server.getServer();
	}

}
