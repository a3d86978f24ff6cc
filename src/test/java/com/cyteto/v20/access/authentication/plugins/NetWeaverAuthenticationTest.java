/*
 * Builds a JKS keystore holding one certificate and writes it and a ticket file into a temporary
 * folder. It then runs the authentication plugin's main with three arguments: the keystore path
 * relative to the working directory, the keystore password and the ticket path. The test checks
 * the printed banner and that verification ends in a TicketVerifierException saying the ticket
 * library is not installed.
 */
package com.cyteto.v20.access.authentication.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.SystemOut;
import com.cyteto.v20.access.authentication.plugins.netweaver.TicketVerifierException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetWeaverAuthenticationTest {

	/**
	 * PEM text of the certificate, parsed below by the X.509 factory and stored under one alias in
	 * the keystore.
	 */
	private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
		+ "MIIBMTCB2KADAgECAgkAiecR7jhDywQwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMB\n"
		+ "dDAgFw0yNjEyMTcwMjE0NTVaGA8yMTI2MTEyMzAyMTQ1NVowDDEKMAgGA1UEAxMB\n"
		+ "dDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABE5cbWspnToN/2olyvgEeElzT/81\n"
		+ "J/TeOvWW1zvfr8MCIRzrkmqyfh19JXf5WuBW/n0X+CCRcl34qXAkW5x1tDKjITAf\n"
		+ "MB0GA1UdDgQWBBR80Arl21EuV4BEqIme3aTxNd4MJzAKBggqhkjOPQQDAgNIADBF\n"
		+ "AiEAjrfBh6cT5McFVvoZKFFHbWiz6bZcvFFabb9fytzeIWwCIACAUUhZr/TObw9g\n"
		+ "mkaz5lwJ+uALpZQLMD0EmCaCsOD9\n"
		+ "-----END CERTIFICATE-----\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	/**
	 * The keystore (a relative path) and the ticket are read; the SAP ticket stand-in refuses every ticket.
	 */
	@Test
	public void readsKeystoreAndTicketThenTheStandInRefuses() throws Exception {
		KeyStore store = KeyStore.getInstance( "JKS" );
		// Loading with a null stream and a null password gives an empty keystore that entries can
		// be added to.
		store.load( null, null );
		store.setCertificateEntry( "sap", CertificateFactory.getInstance( "X.509" ).generateCertificate(
			new ByteArrayInputStream( CERTIFICATE.getBytes( StandardCharsets.US_ASCII ) ) ) );
		File keystore = new File( folder.getRoot(), "sap.jks" );
		try( OutputStream out = new FileOutputStream( keystore ) ) {
			store.store( out, "secret".toCharArray() );
		}
		File ticket = new File( folder.getRoot(), "ticket" );
		FileUtils.writeStringToFile( ticket, "AjExMDAgAA%2Bticket", StandardCharsets.UTF_8 );
		// Relativizing against the absolute working directory gives a relative path, so main gets
		// a keystore path that is not absolute.
		String relative = Paths.get( "" ).toAbsolutePath().relativize( keystore.toPath() ).toString();

		StringBuilder refusal = new StringBuilder();
		// The exception is caught inside the lambda, so SystemOut still returns the captured
		// output, and the message is kept in the builder for the assert.
		String out = SystemOut.of( () -> {
			try {
				NetWeaverAuthentication.main( new String[] { relative, "secret", ticket.getPath() } );
			} catch( TicketVerifierException ex ) {
				refusal.append( ex.getMessage() );
			}
		} );
		assertTrue( out, out.startsWith( "NetWeaverAuthentication Test" ) );
		assertEquals( "Error in verifying ticket SAP logon tickets cannot be verified: SAP's ticket library is not installed",
			refusal.toString() );
	}

}
