/*
 * Symmetric string cipher: decrypt reverses encrypt; failures raise EncryptionException.
 */
package com.cyteto.v20.crypt;

public interface EncryptionProvider {

	String encrypt( String value ) throws EncryptionException;
	String decrypt( String encrypted ) throws EncryptionException;
}
