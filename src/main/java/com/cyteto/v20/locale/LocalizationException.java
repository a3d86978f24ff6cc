/*
 * Carries a one-byte reason code, such as the constants below, plus optional text. The
 * one-argument constructor leaves the text null, and a code not set explicitly would be
 * TYPE_FATAL.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.util.BaseException;

public class LocalizationException extends BaseException {
    
	public final static byte TYPE_FATAL = 0;
    public final static byte TYPE_FIELD_NOT_FOUND = 1;
	public final static byte TYPE_DOCUMENT_TYPE_NOT_FOUND = 2;

	private byte type = TYPE_FATAL;
	private String text = null;
	
	
    public LocalizationException( byte type ) {
		
		this.type = type;
		
	}
	
	
	public LocalizationException( byte type, String text ) {
		
		this.type = type;
		this.text = text;
		
	}


	public String getText() {
		
		return text;
		
	}
	
}
