package com.cyteto.v20.crypt;

/**
 * Marks the encryption provider that holds the system-wide master key.
 *
 */
public interface MasterKey extends EncryptionProvider {


}
