/*
 * Builds its message as the localized text "Invalid client id" in category "Error", with the
 * offending id as the parameter.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class InvalidMultiClientIdException extends BaseException {

	
	public static final String MESSAGE = "Invalid client id";
	
	
	public static final String CATEGORY = "Error";
	
	
	private static final long serialVersionUID = 1L;

	
	public InvalidMultiClientIdException(String id, LocalizedString reason) {
		
		// The caller's reason is appended after the base message, which names the id.
		super( new LocalizedString( CATEGORY, MESSAGE, id ).append( reason ) );
		
	}

	
	
	public InvalidMultiClientIdException(Throwable rootCause, String id) {
		
		super(rootCause, new LocalizedString( CATEGORY, MESSAGE, id ) );
		
	}
	

}
