/*
 * Provides a manual socket test tool. It asks on the console for a port, waits for one client, and
 * opens a Swing window: the upper text area holds text to send and the lower one collects the
 * lines received. The main thread reads lines from the current socket into the window until the
 * end marker or end of stream, then accepts the next client and hands that socket to the Gui. The
 * Send button runs on the Swing event thread and writes to whichever socket the Gui holds at that
 * moment.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class TestServer {

    static class Gui {

        /**
         * Socket that Send writes to; main replaces it each time a new client is accepted.
         */
        Socket socket;
        PrintWriter sout;
        JTextArea fromClient;
        JTextArea toClient;

        public Gui( Socket socket ) {
            this.socket = socket;
        }

        public void setSocket( Socket socket ) {
            this.socket = socket;
        }

        /**
         * Must run before showRequest, because it creates the text areas that showRequest appends
         * to.
         */
        public void show()
        throws Exception {

            fromClient = new JTextArea();
            toClient = new JTextArea();

            JFrame frame = new JFrame( "TestServer" );
            frame.getContentPane().setLayout(
                new BoxLayout( frame.getContentPane(), BoxLayout.Y_AXIS ) );

            JSplitPane splitPane =
                new JSplitPane(
                    JSplitPane.VERTICAL_SPLIT,
                    new JScrollPane( toClient ),
                    new JScrollPane( fromClient ) );
                    
            frame.getContentPane().add( splitPane );

            JButton button = new JButton( "Send" );
            button.addActionListener( new ActionListener() {

                public void actionPerformed( ActionEvent e ) {
                    try {
                        // Flushed, not closed: closing the writer would close the socket.
                        sout = new PrintWriter(
                            new OutputStreamWriter( socket.getOutputStream() ) );
                        // println adds a line separator after the whole contents of the upper
                        // area.
                        sout.println( toClient.getText() );
                        sout.flush();
                    } catch ( Exception ex ) {
                        System.out.println( ex );
                    }
                }

            } );

            frame.getContentPane().add( button );
            frame.pack();
            frame.setVisible( true );
        }

        public void showRequest( String request ) {
            // Each line is prefixed with a newline, so the area starts with an empty first line.
            fromClient.setText( fromClient.getText() + "\n" + request );
        }

    }

    public static void main( String[] argv ) throws Exception {

        // setup

        BufferedReader in = new BufferedReader(
            new InputStreamReader( System.in ) );

        System.out.print( "Port > " );
        // The Value starts as an empty INTEGER and is overwritten with the line typed at the prompt. The
        // second ServerSocket argument is the backlog.
        Value port = new Value( Value.INTEGER );
        port.setValue( in.readLine() );

        // start listening

        ServerSocket serverSocket = new ServerSocket( port.intValue(), 400 );
        // Blocks until the first client connects; the window opens only after that.
        Socket socket = serverSocket.accept();

        Gui gui = new Gui( socket );
        gui.show();

        while ( true ) {

            try {

                // receive until end marker or end of stream

                BufferedReader sin = new BufferedReader(
                    new InputStreamReader( socket.getInputStream() ) );

                // Reading stops at a line equal to <EOT/> or at end of stream, where readLine
                // returns null.
                String request = sin.readLine();
                while ( request != null && !request.equals( "<EOT/>" ) ) {
                    gui.showRequest( request );
                    request = sin.readLine();
                }

            } catch ( Exception ex ) {
                ex.printStackTrace();
            }

            // Also after a failed read, the next client is accepted. The previous socket is not
            // closed before the next one is accepted.
            socket = serverSocket.accept();
            // Redirects the Send button to the newest client.
            gui.setSocket( socket );
        }

    }
}
