/*
 * Carries a localizable message, optionally with its underlying cause. Both constructors pass
 * their arguments straight to the base exception.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.BaseException;

public class InvalidClientIdException extends BaseException {

	
	private static final long serialVersionUID = 1L;
	
	

	public InvalidClientIdException(LocalizeableObject localizedMessage) {
		super(localizedMessage);
	}

	
	
	public InvalidClientIdException(Throwable rootCause, LocalizeableObject localizedMessage) {
		super(rootCause, localizedMessage);
	}
	

}
