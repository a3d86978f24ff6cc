/*
 * Unchecked exception, so callers need not declare it; the message is optional.
 */
package com.cyteto.v20.document;

public class DuplicateValueException extends RuntimeException {

	public DuplicateValueException() {}

	public DuplicateValueException(String message) {
		super(message);
	}
}
