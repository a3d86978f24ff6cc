/*
 * Exception for a document type that was not found, extending DocumentException, optionally with a
 * message.
 */
package com.cyteto.v20.document;

public class DocumentTypeNotFoundException extends DocumentException {

	public DocumentTypeNotFoundException() { }
	public DocumentTypeNotFoundException( final String message ) { super( message ); }

}
