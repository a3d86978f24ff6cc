/*
 * Builds one secret key from a text key and holds an encrypting and a decrypting cipher for it,
 * both reused by every call. encrypt turns UTF-8 text into Base64 ciphertext and decrypt reverses
 * this; any failure becomes an EncryptionException.
 */
package com.cyteto.v20.crypt.impl;

import com.cyteto.v20.crypt.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts strings with a key given as text, in the scheme "DES"; the encrypted form is Base64.
 */
public class StringEncrypter {

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;


	/**
	 * @throws GeneralSecurityException for an unknown scheme or a key shorter than 8 bytes
	 */
	public StringEncrypter( String scheme, String key ) throws GeneralSecurityException {
		// Whitespace around the key is ignored, and the key spec reads only the first 8 bytes, so
		// keys that differ only after those bytes give the same key.
		byte[] keyBytes = key.trim().getBytes( StandardCharsets.UTF_8 );
		SecretKey secretKey = SecretKeyFactory.getInstance( scheme ).generateSecret( new DESKeySpec( keyBytes ) );
		encryptCipher = Cipher.getInstance( scheme );
		encryptCipher.init( Cipher.ENCRYPT_MODE, secretKey );
		decryptCipher = Cipher.getInstance( scheme );
		decryptCipher.init( Cipher.DECRYPT_MODE, secretKey );
	}


	public String encrypt( String plain ) throws EncryptionException {
		try {
			return Base64.getEncoder().encodeToString( encryptCipher.doFinal( plain.getBytes( StandardCharsets.UTF_8 ) ) );
		} catch( GeneralSecurityException ex ) {
			throw new EncryptionException( ex );
		}
	}


	public String decrypt( String encrypted ) throws EncryptionException {
		try {
			// Text that is not valid Base64 makes the decoder throw IllegalArgumentException,
			// which is caught together with the cipher errors.
			return new String( decryptCipher.doFinal( Base64.getDecoder().decode( encrypted ) ), StandardCharsets.UTF_8 );
		} catch( GeneralSecurityException | IllegalArgumentException ex ) {
			throw new EncryptionException( ex );
		}
	}

}
