/*
 * Converts an object into a document link value. With a datastore set, the object's text becomes
 * the key of a link to that datastore and document type; otherwise the object's text is parsed as
 * a complete link.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.ObjectToValueAdapter;
import com.cyteto.v20.document.Value;

public class StringToDocumentLinkAdapter implements ObjectToValueAdapter
{


	private String datastore;
	private String documentType;


	public StringToDocumentLinkAdapter( String datastore, String documentType )
	{
		this.datastore = datastore;
		this.documentType = documentType;
	}


	public StringToDocumentLinkAdapter()
	{
	}


	@Override
	public Value getValue( Object object )
	{

		if ( datastore != null )
		{
			Value key = object == null ? new Value ( Value.STRING ) : new Value ( object.toString () );
			return new Value ( new DocumentLink ( datastore, documentType, key ) );
		}
		else
		{

			try
			{
				// object + "" turns null into the text "null" before parsing, and unparsable text
				// yields a null link value rather than an exception.
				return new Value ( new DocumentLink ( object + "" ) );
			}
			catch ( MalformedDocumentLinkException ex )
			{
				return new Value ( Value.DOCUMENT_LINK ); // NULL
			}

		}

	}

}
