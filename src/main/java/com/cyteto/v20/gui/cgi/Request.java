package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.gui.cgi.base.RequestSizeException;
import com.cyteto.v20.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedFileInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of one request, read from the query, the form or a multipart body. An uploaded
 * file is kept in a temporary file; its parameter holds the name the client gave the file.
 * The body is read on first access, so the size check can come before it.
 */
public class Request {

  public static final String CONTENT_TYPE = "Content-Type";
  public static final String MULTIPART_FORM_DATA = "multipart/form-data";

  private HttpServletRequest servletRequest;
  private long maxRequestSize;
  private Map<String, String> parameters;
  private Map<String, File> files = new HashMap<String, File>();


  /**
   * A request without a servlet request; its parameters are set by the caller.
   */
  public Request() {
    parameters = new LinkedHashMap<String, String>();
  }


  public Request( HttpServletRequest req, long maxRequestSize ) {
    this.servletRequest = req;
    this.maxRequestSize = maxRequestSize;
  }


  public HttpServletRequest getServletRequest() {
    return servletRequest;
  }


  public void checkRequestValidity() throws RequestSizeException {
    long size = servletRequest.getContentLengthLong();
    if( size > maxRequestSize ) {
      throw new RequestSizeException( size, maxRequestSize );
    }
  }


  /**
   * The first value of the parameter, or the client's file name for an uploaded file; null if
   * absent.
   */
  public String get( String name ) {
    return parameters().get( name );
  }


  public void setParameter( String name, String value ) {
    parameters().put( name, value );
  }


  public Set<String> getParameterNames() {
    return parameters().keySet();
  }


  /**
   * Names of the parameters of the tag with the given id, those that start with "Id_<id>.".
   */
  public Set<String> getParameterNamesForId( String id ) {
    Set<String> result = new LinkedHashSet<String>();
    String prefix = "Id_" + id + ".";
    for( String name : getParameterNames() ) {
      if( name.startsWith( prefix ) ) result.add( name );
    }
    return result;
  }


  public boolean isFile( String name ) {
    parameters();
    return files.containsKey( name );
  }


  public File getFile( String name ) {
    parameters();
    return files.get( name );
  }


  private Map<String, String> parameters() {
    if( parameters == null ) {
      parameters = new LinkedHashMap<String, String>();
      String contentType = servletRequest.getContentType();
      try {
        if( contentType != null && contentType.toLowerCase().startsWith( MULTIPART_FORM_DATA ) ) {
          readMultipart( contentType );
        }
      }
      catch( IOException | MessagingException ex ) {
        throw new IllegalStateException( "Cannot read request body", ex );
      }
      for( Enumeration<String> names = servletRequest.getParameterNames(); names.hasMoreElements(); ) {
        String name = names.nextElement();
        if( !parameters.containsKey( name ) ) parameters.put( name, servletRequest.getParameter( name ) );
      }
    }
    return parameters;
  }


  private void readMultipart( final String contentType ) throws IOException, MessagingException {
    String encoding = servletRequest.getCharacterEncoding();
    if( encoding == null ) encoding = "UTF-8";
    final File body = File.createTempFile( "request", ".tmp" );
    // Without a declared length checkRequestValidity cannot see the size, so the copy checks it.
    final boolean unchecked = servletRequest.getContentLengthLong() == -1;
    try {
      try( InputStream in = servletRequest.getInputStream(); OutputStream out = new FileOutputStream( body ) ) {
        byte[] buffer = new byte[8192];
        long total = 0;
        for( int n; ( n = in.read( buffer ) ) != -1; ) {
          total += n;
          if( unchecked && total > maxRequestSize ) throw new IOException( "Request body exceeds " + maxRequestSize + " bytes" );
          out.write( buffer, 0, n );
        }
      }
      final SharedFileInputStream shared = new SharedFileInputStream( body );
      try {
        MimeMultipart multipart = new MimeMultipart( new DataSource() {
          // The parser closes the stream it reads: it gets one of its own, the parts share the file.
          public InputStream getInputStream() { return shared.newStream( 0, -1 ); }
          public OutputStream getOutputStream() throws IOException { throw new IOException( "read only" ); }
          public String getContentType() { return contentType; }
          public String getName() { return body.getName(); }
        } );
        for( int i = 0; i < multipart.getCount(); i++ ) {
          readPart( multipart.getBodyPart( i ), encoding );
        }
      }
      finally {
        shared.close();
      }
    }
    finally {
      body.delete();
    }
  }


  private void readPart( BodyPart part, String encoding ) throws IOException, MessagingException {
    String[] disposition = part.getHeader( "Content-Disposition" );
    if( disposition == null ) return;
    ContentDisposition cd = new ContentDisposition( disposition[0] );
    String name = header( cd.getParameter( "name" ), encoding );
    if( name == null ) return;
    String fileName = header( cd.getParameter( "filename" ), encoding );
    InputStream in = part.getInputStream();
    if( fileName != null ) {
      // A file input left empty sends an empty file name: no file.
      if( fileName.length() == 0 || parameters.containsKey( name ) ) return;
      File file = File.createTempFile( "upload", ".tmp" );
      file.deleteOnExit();
      try( OutputStream out = new FileOutputStream( file ) ) {
        FileUtils.pipe( in, out );
      }
      files.put( name, file );
      parameters.put( name, fileName );
    }
    else if( !parameters.containsKey( name ) ) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      FileUtils.pipe( in, out );
      parameters.put( name, out.toString( encoding ) );
    }
  }


  /**
   * Header values are read as ISO-8859-1; the client wrote them in the request's encoding.
   */
  private static String header( String value, String encoding ) throws IOException {
    return value == null ? null : new String( value.getBytes( StandardCharsets.ISO_8859_1 ), encoding );
  }
}
