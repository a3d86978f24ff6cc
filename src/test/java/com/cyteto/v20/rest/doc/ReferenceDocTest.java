/*
 * Renders ReferenceDoc pages with a fresh Restlet request whose reference attribute names the
 * page. It checks that there are ten references and that each page has its name as heading and
 * exactly one head element. It also checks the status code page and the text shown for an unknown
 * name.
 */
package com.cyteto.v20.rest.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.rest.ModuleContainer;

import java.util.Collections;

import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;

public class ReferenceDocTest {


	private String page( final String name ) throws Exception {
		final ReferenceDoc doc = new ReferenceDoc( new Context(), new ModuleContainer(), "API", Collections.<String>emptyList() );
		final Request request = new Request( Method.GET, "http://localhost/rest/doc/reference/" + name );
		request.setRootRef( new org.restlet.data.Reference( "http://localhost/rest" ) );
		request.getAttributes().put( "reference", name );
		final Response response = new Response( request );
		doc.handle( request, response );
		return response.getEntity().getText();
	}


	@Test
	public void everyReferenceHasItsPage() throws Exception {
		assertEquals( 10, Reference.getReferences().size() );
		for ( final Reference reference : Reference.getReferences() ) {
			final String html = page( reference.getName().toLowerCase() );
			assertTrue( html, html.contains( "<h1>" + reference.getName() + "</h1>" ) );
			// split with limit -1 keeps trailing empty parts, so the number of pieces minus one
			// counts the occurrences of <head>.
			assertEquals( 1, html.split( "<head>", -1 ).length - 1 );
		}
		assertTrue( page( "StatusCode" ).contains( "DATA_NOT_FOUND" ) );
		assertTrue( page( "nothing" ).contains( "Reference nothing not available" ) );
	}

}
