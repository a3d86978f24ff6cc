/*
 * Manages a set of filesystems, each a directory below baseDir, optionally placed inside a
 * cl_<clientId> directory per client. getFilesystem validates the name and client id, can create
 * the directory, and hands out a FileSystemImpl that shares this backend's count timestamp and
 * quota. size and iterator work from the direct subdirectories of baseDir, and size stays cached
 * until the shared timestamp is reset by a creation or purge.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.J;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.FlyerBackend;
import com.cyteto.v20.flyer2.Quota;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.file.AbsoluteFile;
import com.cyteto.v20.util.time.TimestampClient;
import com.cyteto.v20.util.time.TimestampMaster;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SimpleFsBackend implements FlyerBackend
{

	private File baseDir;
	private TimestampMaster lastFilesystemCountChange = new TimestampMaster();
	private TimestampClient sizeCalculated = new TimestampClient( lastFilesystemCountChange );
	private QuotaFile quota;
	private Quota defaultQuota;
	private int size;
	private LocalTime localTime;
	private FlyerUtils flyerUtils;

	/**
	 * Static, so the migration in checkAutoUpdate runs once per class load even when several
	 * backends exist.
	 */
	private static boolean autoUpdated = false;
	
	
	public SimpleFsBackend( File baseDir, Quota defaultQuota, LocalTime localTime, FlyerUtils flyerUtils )
	{
		this.baseDir = baseDir;
		this.defaultQuota = defaultQuota;
		this.localTime = localTime;
		this.flyerUtils = flyerUtils;
		baseDir.mkdirs();
	}


	/**
	 * An empty client id or "0" means no client directory: name docs with client 7 resolves to
	 * baseDir/cl_7/docs, while with client "0" it resolves to baseDir/docs. Without a client id, a
	 * name starting with cl_ is refused so it cannot point at a client directory.
	 */
	public FileSystem getFilesystem( String name, String clientId, boolean create )
		throws QuotaException, BackendProblem
	{
		File dir = baseDir;
		boolean validName = isSingleName( name );
		if ( !J.isEmpty( clientId ) && !J.equal( clientId, "0" ) )
		{
			dir = new File( dir, "cl_" + clientId );
			validName = validName && isSingleName( "cl_" + clientId );
		}
		else
		{
			validName = validName && !name.startsWith( "cl_" );
		}
		dir = new File( dir, name );

		try
		{
			// Rejects names that are not a single directory name, client directory names used as
			// names without a client id, and locations resolving outside baseDir; baseDir itself also
			// fails since only parents are checked.
			if ( !validName || !isBelowBaseDir( dir ) )
			{
				throw new BackendProblem( "Illegal filesystem location '" + dir + "'", null );
			}
		}
		catch ( IOException ex )
		{
			throw new BackendProblem( "Cannot resolve directory '" + dir + "'", ex );
		}
		
		if ( !dir.exists() && create )
		{
			try
			{
				if ( !dir.mkdirs() )
				{
					throw new BackendProblem( "Cannot create directory '" + dir + "'", null );
				}
			}
			catch ( Exception ex )
			{
				throw new BackendProblem( "Cannot create directory '" + dir + "'", ex );
			}

			// Resetting the shared master marks the cached counts here and in each FileSystemImpl
			// as stale.
			lastFilesystemCountChange.reset();
		}

		// Returns null when the directory is missing and create is false.
		if ( dir.exists() )
		{
			return new FileSystemImpl( this, dir, lastFilesystemCountChange, getQuota() );
		}
		else
		{
			return null;
		}
	}


	/**
	 * A name counts as single when File.getName returns it unchanged, so "a/b" fails; "." and ".."
	 * are refused separately.
	 */
	private static boolean isSingleName( String name )
	{
		return !name.isEmpty() && new File( name ).getName().equals( name ) && !name.equals( "." ) && !name.equals( ".." );
	}


	/**
	 * Canonical paths resolve ".." and symbolic links before the parent chain is walked up to the
	 * root.
	 */
	private boolean isBelowBaseDir( File dir ) throws IOException
	{
		File base = baseDir.getCanonicalFile();
		for ( File parent = dir.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile() )
		{
			if ( parent.equals( base ) )
			{
				return true;
			}
		}
		return false;
	}


	public List<FileSystem> getInitialFilesystems()
	{
		return Collections.emptyList();
	}


	/**
	 * Counts direct subdirectories of baseDir, so each cl_ client directory counts as one and the
	 * filesystems inside it are not counted.
	 */
	public int size()
	{
		if ( sizeCalculated.hasExpired( true ) )
		{
			size = getDirectories().size();
		}

		return size;
	}


	public Iterator<FileSystem> iterator()
	{
		List<FileSystem> result = new ArrayList<FileSystem>();

		for ( String name : getDirectories() )
		{
			result.add( new FileSystemImpl( this, new File( baseDir, name ), lastFilesystemCountChange, getQuota() ) );
		}

		return result.iterator();
	}


	private List<String> getDirectories()
	{
		return NamesFormats.getSubDirs( baseDir );
	}


	/**
	 * Loaded once and handed to every FileSystemImpl as its default quota.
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


	public boolean getSupportsLocking()
	{
		return true;
	}


	public boolean getSupportsQuota( Quota.Type type )
	{
		return false;
	}


	public boolean getSupportsTagging()
	{
		return true;
	}


	public boolean getSupportsVersioning()
	{
		return true;
	}


	public LocalTime getLocalTime()
	{
		return localTime;
	}
	
	
	/**
	 * Applies the layout migration to every filesystem listed by iterator, and only on the first
	 * call.
	 */
	public void checkAutoUpdate()
	{
		if ( !autoUpdated )
		{
			for ( FileSystem fileSystem : this )
			{
				( ( FileSystemImpl ) fileSystem ).checkAutoUpdate();
			}
			autoUpdated = true;
		}
	}

	
	@Override
	public boolean getSupportsComments()
	{
		return true;
	}


	public FlyerUtils getFlyerUtils()
	{
		return flyerUtils;
	}
	
	
	/**
	 * Returns the revision's location as a path relative to baseDir, as computed by
	 * FileUtils.getRelativePath.
	 */
	public String createUrl( FileRevision fileRevision )
	{
		AbsoluteFile location = fileRevision.getLocation();
		File relativeFile = FileUtils.getRelativePath( location.getAbsoluteLocation(), baseDir );
		return relativeFile.getPath();
	}

}
