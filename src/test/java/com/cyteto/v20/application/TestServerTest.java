package com.cyteto.v20.application;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.SystemOut;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class TestServerTest {


	/**
	 * The port is read from the console; a client can then connect and send lines (the window needs a display).
	 */
	@Test
	public void listensOnThePortTyped() throws Exception {
		String out = SystemOut.of( () -> {
			try( Socket client = serve(); PrintWriter to = new PrintWriter( client.getOutputStream(), true ) ) {
				to.println( "hello" );
				to.println( "<EOT/>" );
			}
		} );
		assertEquals( "Port > ", out );
	}


	/**
	 * Send delivers the upper text to the client, which stays connected; after its end the next
	 * client's lines are shown (only with a display, e.g. under xvfb-run).
	 */
	@Test
	public void afterSendTakesTheLinesOfAFurtherClient() throws Exception {
		Assume.assumeFalse( "no display", GraphicsEnvironment.isHeadless() );
		Socket first = serve();
		PrintWriter to = new PrintWriter( first.getOutputStream(), true );
		to.println( "first" );
		Container pane = window( "first" ).getContentPane();
		SwingUtilities.invokeAndWait( () -> {
			area( pane, true ).setText( "answer" );
			( (JButton)pane.getComponent( 1 ) ).doClick();
		} );
		assertEquals( "answer", new BufferedReader( new InputStreamReader( first.getInputStream() ) ).readLine() );
		to.println( "<EOT/>" );
		try( Socket further = connect( first.getPort() ) ) {
			new PrintWriter( further.getOutputStream(), true ).println( "further" );
			window( "further" );
		}
		first.close();
	}


	/** Starts TestServer on a free port, typed at its prompt, and connects a client. */
	private static Socket serve() throws Exception {
		int port;
		try( ServerSocket free = new ServerSocket( 0 ) ) {
			port = free.getLocalPort();
		}
		InputStream in = System.in;
		System.setIn( new ByteArrayInputStream( ( port + "\n" ).getBytes() ) );
		try {
			Thread server = new Thread( () -> {
				try {
					TestServer.main( new String[ 0 ] );
				} catch( Throwable ex ) {
					// without a display the window cannot open
				}
			} );
			server.setDaemon( true );
			server.start();
			return connect( port );
		} finally {
			System.setIn( in );
		}
	}


	/** The TestServer window whose lower text shows the line, waiting up to ten seconds. */
	private static JFrame window( String line ) throws Exception {
		for( int i = 0; i < 100; i++, Thread.sleep( 100 ) )
			for( Frame frame : Frame.getFrames() )
				if( frame instanceof JFrame && ( (JFrame)frame ).getRootPane() != null // null while another thread builds it
						&& ( (JFrame)frame ).getContentPane().getComponentCount() == 2
						&& area( ( (JFrame)frame ).getContentPane(), false ).getText().contains( "\n" + line ) )
					return (JFrame)frame;
		throw new AssertionError( "no window shows " + line );
	}


	/** The window's upper (to the client) or lower (from the client) text. */
	private static JTextArea area( Container pane, boolean upper ) {
		JSplitPane split = (JSplitPane)pane.getComponent( 0 );
		return (JTextArea)( (JScrollPane)( upper ? split.getTopComponent() : split.getBottomComponent() ) ).getViewport().getView();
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
