/*
 * Keeps each mail's attachment files in two directories under a configured root: a permanent one
 * named by the mail id, and a temporary one with the same name under root/temp. New files are
 * written to the temporary directory and marked for deletion when the JVM exits. permanent then
 * copies them into the permanent directory and removes the temporary one. Listing, copying,
 * removing and deleting cover both directories, and the shared instance reads its root from
 * MailerConfig when it is created and on reload.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.mail.mail2.MailId;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttachmentManager implements FileFilter, Serializable {

	
	private static final long serialVersionUID = 1L;
	private static AttachmentManager instance = new AttachmentManager();
	private File rootDir;
	private File tempRoot;
	

	
	public AttachmentManager() {
		reload();
	}

	
	public void copy( final MailId oldMail, final MailId newMail )
			throws IOException {
		
		File oldDir = getDir( oldMail, false );
		if( oldDir.exists() ) {
			// The target's permanent directory is cleared first so that files already there do not
			// mix with the copied ones.
			File newDir = getDir( newMail, true );
			FileUtils.deleteAll( newDir );
			FileUtils.copyAll( oldDir, newDir );
		}
		
		// Add temporary files too

		File oldTempDir = getTempDir( oldMail, false );
		if( oldTempDir.exists() ) {
			File[] oldTempFiles = oldTempDir.listFiles();
			for( int i = 0; i < oldTempFiles.length; i++ ) {
				// Temporary files go through add, so they land in the new mail's temporary
				// directory and are again marked for deletion at exit.
				add( newMail, oldTempFiles[ i ] );
			}
		}

	}
	

	
	public void delete( final MailId mail ) {

		File dir = getDir( mail, false );
		FileUtils.rmdir( dir );
		
		dir = getTempDir( mail, false );
		FileUtils.rmdir( dir );
		
	}
	
	
	
	public List< File > getAll( final MailId mail ) {

		List< File > all = new ArrayList<>();
		
		File dir = getDir( mail, false );
		File[] files = null;
		if( dir.exists() ) {
			// This instance is the filter, so only plain files are listed and subdirectories are
			// left out; permanent files come before temporary ones.
			files = dir.listFiles( this );
			if( files != null ) {
				CollectionUtils.addAll( all, files );
			}
			else {
				BsmLogger.logger.fatal(
					"could not read files from '" + dir + "'" );
			}
		}

		dir = getTempDir( mail, false );
		if( dir.exists() ) {
			files = dir.listFiles( this );
			if( files != null ) {
				CollectionUtils.addAll( all, files );
			}
			else {
				BsmLogger.logger.fatal(
					"could not read files from '" + dir + "'" );
			}
		}
		return all;
		
	}
	
	
	
	public void add( final MailId mail, final File file )
			throws IOException {
		
		File dir = getTempDir( mail, true );
		FileUtils.copy( file, dir );

		File copy = new File( dir, file.getName() );
		copy.deleteOnExit();
		
	}
	
	
	
	public void add( final MailId mail, final String fileName, 
			final InputStream data ) throws IOException {
		
		File dir = getTempDir( mail, true );
		File file = new File( dir, fileName );
		// Rejects names that resolve outside the temporary directory, such as ../x, or to the
		// directory itself, such as a single dot.
		if( !isInside( dir, file ) ) {
			throw new IOException( "invalid file name '" + fileName + "'" );
		}
		try( FileOutputStream out = new FileOutputStream( file ) ) {
			FileUtils.pipe( data, out );
			// The stream is closed here, so callers hand it over and should not reuse it
			// afterwards.
			data.close();
		}
		
		file.deleteOnExit();
		
	}
	

	
	public void add( final MailId mail, final String fileName, 
			final Reader data ) throws IOException {
		
		File dir = getTempDir( mail, true );
		File file = new File( dir, fileName );
		if( !isInside( dir, file ) ) {
			throw new IOException( "invalid file name '" + fileName + "'" );
		}
		try( FileWriter out = new FileWriter( file ) ) {
			FileUtils.pipe( data, out );
			data.close();
		}
		
		file.deleteOnExit();
		
	}


	
	/**
	 * Moves temporary files to the permanent directory. Won't do anything
	 * if there are no temporary files.
	 * @param mail Mail.
	 * @throws IOException
	 */
	public void permanent( final MailId mail ) throws IOException {
		
		File tempDir = getTempDir( mail, false );
		if( tempDir.exists() ) {
			
			File permDir = getDir( mail, true );
			FileUtils.copyAll( tempDir, permDir );
			FileUtils.rmdir( tempDir );
			
		}

	}


	
	@Override
	public boolean accept( final File pathname ) {
		return pathname.isFile();
	}


	
	public File getDir( final MailId mail ) {
		return new File( rootDir, mail.getMailId() );
	}


	
	private File getTempDir( final MailId mail ) {
		return new File( tempRoot, mail.getMailId() );
	}


	
	private File getDir( final MailId mail, final boolean create ) {
		File dir = getDir( mail );
		if( create ) {
			dir.mkdirs();
		}
		return dir;
	}
	


	private File getTempDir( final MailId mail, final boolean create ) {
		File dir = getTempDir( mail );
		if( create ) {
			dir.mkdirs();
			// File.deleteOnExit removes entries in reverse order of registration, so files
			// registered later are deleted before this directory, which can only be removed once
			// it is empty.
			dir.deleteOnExit();
		}
		return dir;
	}



	public void remove( final MailId mail, final String name ) {
		
		File dir = getDir( mail, false );
		if( dir.exists() ) {
			
			File file = new File( dir, name );
			if( isInside( dir, file ) ) {
				file.delete();
			}
			
		}

		File tempDir = getTempDir( mail, false );
		if( tempDir.exists() ) {
			
			File file = new File( tempDir, name );
			if( isInside( tempDir, file ) ) {
				file.delete();
			}
			
		}
		
	}
	
	
	
	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. With dir /a and name
	 * ../b the target is /b, which is not under /a, so the result is false; any IOException also
	 * yields false.
	 */
	private static boolean isInside( final File dir, final File file ) {
		try {
			File base = dir.getCanonicalFile();
			File target = file.getCanonicalFile();
			return !base.equals( target )
					&& target.toPath().startsWith( base.toPath() );
		}
		catch( IOException ex ) {
			return false;
		}
	}
	
	
	
	public void reload() {
		
		MailerConfig mailerConfig = MailerConfig.getInstance();
		rootDir = new File( Fullname.fullname( mailerConfig.getAttachmentsRoot() ) );
		tempRoot = new File( rootDir, "temp" );
		
	}
	
	
	
	public static AttachmentManager getInstance() {
		return instance;
	}
	
	
	
}
