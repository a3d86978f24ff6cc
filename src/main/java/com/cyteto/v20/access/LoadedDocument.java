package com.cyteto.v20.access;

import com.cyteto.v20.document.Document;

/**
 * A document with access, retrieved from the Storage class.
 */
public class LoadedDocument implements Access {

	
	private Document document;
	
	
	/**
	 * Creates a loaded document with access control.
	 * @param document A document.
	 */
	public LoadedDocument( Document document ) throws AccessException {
		// Only an access level of exactly 0 is refused here, while the other constructor refuses
		// anything below 1.
		if ( document.getAccess()==ACCESS_DENIED )
			throw new AccessException( document );
		this.document = document;
	}


  /**
   * Creates a loaded document with optional access control.
   * @param document A document.
   * @param useAccessControl Whether to perform access control or not.
   */
  public LoadedDocument( Document document , boolean useAccessControl ) throws AccessException {
    // Access is refused only when checking is requested, the level is below 1, and the application
    // has access control switched on.
    if ( useAccessControl && document.getAccess() < EXISTENCE && document.getApplication().accessControl() )
      throw new AccessException( document );
    this.document = document;
  }

  
	/**
	 * Gets the document.
	 * @return A document.
	 */
	public Document getDocument() {
		return this.document;
	}

  
	/**
	 * By default, only cached documents return true.
	 */
	public boolean fromCache() {
		return false;
	}
	
}
