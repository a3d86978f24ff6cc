/*
 * Checked exception for encryption failures; each constructor hands its optional root cause and
 * localized message straight to BaseException, which does all wrapping and message handling.
 */
package com.cyteto.v20.crypt;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class EncryptionException extends BaseException {

	private static final long serialVersionUID = 1L;

	public EncryptionException() {
		super();
	}

	public EncryptionException( LocalizedString localizedMessage ) {
		super( localizedMessage );
	}

	public EncryptionException( Throwable rootCause ) {
		super( rootCause );
	}

	public EncryptionException( Throwable rootCause, LocalizedString localizedMessage ) {
		super( rootCause, localizedMessage );
	}
}
