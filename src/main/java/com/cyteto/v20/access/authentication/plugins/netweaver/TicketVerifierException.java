package com.cyteto.v20.access.authentication.plugins.netweaver;

/**
 * Exception thrown by SAP Ticket Verifier on validation or certificate handling errors.
 *
 */
public class TicketVerifierException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TicketVerifierException( String msg ) {
		// Unchecked, so callers are not forced to catch verifier failures.
		super( msg );
	}

	public TicketVerifierException( String msg, Throwable ex ) {
		super( msg, ex );
	}
}
