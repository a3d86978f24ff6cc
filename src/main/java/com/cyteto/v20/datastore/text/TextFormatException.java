/*
 * Signals text parsing or formatting errors with a localizable message, optionally wrapping the
 * exception that caused them; Record's parse and format declare it.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.BaseException;

public class TextFormatException extends BaseException {

	private static final long serialVersionUID = 1L;

	public TextFormatException(LocalizeableObject message) {
        super(message);
    }

    public TextFormatException(Throwable exception, LocalizeableObject localizedMessage) {
        super(exception, localizedMessage);
    }

}
