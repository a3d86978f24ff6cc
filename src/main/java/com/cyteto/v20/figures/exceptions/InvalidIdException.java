package com.cyteto.v20.figures.exceptions;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.BaseException;

/**
 * Exception thrown to indicate that a Id is not valid
 *
 */
public class InvalidIdException extends BaseException {

	/**
	 * Keep fixed so serialised instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries neither message nor cause.
	 */
	public InvalidIdException() {
		
	}

	/**
	 * Constructor with language specific message
	 * @param localizedMessage language specific message that describes problem
	 */
	public InvalidIdException( LocalizeableObject localizedMessage ) {

		super( localizedMessage );
	}

	public InvalidIdException(Throwable rootCause ) {

		super( rootCause );
	}

	public InvalidIdException(Throwable rootCause, LocalizeableObject localizedMessage ) {

		super( rootCause, localizedMessage );
	}


}
