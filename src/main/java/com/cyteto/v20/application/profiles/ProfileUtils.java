/*
 * Turns user ids into profile image URLs and loads the image bytes behind them.
 * getUserProfileImageURL encrypts the id with the shared FileMasterKey, Base64-encodes it and
 * URL-encodes it into a startFile link, and decryptUserId undoes the first two steps in reverse
 * order. getUserProfileImage finds the user's folder through getUserProfileFolder and reads the
 * current "profile.png" revision from it. When encryption, lookup or reading fails, the code falls
 * back to the bundled default image path or resource.
 */
package com.cyteto.v20.application.profiles;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.impl.FileMasterKey;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.FileRevision;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

/**
 * Static helper methods related to profiles
 */
public class ProfileUtils {


	private static String DEFAULT_PROFILE_IMAGE = "bsm-resources/gui5/images/default_ava.png";

	/**
	 * One key instance is fetched at class load and used by both encryptUserId and decryptUserId,
	 * so a value decrypts only with the key that encrypted it.
	 */
	private static FileMasterKey fileMasterKey = FileMasterKey.getInstance();


	/**
	 * For userId 42, the string "42" is encrypted, Base64-encoded and URL-encoded after the
	 * "$AVA_" prefix. If encryption fails and returns null, the result is the plain default image
	 * path instead of a startFile link.
	 */
	public static String getUserProfileImageURL( int userId ) {

		String encryptedUserId = encryptUserId( ""+userId );

		if( encryptedUserId != null ) {

			try {

				return "startFile?f=$AVA_" + URLEncoder.encode( encryptedUserId, "UTF-8" );

			} catch( UnsupportedEncodingException ex ) {

				// Every Java platform must support UTF-8, so this only wraps the checked
				// exception.
				throw new RuntimeException( ex );

			}

		} else {

			return DEFAULT_PROFILE_IMAGE;

		}

	}


	public static String getMyProfileImageURL() {

		return "startFile?f=$AVA_mine";

	}


	/**
	 * A missing folder, a missing profile.png revision and any exception (which is logged) all
	 * lead to the same default image. Only a failure to load that default resource escapes, as an
	 * unchecked exception.
	 */
	public static ProfileImage getUserProfileImage( Application application,
		int userId ) {

		try {

			String fileName = "profile.png";

			Folder folder = getUserProfileFolder( application, userId );

			if( folder != null ) {

				FileRevision fr = folder.getCurrentVersion( fileName );

				if( fr != null ) {

					return new ProfileImage( fr.getFileName(), (int)fr.getFileSize(), fr.getContent() );

				}
			}

		} catch( Exception ex ) {

			BsmLogger.log( ex );

		}

		// fall back to the bundled default image
		try {

			// The leading slash resolves the path from the classpath root rather than from this
			// class's package.
			URL url = ProfileUtils.class.getResource( "/" + DEFAULT_PROFILE_IMAGE );
			URLConnection con = url.openConnection();

			// URLConnection reports -1 here when the length is unknown, and that value is passed
			// on unchanged.
			int size = con.getContentLength();

			return new ProfileImage( url.getFile(), size, con.getInputStream() );

		} catch( Exception ex ) {

			throw new RuntimeException( ex );

		}

	}


	/**
	 * Returns null when the user document is not found (not logged), when no Flyer instance
	 * exists, or after logging a BsmException.
	 */
	public static Folder getUserProfileFolder( Application application, int userId ) {

		try {

			Folder folder = null;

			DocumentLink link = new DocumentLink( "Rights", "User", new Value( userId ) );
			Document user = application.load( link );

			Flyer flyer = Flyer.getInstance( application );

			if( flyer != null ) {

				folder = flyer.getFolder( user, false, false );

			}

			return folder;

		} catch( DataNotFoundException ex ) {

			return null;

		} catch( BsmException ex ) {

			BsmLogger.log( ex );

			return null;

		}

	}


	/**
	 * Expects the Base64 text produced by encryptUserId, already URL-decoded. It Base64-decodes
	 * first and then decrypts, the reverse of encryptUserId's order. Both methods use the platform
	 * default charset for the byte conversion, so the round trip depends on it matching.
	 */
	public static String decryptUserId( String userId ) {

		try {

			userId = new String( Base64.decodeBase64( userId ) );

			return fileMasterKey.decrypt( userId );

		} catch( EncryptionException ex ) {

			BsmLogger.log( ex );

			return null;

		}

	}


	public static String encryptUserId( String userId ) {

		try {

			userId = fileMasterKey.encrypt( userId );

			// Base64 turns the encrypted text into plain characters; getUserProfileImageURL
			// URL-encodes it for the startFile URL.
			return Base64.encodeBase64String( userId.getBytes() );

		} catch( EncryptionException ex ) {

			BsmLogger.log( ex );

			// Returning null makes getUserProfileImageURL fall back to the default image path.
			return null;

		}

	}

}
