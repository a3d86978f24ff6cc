package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

/**
 * A cached document.
 */
public class CachedDocument extends LoadedDocument {
	
	
	/**
	 * Creates a cached document.
	 * @param document A document.
	 */
	public CachedDocument( Document document ) throws AccessException {
		super( document );
	}


	/**
	 * Creates a cached document with access control switch.
	 * @param document A document.
	 * @param useAccessControl Whether to perform access control or not.
	 */
	public CachedDocument( Document document , boolean useAccessControl ) throws AccessException {
		super( document , useAccessControl );
	}

  
	/**
	 * Always true.
	 */
	@Override
	public boolean fromCache() {
		// Cached documents are told apart from other loaded documents only by this flag.
		return true;
	}
	
}
