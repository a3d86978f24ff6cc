package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * A resolver for documents.
 */
public interface DocumentResolver {

	/**
	 * Unlike load(), also reports access failures.
	 */
	public Document resolveDocument( DocumentLink documentLink ) throws DataNotFoundException, AccessException;
	
	
	/**
	 * Loads a specific doc by link.
	 */
	public Document load( DocumentLink documentLink ) throws DataNotFoundException;
	
	
	/**
	 * Loads a specific doc by type and link.
	 */
	public Document load( String type, DocumentLink documentLink ) throws DataNotFoundException;

	
	/**
	 * Returns the caption.
	 */
	public String getCaption( DocumentLink documentLink, boolean significant );

	
	/**
	 * Returns the icon name.
	 */
	public String getIcon( DocumentLink documentLink );

	
	
	/**
	 * Loads all items that match a query.
	 */
	public CollectionDocument loadAll( Query query );

	
	
}
