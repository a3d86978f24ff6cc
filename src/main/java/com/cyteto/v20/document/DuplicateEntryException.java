package com.cyteto.v20.document;

/**
 * Signals that an entry being added to a collection is already present.
 */
public class DuplicateEntryException extends CollectionException {
	
	/**
	 * Creates a new DuplicateEntryException.
	 * 
	 */
	public DuplicateEntryException() {
		super();	
	}
	
	
	/**
	 * Creates a new DuplicateEntryException.
	 * 
	 */	
	public DuplicateEntryException( final String message ) {
		super( message );	
	}
}
