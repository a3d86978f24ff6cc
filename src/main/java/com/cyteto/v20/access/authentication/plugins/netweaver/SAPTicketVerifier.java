package com.cyteto.v20.access.authentication.plugins.netweaver;

import com.sap.security.core.ticket.imp.Ticket;

import iaik.security.provider.IAIK;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * Singleton class that verifies Tickets issued by SAP.
 *
 */
public class SAPTicketVerifier {

	private X509Certificate[] certificates = null;

	private static SAPTicketVerifier instance = null;

	static {
		// The only instance is built during class initialization, so the IAIK provider is
		// registered once, before any caller can reach getInstance().
		instance = new SAPTicketVerifier();
	}

	/**
	 * Gets the instance to this class.
	 *
	 * @return the instance
	 */
	public static SAPTicketVerifier getInstance() {
		return instance;
	}

	/**
	 * Class constructor.
	 */
	private SAPTicketVerifier() {
		// Registering the IAIK security provider here makes it available to Ticket verification,
		// because every verification goes through this one instance.
		Security.addProvider( new IAIK() );
	}

	/**
	 * Sets the X509Certificates that can be used to verify tickets. An Exception is thrown if
	 * the supplied keystore does not contain any certificates.
	 *
	 * @param filePath the path to the keystore
	 * @param passwd the plain-text password that allows us to open the keystore
	 */
	public void setCertificatesFromKeyStoreFile( String filePath, char[] passwd ) {

		// A null password array throws a NullPointerException here rather than a
		// TicketVerifierException.
		if ( isNullOrEmptyString( filePath ) || ( passwd.length <= 0 ) ) {
			throw new TicketVerifierException(
					"SAPTicketVerifier.setCertificatesFromKeyStoreFile "
							+ "called with invalid file path or empty password" );
		}

		InputStream stream = null;
		final ArrayList<Certificate> certs = new ArrayList<Certificate>();

		try {
			stream = new FileInputStream( filePath );

			// The keystore must be in JKS format and is read with the SUN provider, not with IAIK.
			KeyStore store = KeyStore.getInstance( "JKS", "SUN" );
			store.load( stream, passwd );

			Enumeration enu = store.aliases();

			while ( enu.hasMoreElements() ) {
				final String alias = (String)enu.nextElement();

				// Only trusted-certificate entries are collected. Private key entries are skipped
				// even if they hold a certificate chain.
				if ( store.isCertificateEntry( alias ) ) {
					certs.add( store.getCertificate( alias ) );
				}
			}

			// If no certificates are found, this throw is caught again by the generic handler
			// below and re-wrapped as "Error" with this exception as its cause.
			if ( certs.size() < 1 ) {
				throw new TicketVerifierException(
						"Keystore " + filePath
								+ " does not contain imported certificates" );
			}

			// The field is replaced only when loading succeeds, so a failed call keeps any
			// certificates loaded earlier. A certificate that is not X509 makes toArray throw
			// ArrayStoreException.
			this.certificates =
					certs.toArray( new X509Certificate[0] );
		} catch ( FileNotFoundException fnfex ) {
			throw new TicketVerifierException(
					"File " + filePath + " could not be found in filesystem", fnfex );
		} catch ( SecurityException seeex ) {
			throw new TicketVerifierException(
					"Access to file " + filePath + " denied", seeex );
		} catch ( KeyStoreException kex ) {
			throw new TicketVerifierException(
					"Internal Error: keystore Type JKS not available", kex );
		} catch ( CertificateException cex ) {
			throw new TicketVerifierException(
					"Internal Error: Not all certificates in keystore " + filePath
							+ " could be loaded", cex );
		} catch ( Exception ex ) {

			throw new TicketVerifierException( "Error", ex );
		} finally {
			if ( stream != null ) {
				try {
					stream.close();
				} catch ( Exception ex ) {
					// An exception thrown here while closing the stream replaces any exception
					// already on its way out of the try block.
					throw new TicketVerifierException( "Error", ex );
				}
			}
		}
	}

	/**
	 * Given a base64 encoding of the SAP authentication Ticket, determines whether "this" ticket
	 * is a valid one. An exception is thrown if setCertificatesFromKeyStoreFile was not called
	 * to import certificates, if the ticket is invalid, or if the verification fails.
	 * If the ticket is valid, an instance of SAPTicketInfo with the user, system, client and
	 * expiration date is returned.
	 *
	 * @param  base64Value  a base64 representation of the SAP authentication Ticket as a string value
	 * @return              the SAPTicketInfo of the valid ticket
	 */
	public SAPTicketInfo verifyTicket( String base64Value ) {
		if ( isNullOrEmptyString( base64Value ) ) {
			throw new TicketVerifierException(
					"SAPTicketVerifier.verifyTicket called with input Base64 value of nul or empty" );
		}

		SAPTicketInfo info = null;

		// Verification needs setCertificatesFromKeyStoreFile to have succeeded at least once
		// beforehand.
		if ( this.certificates == null ) {
			throw new TicketVerifierException( "No certificates present" );
		}

		try {
			Ticket ticket = new Ticket();
			ticket.setCertificates( this.certificates );
			ticket.setTicket( base64Value );

			// Both the signature check in verify() and the isValid() check must pass before the
			// ticket's fields are trusted.
			ticket.verify(); // throws if the ticket cannot be verified

			if ( !ticket.isValid() ) {
				throw new TicketVerifierException( "Ticket is invalid " );
			}

			info = new SAPTicketInfo(
					ticket.getUser(),
					ticket.getSystemID(),
					ticket.getSystemClient(),
					ticket.getExpirationDate(),
					ticket.getCodepage() );

		} catch ( Exception ex ) {
			// This also wraps the "Ticket is invalid" exception thrown above, so every failure
			// reaches callers as the same exception type.
			throw new TicketVerifierException( "Error in verifying ticket " + ex.getMessage(), ex );
		}

		return info;
	}

	/**
	 * Returns true, if this String is null or the String's trimmed length is zero.
	 *
	 * @param  value  the String
	 * @return        true or false
	 */
	public static boolean isNullOrEmptyString( String value ) {
		// Strings containing only whitespace count as empty, for example "  ".
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Provides information about the result of a successful SAP Ticket verification.
	 *
	 */
	public static class SAPTicketInfo {
		private String user;
		private String issuingSystem;
		private String issuingSystemClient;
		private Calendar expirationDate;

		public SAPTicketInfo(
				String u,
				String sys,
				String sysClient,
				Calendar expires,
				String sapCodePage ) {

			user = u;
			issuingSystem = sys;
			issuingSystemClient = sysClient;
			// The code page is accepted but not stored.
			expirationDate = expires;
		}

		/**
		 * The user name as it is known to the SAP Systems.
		 */
		public String getUser() {
			return this.user;
		}

		/**
		 * The issuing system as configured for the SAP Systems landscape.
		 */
		public String System() {
			return this.issuingSystem;
		}

		/**
		 * The client as defined in the SAP Systems landscape
		 */
		public String Client() {
			return this.issuingSystemClient;
		}

		/**
		 * The expiration date of this SAP System Logon ticket.
		 */
		public Calendar Expiration() {
			return this.expirationDate;
		}

		/**
		 * Overrides toString().
		 */
		@Override
		public String toString() {
			final StringBuilder s =
					new StringBuilder(
							"User: '" + this.user
									+ "', System: '" + this.issuingSystem
									+ "', Client: '" + this.issuingSystemClient
									+ "', Expiration: '" + this.expirationDate + "'" );

			return s.toString();
		}
	}

}
