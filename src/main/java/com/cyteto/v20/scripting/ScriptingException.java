/*
 * Checked exception for scripting errors, with or without a message.
 */
package com.cyteto.v20.scripting;

public class ScriptingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScriptingException() {
	}

	public ScriptingException( String message ) {
		super( message );
	}

}
