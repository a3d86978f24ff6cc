/*
 * Encryption provider that forwards each string, together with its held key, to the static C01
 * utility for both encryption and decryption.
 */
package com.cyteto.v20.crypt.impl;

import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.util.C01;

public class C01Provider implements EncryptionProvider, ServerComponent {

	/**
	 * Passed as the second argument to every C01 call.
	 */
	private String key;

	public C01Provider( SystemConfig systemConfig ) {

	}

	public synchronized String encrypt( String plain ) throws EncryptionException {
		return C01.encrypt( plain, key );
	}

	@Override
	public String decrypt( String encrypted ) throws EncryptionException {
		return C01.decrypt( encrypted, key );
	}

	public void reload() {

	}
}
