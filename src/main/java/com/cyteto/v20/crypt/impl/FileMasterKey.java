/*
 * Master key read from a key file named in the system configuration. The constructor calls reload,
 * which resolves the configured path, reads the file and builds a DES StringEncrypter from its
 * contents. encrypt and decrypt then hand the work to that encrypter while holding the object
 * lock. If the first load finds no path, no regular file or a read error, the encrypter stays null
 * and every encrypt or decrypt call raises EncryptionException.
 */
package com.cyteto.v20.crypt.impl;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.MasterKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.Serializable;

public class FileMasterKey implements MasterKey, ServerComponent, Serializable {

	private static final long serialVersionUID = 1L;

	private SystemConfig systemConfig;
	/**
	 * Transient, so after deserialization it is null until reload runs again, and testSetup then
	 * rejects every call.
	 */
	private transient StringEncrypter encrypter;

	public FileMasterKey( SystemConfig systemConfig ) {
		this.systemConfig = systemConfig;
		reload();
	}

	public synchronized String encrypt( String plain ) throws EncryptionException {
		testSetup();
		return encrypter.encrypt( plain );
	}

	public synchronized String decrypt( String encrypted ) throws EncryptionException {
		testSetup();
		return encrypter.decrypt( encrypted );
	}

	/**
	 * Guard run before each cipher call; it turns a missing encrypter into a localized error that
	 * points at the MasterKeyFile setting.
	 */
	private void testSetup() throws EncryptionException {
		if ( encrypter == null ) {
			throw new EncryptionException( new LocalizedString( "System", "No master key configured. " +
					"Look for 'MasterKeyFile' in system configuration." ) );
		}
	}

	public void reload() {
		// A null, empty or whitespace-only path counts as unconfigured, and nothing changes.
		if ( systemConfig.getMasterKeyFile() != null && systemConfig.getMasterKeyFile().trim().length() != 0 ) {
			File file = new File( Fullname.fullname( systemConfig.getMasterKeyFile() ) );
			// A missing file or a directory is skipped without a log entry, and any earlier
			// encrypter stays in place.
			if ( file.exists() && file.isFile() ) {
				try {
					encrypter = new StringEncrypter( "DES", FileUtils.readFile( file ).toString() );
				} catch ( Exception ex ) {
					// The error is logged, not thrown, so construction still succeeds and the
					// failure shows up later through testSetup.
					BsmLogger.logger.fatal( "Error reading master key from file '" + file + "'", ex );
				}
			}
		}
	}

	/**
	 * Returns the instance registered with the server rather than creating a new one.
	 */
	public static FileMasterKey getInstance() {
		return com.cyteto.v20.application.Server.getServer().getComponentOfType( FileMasterKey.class );
	}
}
