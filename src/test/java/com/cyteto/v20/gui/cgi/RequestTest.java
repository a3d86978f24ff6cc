/*
 * Runs an embedded Jetty server with one servlet that parses each request through Request and
 * echoes back what it found, so each test checks parsing over real HTTP. start runs once before
 * the tests and stop once after; the static jetty field is shared by them and by post, which reads
 * the port Jetty picked. The reply puts an optional "too large" line first, then one line per
 * parameter in the order getParameterNames gives, then the names matched for the query's id.
 */
package com.cyteto.v20.gui.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.gui.cgi.base.RequestSizeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests posted through the container to a servlet that reads them with Request.
 */
public class RequestTest {

  private static Server jetty;

  /**
   * Answers with the parameters Request read, one "name=value" line each; a file parameter
   * adds its content, the parameter "id" lists the names of that tag.
   */
  public static class EchoServlet extends HttpServlet {
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse res ) throws IOException {
      // Every multipart body posted below is longer than the 100 given here, which is why the
      // tests expect the size check to fail for them.
      Request request = new Request( req, 100 );
      StringBuilder reply = new StringBuilder();
      try {
        // A failed check is only noted in the reply, and parameters are still read afterwards;
        // readsMultipartFieldsAndFiles expects both the note and the fields.
        request.checkRequestValidity();
      }
      catch( RequestSizeException ex ) {
        reply.append( "too large\n" );
      }
      for( String name : request.getParameterNames() ) {
        reply.append( name + "=" + request.get( name ) );
        if( request.isFile( name ) )
          reply.append( " file:" + new String( Files.readAllBytes( request.getFile( name ).toPath() ), StandardCharsets.UTF_8 ) );
        reply.append( "\n" );
      }
      // With id=3, Id_3.b.Name is listed but Id_31.b.Name is not, as readsFormFields checks, so a
      // name must match the id exactly and not just begin with it.
      if( request.get( "id" ) != null )
        reply.append( "for id: " + request.getParameterNamesForId( request.get( "id" ) ) );
      res.setContentType( "text/plain; charset=UTF-8" );
      res.getWriter().print( reply );
    }
  }


  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the operating system choose a free port, which post reads back from the first
    // connector.
    jetty = new Server( 0 );
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet( EchoServlet.class, "/echo" );
    jetty.setHandler( context );
    jetty.start();
  }


  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
  }


  private static String post( String query, String contentType, String body ) throws IOException {
    int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
    HttpURLConnection connection = (HttpURLConnection)new URL( "http://localhost:" + port + "/echo?" + query ).openConnection();
    connection.setDoOutput( true );
    connection.setRequestProperty( "Content-Type", contentType );
    // The body stream is closed before getInputStream, which sends the request and waits for the
    // reply. That call throws for an error status, so post serves only requests the servlet
    // answers normally.
    try( OutputStream out = connection.getOutputStream() ) {
      out.write( body.getBytes( StandardCharsets.UTF_8 ) );
    }
    try( InputStream in = connection.getInputStream() ) {
      return IOUtils.toString( in, StandardCharsets.UTF_8 );
    }
  }


  @Test
  public void readsMultipartFieldsAndFiles() throws Exception {
    // The parts are a non-ASCII text field, a file with a non-ASCII name and a bare newline inside
    // its content, and a file part with an empty filename.
    String body = "--B\r\nContent-Disposition: form-data; name=\"Id_7.Field.0.Name\"\r\n\r\nGrüße\r\n"
      + "--B\r\nContent-Disposition: form-data; name=\"file_1\"; filename=\"Äpfel.txt\"\r\n"
      + "Content-Type: text/plain\r\n\r\nline 1\nline 2\r\n"
      + "--B\r\nContent-Disposition: form-data; name=\"file_2\"; filename=\"\"\r\n"
      + "Content-Type: application/octet-stream\r\n\r\n\r\n"
      + "--B--\r\n";
    String reply = post( "id=7", "multipart/form-data; boundary=B", body );
    assertTrue( reply, reply.startsWith( "too large\n" ) );
    assertTrue( reply, reply.contains( "Id_7.Field.0.Name=Grüße\n" ) );
    assertTrue( reply, reply.contains( "file_1=Äpfel.txt file:line 1\nline 2\n" ) );
    // The part with an empty filename yields no parameter at all.
    assertFalse( reply, reply.contains( "file_2" ) );
    assertTrue( reply, reply.contains( "id=7\n" ) );
    // Only the field named with Id_7 belongs to id 7.
    assertTrue( reply, reply.endsWith( "for id: [Id_7.Field.0.Name]" ) );
  }


  @Test
  public void refusesChunkedMultipartBodyOverLimit() throws Exception {
    String body = "--B\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n"
      + new String( new char[ 200 ] ).replace( '\0', 'x' ) + "\r\n--B--\r\n";
    int port = ( (ServerConnector)jetty.getConnectors()[ 0 ] ).getLocalPort();
    HttpURLConnection connection = (HttpURLConnection)new URL( "http://localhost:" + port + "/echo" ).openConnection();
    connection.setDoOutput( true );
    // Chunked mode sends no Content-Length, so the body size is only known while the body is read.
    connection.setChunkedStreamingMode( 64 );
    connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=B" );
    try( OutputStream out = connection.getOutputStream() ) {
      out.write( body.getBytes( StandardCharsets.UTF_8 ) );
    }
    // getResponseCode is used instead of post because it returns the 500 status rather than
    // throwing.
    assertEquals( 500, connection.getResponseCode() );
  }


  @Test
  public void readsFormFields() throws Exception {
    String reply = post( "id=3", "application/x-www-form-urlencoded", "Id_3.b.Name=x&Id_31.b.Name=y" );
    // Exact equality also fixes the order: the query parameter comes before the form fields.
    assertEquals( "id=3\nId_3.b.Name=x\nId_31.b.Name=y\nfor id: [Id_3.b.Name]", reply );
  }
}
