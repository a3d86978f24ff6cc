package com.cyteto.v20.document;

/**
 * Thrown when a document could not be saved because it is not valid.
 */
public class ValidityException extends DocumentException {


	private static final long serialVersionUID = 1L;

	private transient Document document;


	public ValidityException( Document document ) {
		super( "Document " + document + " is not valid" );
		this.document = document;
	}


	public Document getDocument() {
		return document;
	}


}
