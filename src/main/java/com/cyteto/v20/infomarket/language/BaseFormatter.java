/*
 * Resolves a document link string into a LinkToDocument status object that formatters use to
 * render document references. getLinkToDocument looks the document up through the stored
 * application. Parse failures, missing data and access exceptions each become a flag on the result
 * rather than propagating, so callers only inspect the flags and the display name.
 */
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;

public abstract class BaseFormatter implements Formatter {
	
	protected Application application;
	
	public BaseFormatter( Application application ) {
		
		this.application = application;
		
	}
	
	public LinkToDocument getLinkToDocument( String documentLinkString ) {
		
		LinkToDocument result = new LinkToDocument();
		
		try {
			
			DocumentLink documentLink = new DocumentLink( documentLinkString );
			Document document = application.getDocument( documentLink );
			// the display name is shown from a lower access level than the link itself
			if ( document.getAccess() < Access.READ ) {
				result.setAccessDenied( true );
			}
			// Both checks run on the same access value. At EXISTENCE level but below READ, the
			// result gets the denied flag and a display name. Below EXISTENCE it gets the denied
			// flag and no name.
			if ( document.getAccess() >= Access.EXISTENCE ) {
				result.setDisplayName( document.getDisplayName( true ) );
			}
			
		} catch ( MalformedDocumentLinkException ex ) {
			
			result.setMalformedLink( true );
			
		} catch ( DataNotFoundException ex ) {

			result.setNotFound( true );
			
		} catch ( AccessException ex ) {
			
			result.setAccessDenied( true );
			
		}
		
		return result;
		
	}

}
