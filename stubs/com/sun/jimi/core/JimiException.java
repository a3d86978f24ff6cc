// Stand-in for the Jimi image library's com.sun.jimi.core.JimiException, which no registry serves.
package com.sun.jimi.core;

/**
 * An image could not be written.
 */
public class JimiException extends Exception {

	private static final long serialVersionUID = 1L;

	public JimiException( String message, Throwable cause ) {
		super( message, cause );
	}

}
