/*
 * Unchecked exception carrying an optional cause and an optional localizable message. All
 * constructors funnel into the two-argument one, and the translated text comes from
 * ExceptionUtils, which toString also uses.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.exception.ExceptionUtils;

public class BsmRuntimeException extends RuntimeException implements BsmExceptions {

	private static final long serialVersionUID = 5594707514550687675L;

	protected Throwable rootCause;
	protected LocalizeableObject localizedMessage;

	public BsmRuntimeException() {
		this( null, null );
	}

	public BsmRuntimeException( LocalizeableObject localizedMessage ) {
		this( null, localizedMessage );
	}

	public BsmRuntimeException( Throwable rootCause ) {
		this( rootCause, null );
	}

	public BsmRuntimeException( Throwable rootCause, LocalizeableObject localizedMessage ) {
		// The plain message seen by Throwable is the message object's toString, or null when no
		// message object is given.
		super( localizedMessage == null ? (String) null : localizedMessage.toString() );
		this.localizedMessage = localizedMessage;
		// The cause is kept in its own field and not passed to super, so Throwable.getCause
		// returns null; use getRootCause instead.
		this.rootCause = rootCause;
	}

	public Throwable getRootCause() {
		return rootCause;
	}

	public Throwable getOriginalException() {
		return getRootCause();
	}


	@Override
	public String getLocalizedMessage( Translator translator ) {
		return ExceptionUtils.getLocalizedMessage( this, translator );
	}

	@Override
	public LocalizeableObject getMessageObject() {
		return localizedMessage;
	}

	public String toString() {
		// Without a translator, this delegates to the translator variant with null.
		return toString( null );
	}
	
	@Override
	public String toString( Translator translator ) {
		return getLocalizedMessage( translator );
	}

}
