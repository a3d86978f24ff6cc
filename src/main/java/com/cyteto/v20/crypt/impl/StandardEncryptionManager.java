/*
 * Encryption manager that routes all work through the one MasterKey given at construction.
 * getProvider maps the type name C02 to that key and rejects C01, null and any other name with an
 * EncryptionException. decrypt reads a type prefix from a stored password. Text starting with
 * 'C02:' is decrypted by the master key, text starting with 'C01:' is refused, and text with no
 * known prefix is returned unchanged.
 */
package com.cyteto.v20.crypt.impl;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.crypt.MasterKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;

/**
 * Provides a single master key for all data manipulation.
 *
 */
public class StandardEncryptionManager implements EncryptionManager, ServerComponent, Serializable {

	private static final long serialVersionUID = 1L;

	private MasterKey masterKey;


	public StandardEncryptionManager( MasterKey masterKey ) {
		this.masterKey = masterKey;
	}

	public EncryptionProvider getProvider( String encryptionType ) throws EncryptionException {

		if ( encryptionType != null ) {
			if ( encryptionType.equals( EncryptionManager.C01 ) ) {
				throw new EncryptionException( new LocalizedString( "System", "C01 not supported here" ) );
			} else if ( encryptionType.equals( EncryptionManager.C02 ) ) {
				return masterKey;
			} else {
				throw new EncryptionException( new LocalizedString( "System", "Unsupported encryption type $0", encryptionType ) );
			}
		} else {
			throw new EncryptionException( new LocalizedString( "System", "No encryption type given" ) );
		}
	}


	public void reload() {

	}

	public String decrypt( String encryptedPassword ) throws EncryptionException {

		// Null is returned as is, with no exception.
		if ( encryptedPassword == null ) {
			return encryptedPassword;
		}

		if ( encryptedPassword.startsWith( C01+":" ) ) {
			throw new EncryptionException( new LocalizedString( "System", "C01 not supported here" ) );
		} else if ( encryptedPassword.startsWith( C02+":" ) ) {
			// Example: 'C02:abc' passes 'abc', the text after the prefix, to the master key.
			return masterKey.decrypt( StringUtils.after( encryptedPassword, C02+":" ) );
		} else {
			// Values without a prefix are treated as plain text, so 'secret' comes back as
			// 'secret'.
			return encryptedPassword;
		}
	}


	/**
	 * Returns whichever component the server has registered under the EncryptionManager type,
	 * which need not be this class.
	 */
	public static EncryptionManager getInstance() {
		return Server.getServer().getComponentOfType( EncryptionManager.class );
	}
}
