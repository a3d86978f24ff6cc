package com.cyteto.v20.application;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.SystemOut;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TestServerTest {


	/**
	 * The port is read from the console; a client can then connect and send lines (the window needs a display).
	 */
	@Test
	public void listensOnThePortTyped() throws Exception {
		int port;
		try( ServerSocket free = new ServerSocket( 0 ) ) {
			port = free.getLocalPort();
		}
		InputStream in = System.in;
		System.setIn( new ByteArrayInputStream( ( port + "\n" ).getBytes() ) );
		try {
			String out = SystemOut.of( () -> {
				Thread server = new Thread( () -> {
					try {
						TestServer.main( new String[ 0 ] );
					} catch( Throwable ex ) {
						// without a display the window cannot open
					}
				} );
				server.setDaemon( true );
				server.start();
				try( Socket client = connect( port ); PrintWriter to = new PrintWriter( client.getOutputStream(), true ) ) {
					to.println( "hello" );
					to.println( "<EOT/>" );
				}
			} );
			assertEquals( "Port > ", out );
		} finally {
			System.setIn( in );
		}
	}


	private static Socket connect( int port ) throws Exception {
		for( int i = 0; ; i++ ) {
			try {
				return new Socket( "localhost", port );
			} catch( java.net.ConnectException ex ) {
				if( i == 100 )
					throw ex;
				Thread.sleep( 100 );
			}
		}
	}

}
