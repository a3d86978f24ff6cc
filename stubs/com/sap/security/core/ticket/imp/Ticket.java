// Stand-in for SAP's logon ticket class (com.sap.security.core.ticket.imp.Ticket), a sign-in service that no registry serves.
package com.sap.security.core.ticket.imp;

import java.security.cert.X509Certificate;
import java.util.Calendar;

/**
 * Holds a ticket and the certificates to check it against. Without SAP's library no ticket can be
 * verified: verify() always fails and a ticket is never valid, so no user is signed in by it.
 */
public class Ticket {

	private X509Certificate[] certificates;

	private String ticket;

	public void setCertificates( X509Certificate[] certificates ) {
		this.certificates = certificates;
	}

	public void setTicket( String ticket ) {
		this.ticket = ticket;
	}

	public void verify() throws Exception {
		throw new Exception( "SAP logon tickets cannot be verified: SAP's ticket library is not installed" );
	}

	public boolean isValid() {
		return false;
	}

	public String getUser() {
		return null;
	}

	public String getSystemID() {
		return null;
	}

	public String getSystemClient() {
		return null;
	}

	public Calendar getExpirationDate() {
		return null;
	}

	public String getCodepage() {
		return null;
	}

}
