package com.cyteto.v20.application;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * One browser session against a test server: sends the session cookie that the server set last.
 */
public class ClientSession {

	private String cookie;

	/** The answer to a GET of the URL. */
	public String get( String url ) throws IOException {
		return request( url, null );
	}

	/** The answer to a GET of the URL, or to a POST of the JSON body when there is one. */
	public String request( String url, String json ) throws IOException {
		try( InputStream in = open( url, json ).getInputStream() ) {
			return IOUtils.toString( in, StandardCharsets.UTF_8 );
		}
	}

	/** Sends the request and keeps the cookie of the answer, which must be 200. */
	public HttpURLConnection open( String url, String json ) throws IOException {
		return open( url, "application/json", json );
	}

	/** Sends a GET, or a POST of the body of the content type when there is one, and keeps the cookie of the answer, which must be 200. */
	public HttpURLConnection open( String url, String contentType, String body ) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
		if( cookie != null )
			connection.setRequestProperty( "Cookie", cookie );
		if( body != null ) {
			connection.setDoOutput( true );
			connection.setRequestProperty( "Content-Type", contentType );
			try( OutputStream out = connection.getOutputStream() ) {
				out.write( body.getBytes( StandardCharsets.UTF_8 ) );
			}
		}
		assertEquals( url, 200, connection.getResponseCode() );
		String setCookie = connection.getHeaderField( "Set-Cookie" );
		if( setCookie != null && setCookie.startsWith( "JSESSIONID" ) )
			cookie = setCookie.split( ";" )[ 0 ];
		return connection;
	}

}
