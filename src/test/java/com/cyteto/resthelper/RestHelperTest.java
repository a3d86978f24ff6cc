/*
 * Checks two REST helpers. One is a request wrapper that lays added headers over a proxied servlet
 * request. The other is per-application properties that are written under a base directory and
 * read back by a new instance.
 */
package com.cyteto.resthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RestHelperTest {


	@Test
	public void addedHeaderReplacesTheRequestHeader() {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put( "X-Application-Key", "old" );
		headers.put( "Accept", "text/xml" );
		// The dynamic proxy answers the three header methods from the map and returns null for any
		// other method, so the wrapper runs without a servlet container; getHeaders gives the
		// single stored value.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
				switch( method.getName() ) {
					case "getHeader": return headers.get( args[ 0 ] );
					case "getHeaders": return Collections.enumeration( Collections.singletonList( headers.get( args[ 0 ] ) ) );
					case "getHeaderNames": return Collections.enumeration( headers.keySet() );
					default: return null;
				}
			} );

		RequestWithAddedHeaders request2 = new RequestWithAddedHeaders( request );
		// The header is added with a lower-case name, yet the asserts find it under the mixed-case
		// name and still count two header names. So the wrapper matches names regardless of case
		// and replaces the old value rather than adding a second name.
		request2.addHeader( "x-application-key", "new" );

		assertEquals( "new", request2.getHeader( "X-Application-Key" ) );
		assertEquals( "new", request2.getHeaders( "x-application-key" ).nextElement() );
		assertEquals( "text/xml", request2.getHeader( "Accept" ) );
		assertEquals( 2, Collections.list( request2.getHeaderNames() ).size() );
	}


	@Test
	public void propertiesAreStoredPerApplication() throws Exception {
		File baseDir = Files.createTempDirectory( "restapps" ).toFile();
		AppProperties.quietMode = true;
		AppProperties properties = new AppProperties( baseDir, "Forum" );
		assertNull( properties.getApplicationKey() );

		properties.setApplicationKey( "key" );
		properties.setRestURL( "http://localhost/rest" );

		// A new instance reads the values back, which shows they were written out and not only
		// held in memory. The Flyer instance over the same directory shows that each application
		// name keeps its own values.
		AppProperties reread = new AppProperties( BaseDir.getBaseDir( baseDir.getPath() ), "Forum" );
		assertEquals( "key", reread.getApplicationKey() );
		assertEquals( "http://localhost/rest", reread.getRestURL() );
		assertNull( new AppProperties( baseDir, "Flyer" ).getRestURL() );
	}

}
