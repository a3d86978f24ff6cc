/*
 * Maps one named filesystem onto a directory tree: current file contents sit under
 * revisions/current/files, their comments under revisions/current/comments, other revisions in
 * sibling version directories under revisions, and lock property files under locks at the same
 * relative path as the file they guard. File histories and lock files are built on demand from a
 * relative path, so no per-file state is held in memory. The file count is cached and recounted
 * only after the timestamp shared with the backend marks a change. checkAutoUpdate moves files
 * from a flat layout in the base directory into the revisions layout.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.Quota;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.file.AbsoluteDirectory;
import com.cyteto.v20.util.file.AbsoluteFile;
import com.cyteto.v20.util.file.RelativeFile;
import com.cyteto.v20.util.time.TimestampClient;
import com.cyteto.v20.util.time.TimestampMaster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;

public class FileSystemImpl implements FileSystem
{
	private File baseDir;
	/**
	 * Compared against the shared filesystemCountChanged master in calculateSize to decide whether
	 * the cached size is stale.
	 */
	private TimestampClient sizeCalculated;
	/**
	 * Cached count of files under currentFilesDir; it only holds a meaningful value after
	 * calculateSize has run.
	 */
	private int size;
	private String[] NO_FILES = new String[0];
	/**
	 * Loaded lazily by getQuota and then kept for the life of this object.
	 */
	private QuotaFile quota;
	private Quota defaultQuota;
	private TimestampMaster filesystemCountChanged;

	private AbsoluteDirectory revisionsDir;
	private AbsoluteDirectory currentDir;
	private AbsoluteDirectory currentFilesDir;
	private AbsoluteDirectory currentCommentsDir;
	private AbsoluteDirectory locksDir;
	
	private SimpleFsBackend backend;


	public FileSystemImpl( SimpleFsBackend backend, File dir, TimestampMaster filesystemCountChanged, Quota defaultQuota )
	{
		this.backend = backend;
		this.baseDir = dir;
		sizeCalculated = new TimestampClient( filesystemCountChanged );
		this.defaultQuota = defaultQuota;
		this.filesystemCountChanged = filesystemCountChanged;
		
		revisionsDir = new AbsoluteDirectory( new File( baseDir, "revisions" ) );
		// The name comes from NamesFormats.CURRENT, so getVersionBase(-1) resolves to this same
		// location.
		currentDir = new AbsoluteDirectory( new File( revisionsDir.getLocation(), NamesFormats.CURRENT ) );
		currentFilesDir = new AbsoluteDirectory( new File( currentDir.getLocation(), NamesFormats.FILES ) );
		currentCommentsDir = new AbsoluteDirectory( new File( currentDir.getLocation(), NamesFormats.COMMENTS ) );
		locksDir = new AbsoluteDirectory( new File( baseDir, "locks" ) );

	}


	/**
	 * Returns null when the file has no current copy and create is false. With create true a
	 * history is returned even for a missing file, and nothing is written to disk here.
	 */
	public FileHistory getFileHistory(
		RelativeFile relativeFile, boolean create )
		throws QuotaException, BackendProblem
	{
		AbsoluteFile absoluteFile = new AbsoluteFile( currentFilesDir, relativeFile );

		if ( !absoluteFile.getAbsoluteLocation().exists() && !create )
		{
			return null;
		}

		return new FileHistoryImpl( this, absoluteFile );
	}


	/**
	 * Reads baseDir/quota once; any type missing from that file falls back to the default quota
	 * handed in by the backend. Any load failure is rethrown as BackendProblem.
	 */
	public Quota getQuota()
	{
		if ( quota == null )
		{
			File file = new File( baseDir, "quota" );

			try
			{
				quota = new QuotaFile( file, defaultQuota );
			}
			catch ( Exception ex )
			{
				throw new BackendProblem( "Problems loading quota file", ex );
			}
		}

		return quota;
	}

	
	/**
	 * Deletes the whole tree, revisions and locks included, then resets the shared master so
	 * cached counts here and in the backend are recomputed on their next use.
	 */
	public void purge() throws BackendProblem
	{
		FileUtils.rmdir( baseDir );
		filesystemCountChanged.reset();
	}

	
	public int size()
	{
		calculateSize();
		return size;
	}


	/**
	 * Takes a snapshot of the current file list, so files added or removed afterwards do not
	 * change the returned iterator. Each path is relative to currentFilesDir and may include
	 * subdirectories, since the scanner recurses.
	 */
	public Iterator<FileHistory> iterator()
	{
		List<FileHistory> result = new ArrayList<FileHistory>();

		for ( String name : getFiles( currentFilesDir ) )
		{
			result.add( new FileHistoryImpl( this, new AbsoluteFile( currentFilesDir, new RelativeFile( new File( name ) ) ) ) );
		}

		return result.iterator();
	}


	private void calculateSize()
	{
		if ( sizeCalculated.hasExpired( true ) )
		{
			// Counts files recursively: a.txt plus docs/b.txt gives 2, and directories themselves
			// are not counted.
			size = getFiles( currentFilesDir ).length;
		}
	}
	
	
	/**
	 * Returns paths relative to dir as found by Ant's scanner with its default includes and
	 * excludes; a missing directory yields the shared empty array instead of a scan.
	 */
	private String[] getFiles( AbsoluteDirectory dir )
	{
		if ( dir.getLocation().exists() )
		{
			DirectoryScanner scanner = new DirectoryScanner();
			scanner.setBasedir( dir.getLocation() );
			scanner.scan();

			return scanner.getIncludedFiles();
		}
		else
		{
			return NO_FILES;
		}
	}


	public File getBaseDir()
	{
		return baseDir;
	}
	
	
	// LOCKING --------------------------------------------------------------------------------
	
	
	public void lock( RelativeFile relativeFile, String clientId, String lockingUser, String comment, Date time, boolean force )
		throws LockException, IOException
	{
		// Lock files mirror the file's relative path under locksDir, so locking docs/a.txt writes
		// locks/docs/a.txt.
		LockFile lockFile = getLockFile( relativeFile );
		lockFile.lock( clientId, lockingUser, time, comment, force );
	}

	
	public void unlock( RelativeFile relativeFile, String clientId, String lockingUser, boolean force )
		throws LockException
	{
		getLockFile( relativeFile ).unlock( clientId, lockingUser, force );
	}
	
	
	/**
	 * Builds a fresh LockFile on each call; its properties stay empty until load or lock runs.
	 */
	protected LockFile getLockFile( RelativeFile relativeFile )
	{
		return new LockFile( new AbsoluteFile( locksDir, relativeFile ), backend.getFlyerUtils() );
	}
	
	
	/**
	 * Refuses with LockException when a lock exists that the caller may not release, with force
	 * always false here. It then removes the file's comment and the file from every revision
	 * directory, current included. Missing copies are passed over, since File.delete just returns
	 * false for them.
	 */
	protected void delete( RelativeFile relativeFile, String clientId, String userId )
		throws LockException, BackendProblem
	{
		
		long atomicId = -1;

		try
		{

		// atomicId stays -1 if startAtomic throws, and the finally block calls finishAtomic only
		// for a value other than -1.
		atomicId = startAtomic( relativeFile );

		Lock lock = getLock( relativeFile );
		if ( lock != null )
		{
			if ( !lock.mayUnlock( clientId,  userId, false ) )
			{
				throw new LockException( lock, backend.getFlyerUtils() );
			}
		}

		List<AbsoluteDirectory> revisions = getRevisions();
		
		for ( AbsoluteDirectory revisionBase : revisions )
		{
			File commentsBase = new File( revisionBase.getLocation(), NamesFormats.COMMENTS );
			File realFile = new File( commentsBase, relativeFile.getRelativeFile().getPath() );
			realFile.delete();
		}
		

		for ( AbsoluteDirectory revisionBase : revisions )
		{
			File filesBase = new File( revisionBase.getLocation(), NamesFormats.FILES );
			File realFile = new File( filesBase, relativeFile.getRelativeFile().getPath() );
			realFile.delete();
		}

		}
		finally
		{
		if ( atomicId != -1 )
		{
			finishAtomic( atomicId );
		}
		}
	}
	
	
	/**
	 * Lists each direct subdirectory of revisions, current included, through
	 * NamesFormats.getSubDirs.
	 */
	protected List<AbsoluteDirectory> getRevisions()
	{
		List<AbsoluteDirectory> result = new ArrayList<AbsoluteDirectory>();
		
		File base = revisionsDir.getLocation();
		
		for ( String subDir : NamesFormats.getSubDirs( base ) )
		{
			result.add( new AbsoluteDirectory( new File( base, subDir ) ) );
		}
				
		return result;
	}
	
	
	protected AbsoluteDirectory getCommentsDir( int version )
	{
		AbsoluteDirectory versionBase = getVersionBase( version );
		return new AbsoluteDirectory( versionBase, NamesFormats.COMMENTS );
	}
	
	
	protected AbsoluteDirectory getFilesDir( int version )
	{
		AbsoluteDirectory versionBase = getVersionBase( version );
		return new AbsoluteDirectory( versionBase, NamesFormats.FILES );
	}	
	
	
	/**
	 * Version -1 maps to current; any other number is formatted by NamesFormats into the directory
	 * name.
	 */
	protected AbsoluteDirectory getVersionBase( int version )
	{
		return new AbsoluteDirectory( revisionsDir, NamesFormats.getVersionName( version ) );
	}
	
	
	protected AbsoluteDirectory getCurrentCommentsDir() 
	{
		return currentCommentsDir;
	}

	
	/**
	 * Runs only while revisions does not exist yet, that is, for a filesystem still stored flat in
	 * baseDir. A file such as baseDir/docs/a.txt moves to revisions/current/files/docs/a.txt. The
	 * subdirectory list is taken before moving, so the revisions directory created by the move is
	 * not in it and is not removed afterwards. With no files found, nothing is created.
	 */
	public void checkAutoUpdate()
	{
		if ( !revisionsDir.getLocation().exists() )
		{
			DirectoryScanner scanner = new DirectoryScanner();
			scanner.setBasedir( baseDir );
			scanner.scan();
			String files[] = scanner.getIncludedFiles();
			
			if ( files.length > 0 )
			{
				List<String> oldSubDirs = NamesFormats.getSubDirs( baseDir );
				
				File targetDir = currentFilesDir.getLocation();
				boolean moveFailed = false;
				for ( String name : files )
				{
					File sourceFile = new File( baseDir, name );
					File targetFile = new File( targetDir, name );
					// Creating the target's parents also creates the revisions tree on the first
					// moved file.
					targetFile.getParentFile().mkdirs();
					try
					{
						FileUtils.move( sourceFile, targetFile );
					}
					catch ( IOException ex )
					{
						// A failed move is logged so the other files still move; the old
						// directories are then kept so the unmoved file remains.
						BsmLogger.logger.fatal( "Error moving file '" + sourceFile.getAbsolutePath() + "' to '" + targetFile.getAbsolutePath() + "'", ex );
						moveFailed = true;
					}
				}
				
				if ( !moveFailed )
				{
					for ( String oldSubDir : oldSubDirs )
					{
						FileUtils.rmdir( new File( baseDir, oldSubDir ) );
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns -1, the value delete treats as having no atomic section to finish.
	 */
	public long startAtomic( RelativeFile relativeFile )
	{
		return -1;
	}
	
	public void finishAtomic( long atomicId )
	{
	}


	public SimpleFsBackend getBackend() {
		return backend;
	}


	/**
	 * Returns the LockFile itself with its properties loaded, or null when no lock file exists;
	 * read failures become BackendProblem.
	 */
	public Lock getLock( RelativeFile relativeFile ) {
		LockFile lockFile = getLockFile( relativeFile );

		if ( lockFile.isLocked() )
		{
			try
			{
				lockFile.load();
				return lockFile;
			}
			catch ( Exception ex )
			{
				throw new BackendProblem( "Error reading lock file", ex );
			}
		}
		else
		{
			return null;
		}
	}

	
}
