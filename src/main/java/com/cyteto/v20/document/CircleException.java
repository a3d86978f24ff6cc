/*
 * A checked exception that may carry a message.
 */
package com.cyteto.v20.document;

public class CircleException extends Exception {
	public CircleException() {
	}

	public CircleException( String msg ) {
		super( msg );
	}

}
