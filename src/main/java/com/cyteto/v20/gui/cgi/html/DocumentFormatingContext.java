/*
 * Velocity context whose lookups prefer the document's localized field values over ordinary
 * entries; the document itself sits under document, which a document field of that name would
 * shadow.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.v20.document.Document;

import org.apache.velocity.VelocityContext;

/**
 * Velocity context that retrieves values from a document.
 */
public class DocumentFormatingContext extends VelocityContext
{

	private static final long serialVersionUID = 1L;

	private Document document;

	public DocumentFormatingContext( Document document )
	{
		this.document = document;
		super.put( "document", document );
	}

	@Override
	public Object get( String key )
	{
		if( document.has( key ) )
		{
			return document.getLocalizedValue( key );
		}
		else
		{
			return super.get( key );
		}
	}
}
