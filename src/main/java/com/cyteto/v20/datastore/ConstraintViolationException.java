package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.sql.SQLException;

/**
 * This exception is designed to wrap various system-specific Exceptions for
 * constraint violation.
 * 
 * Constraints are usually violated, if a foreign key is defined
 * on a field, and this field does not refer back to an existing
 * document in the referenced datastore.
 */
public class ConstraintViolationException extends DatastoreException {


	private static final long serialVersionUID = 1L;
	/**
	 * These defaults are kept when no root cause is given. vendorCode then stays 0.
	 */
	private String sqlState = "no code";
	private int vendorCode;
	private String systemMessage = "no message";
	

	/**
	 * The document parameter is not kept by this exception. Only the SQL details of the root cause
	 * are copied.
	 */
	public ConstraintViolationException( Document document, SQLException rootCause ) {
		this( 
			document, 
			rootCause, 
			new LocalizedString( "Error", "Document causes a constraint violation in the datastore" )
		);
	}	


	public ConstraintViolationException( 
		Document document, 
		SQLException rootCause, 
		LocalizedString message 
	) {
		super( rootCause, message );
		if ( rootCause != null ) {
			// These values are copied as returned, so they may become null if the SQLException
			// carries none.
			sqlState = rootCause.getSQLState();
			vendorCode = rootCause.getErrorCode();
			systemMessage = rootCause.getMessage();
		}
	}


	public String getSQLState() {
		return sqlState;
	}


	public int getVendorCode() {
		return vendorCode;
	}


	public String getSystemMessage() {
		return systemMessage;
	}

}
