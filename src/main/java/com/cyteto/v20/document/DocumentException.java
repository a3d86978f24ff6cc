/*
 * Document error whose message is wrapped with Loc.untranslated before it reaches the base
 * exception.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.Loc;

/**
 * Exception bei Fehlern im Dokument.
 */
public class DocumentException extends BsmException {


	private static final long serialVersionUID = 1L;


	/**
	 * Form without a message, left to the base class.
	 */
	public DocumentException() {
		super();
	}


	/**
	 * @param untranslatedUserMessage msg
	 */
	public DocumentException( String untranslatedUserMessage ) {
		super( Loc.untranslated( untranslatedUserMessage ) );
	}


}
