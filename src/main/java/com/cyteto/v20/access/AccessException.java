package com.cyteto.v20.access;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Exception to be thrown if access to a document is denied.
 */

public class AccessException extends BsmException {

	private static final long serialVersionUID = 1L;

	private DocumentLink documentLink;
	private Document document;


	/**
	 * Creates AccessException with a simple standard message.
	 */

	public AccessException( DocumentLink documentLink ) {

		// Uses the category "Error" while the Document constructor uses "Access"; both leave the
		// other target field null.
		super( new LocalizedString( "Error", "Access to document '$0' is denied", documentLink ));
		this.documentLink = documentLink;

	}


	/**
	 * Creates AccessException with a custom message.
	 */

	public AccessException( DocumentLink documentLink, LocalizeableObject message ) {

		super( message );
		this.documentLink = documentLink;

	}


	/**
	 * Creates AccessException with a simple standard message.
	 */

	public AccessException( Document document ) {

		// Only document is set here, so getDocumentLink returns null for exceptions built from a
		// Document.
		super( new LocalizedString( "Access", "Access to document '$0' is denied", document ));
		this.document = document;

	}


	/**
	 * Creates AccessException with a custom message.
	 */

	public AccessException( Document document, LocalizeableObject message ) {

		super( message );
		this.document = document;

	}


	/**
	 * Creates AccessException with a custom message.
	 */

	public AccessException( LocalizeableObject message ) {

		// Neither document nor link is set; both getters return null.
		super( message );

	}


	public DocumentLink getDocumentLink() {

		return documentLink;

	}


	public Document getDocument() {

		return document;

	}

}
