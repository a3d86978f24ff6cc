/*
 * Exception for a disallowed document type, extending CollectionException, optionally with a
 * message.
 */
package com.cyteto.v20.document;

public class DocumentTypeNotAllowedException extends CollectionException {

	public DocumentTypeNotAllowedException() { }
	public DocumentTypeNotAllowedException( final String message ) { super( message ); }

}
