package com.cyteto.v20.crypt;

public interface EncryptionManager {

	static final String C01 = "C01";
	static final String C02 = "C02";

	/**
	 *
	 * @param name Either C01 or C02
	 * @return A provider of the named encryption type
	 * @throws EncryptionException
	 */
	EncryptionProvider getProvider( String name ) throws EncryptionException;


	/**
	 *
	 * @param encryptedPassword
	 * @return The decrypted representation of the given encrypted representation of a password.
	 * @throws EncryptionException
	 */
	String decrypt( String encryptedPassword ) throws EncryptionException;
}
