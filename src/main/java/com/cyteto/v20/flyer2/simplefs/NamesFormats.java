package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Directory names, the lock time format and the lock property keys shared by the simple file
 * system.
 */
public class NamesFormats
{
	public static final String CURRENT = "current";
	public static final String FILES = "files";
	public static final String COMMENTS = "comments";
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
	
	private static final NumberFormat VERSION_NUMBER_FORMAT = NumberUtils.standardNumberFormat(); 
	

	public static final String CLIENT_ID = "client";
	public static final String USER = "user";
	public static final String TIME = "time";
	public static final String COMMENT = "comment";
	
	
	/**
	 * Check if the parameter points to the current version directory.
	 * @param versionDirName Name of a version directory. This is either the 
	 * 		name returned by {@link #getVersionName(int)} or it is the {@link #CURRENT}
	 * 		constant.
	 * @return <code>true</code> if the current version is meant here, otherwise <code>false</code>
	 */
	public static boolean isCurrent( String versionDirName )
	{
		return versionDirName.equals( CURRENT );
	}
	
	/**
	 * Returns -1 for the current directory and 0 when the name does not parse, so a bad name
	 * cannot be told apart from version 0.
	 */
	public static int getVersion( String versionDirName )
	{
		if ( versionDirName.equals( CURRENT ) )
		{
			return -1;
		}
		else
		{
			try
			{
				synchronized ( VERSION_NUMBER_FORMAT )
				{
					// NumberFormat is not thread safe, so the shared instance is used under its
					// own monitor.
					return VERSION_NUMBER_FORMAT.parse( versionDirName ).intValue();
				}
			}
			catch ( ParseException ex )
			{
				BsmLogger.logger.fatal( "Illegal version number name '" + versionDirName + "'", ex );
				return 0; // How can this ever be used?
			}
		}
	}
	
	
	/**
	 * -1 is reserved for the current version; this is the inverse of getVersion.
	 */
	public static String getVersionName( int version )
	{
		if ( version == -1 )
		{
			return CURRENT;
		}
		else
		{
			synchronized ( VERSION_NUMBER_FORMAT )
			{
				return VERSION_NUMBER_FORMAT.format( version );
			}
		}
	}
	
	
	/**
	 * Lists only direct subdirectories by name; canonical paths filter out entries resolving to
	 * the directory itself or its parent. A missing directory gives an empty list.
	 */
	public static List<String> getSubDirs( File dir )
	{
		List<String> result = new ArrayList<String>();
		
		File base = normalize( dir );
		File parent = normalize( base.getParentFile() );
		
		if ( base.exists() )
		{
			for ( File file : base.listFiles() )
			{
				if ( file.isDirectory() )
				{
					file = normalize( file );

					if ( !file.equals( base ) && !file.equals( parent ) )
					{
						result.add( file.getName() );
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Falls back to the unchanged path when canonicalization fails, so comparisons may then miss
	 * equal paths.
	 */
	public static File normalize( File file )
	{
		try
		{
			return file.getCanonicalFile();
		}
		catch ( IOException ex )
		{
			BsmLogger.logger.warn( "Can not canonicalize file '" + file + "'", ex );
			return file;
		}
	}
	
	
	
}
