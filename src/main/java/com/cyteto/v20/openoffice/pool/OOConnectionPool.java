/*
 * Limits OpenOffice use to one connection at a time through a static semaphore with a single
 * permit. fetch waits for the permit up to a timeout taken from a system property. It then builds
 * a socket, debug or bootstrap connection according to the config and connects it if it is not yet
 * connected. Every failure after the permit is taken releases the permit before the exception is
 * rethrown. A caller that gets a connection must hand it back through release, which disconnects
 * it and returns the permit. The semaphore is static, so the limit covers every pool instance in
 * the JVM.
 */
package com.cyteto.v20.openoffice.pool;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.OOConfig;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOConnectionType;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.openoffice.connect.BootstrapConnection;
import com.cyteto.v20.openoffice.connect.DebugUrlOpenOfficeConnection;
import com.cyteto.v20.openoffice.connect.UrlConnection;
import com.cyteto.v20.openoffice.util.DeploymentUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.TimeoutException;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Hands out {@link OOConnection}s, one at a time.
 */
public class OOConnectionPool implements ServerComponent {


	private OOConfig config;


	public OOConnectionPool( OOConfig config ) {
		this.config = config;
	}


	/**
	 * Only one OpenOffice connection may be in use at a time. This
	 * semaphore will need to be acquired for each request.
	 */
	public static Semaphore openOfficeInstance = new Semaphore( 1, false );


	public OOConnection fetch() throws TimeoutException, InterruptedException, OOException {

		// The wait is read in seconds from the system property and defaults to 60 when the
		// property is unset.
		int semaphoreTimeout = Value.toInt( System.getProperty( "bsm.openoffice.timeout.semaphore",
			"60" ) );

		// Capture OpenOffice instance
		if ( !openOfficeInstance.tryAcquire( 1, semaphoreTimeout, TimeUnit.SECONDS ) )
			throw new TimeoutException( new LocalizedString( "OpenOffice", "OpenOffice is busy" ) );

		// define the connection
		OOConnection connection = null;
		// Every failure path from here on returns the permit. Without that, the single permit
		// would be lost and every later fetch would time out.
		try {
		if ( this.config.getConnectionType() == OOConnectionType.Type.SOCKET ) {
			String executable = this.config.getOfficeExecutable();
			// An explicitly configured executable takes precedence, and DeploymentUtils searches
			// for one only when none is set.
			File executableFile = null;
			if ( executable != null )
				executableFile = new File( executable );
			else
				executableFile = DeploymentUtils.findOOExecutableFile();

			connection = UrlConnection.createSocketConnection( this.config.getHost(),
				this.config.getPort(), this.config.getExtraArgs(), executableFile );

		} else if ( this.config.getConnectionType() == OOConnectionType.Type.DEBUG ) {
			String executable = this.config.getOfficeExecutable();
			File executableFile = null;
			if ( executable != null )
				executableFile = new File( executable );
			else
				executableFile = DeploymentUtils.findOOExecutableFile();

			// The result has the form "socket,host=<host>,port=<port>", and any extra args are
			// appended after one more comma.
			String connectString = "socket" + ",host=" + this.config.getHost() + ",port=" +
				NumberUtils.formatInt( this.config.getPort() );
			if ( this.config.getExtraArgs() != null )
				connectString += "," + this.config.getExtraArgs();
			connection = DebugUrlOpenOfficeConnection.getConnection( connectString, executableFile );
		} else
			connection = BootstrapConnection.create();
		} catch ( Throwable t ) {
			openOfficeInstance.release( 1 );
			// Rethrowing a Throwable compiles because Java's precise rethrow limits it to what the
			// try body can throw.
			throw t;
		}

		// Connects only connections that are not yet connected, and returns the permit if
		// connecting fails.
		if ( !connection.isConnected() )
			try {
				connection.connect();
			} catch ( Throwable ex ) {
				openOfficeInstance.release( 1 );
				throw ex;
			}

		return connection;
	}


	/**
	 * Will be called by the processes that use a certain pool.
	 */
	public void release( OOConnection connection ) {
		// A null connection is neither disconnected nor counted. The finally block returns the
		// permit even if disconnect throws.
		try {
			if ( connection != null )
				connection.disconnect();
		} finally {
			if ( connection != null )
				openOfficeInstance.release( 1 );
		}
	}


	@Override
	public void reload() {

	}


	/**
	 * Looks up the pool registered as a component on the running server instead of building a new
	 * one.
	 */
	public static OOConnectionPool getInstance() {
		return Server.getServer().getComponentOfType( OOConnectionPool.class );
	}


}
