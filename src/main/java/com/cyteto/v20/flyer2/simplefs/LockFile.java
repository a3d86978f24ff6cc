/*
 * Stores one file's lock as a properties file holding client id, user, time and comment. lock,
 * unlock and isLocked synchronize on one static object shared by every instance, so lock checks
 * and writes for all lock files in the process run one at a time. Ownership is checked by
 * comparing the stored client and user with the caller's, unless force is set. The getters read
 * only the in-memory properties, which load or lock fill.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.AbsoluteFile;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class LockFile implements Lock
{
	public static final Object SYNC_OBJECT = new Object();
	/**
	 * SimpleDateFormat is not thread-safe, so every use below synchronizes on this shared
	 * instance.
	 */
	public static final DateFormat TIME_FORMATTER = new SimpleDateFormat( NamesFormats.TIME_FORMAT );
	private static final long serialVersionUID = -3124495054082618145L;


	private AbsoluteFile lockFile;
	private Properties properties = new Properties();
	private FlyerUtils flyerUtils;
	
	
	public LockFile( AbsoluteFile lockFile, FlyerUtils flyerUtils )
	{
		this.lockFile = lockFile;
		this.flyerUtils = flyerUtils;
	}


	/**
	 * An existing lock may be overwritten only by its owner or with force. New values are set on
	 * top of the loaded ones, so a null argument keeps the old value of that key instead of
	 * clearing it.
	 */
	public void lock( String clientId, String lockingUser, Date time, String comment, boolean force )
		throws LockException, IOException
	{

		synchronized ( SYNC_OBJECT )
		{

			File realFile = lockFile.getAbsoluteLocation();

			if ( realFile.exists() )
			{
				load();
				if ( !mayUnlock( clientId, lockingUser, force ) )
				{
					throw new LockException( this, flyerUtils );
				}
			}
			
			realFile.getParentFile().mkdirs();

			if ( clientId != null )
			{
				properties.setProperty( NamesFormats.CLIENT_ID, clientId );
			}

			if ( lockingUser != null )
			{
				properties.setProperty( NamesFormats.USER, lockingUser );
			}

			if ( time != null )
			{
				synchronized ( TIME_FORMATTER )
				{
					properties.setProperty( NamesFormats.TIME, TIME_FORMATTER.format( time ) );
				}
			}
			
			if ( comment != null )
			{
				properties.setProperty( NamesFormats.COMMENT, comment );
			}
			
			try ( FileOutputStream out = new FileOutputStream( realFile ) )
			{
				properties.store( out, null );
			}
		}

	}

	
	/**
	 * Both client id and user must match the stored values unless force is set; before load, both
	 * stored values are null.
	 */
	public boolean mayUnlock( String clientId, String userId, boolean force )
	{
		return force 
			|| ( ( StringUtils.equal( clientId, getClientId(), true, true, false ) 
			&& StringUtils.equal( userId, getUser(), true, true, false ) ) );
	}


	/**
	 * Does nothing when no lock file exists. If the file vanishes between isLocked and load, the
	 * FileNotFoundException is swallowed as already unlocked; other read errors become
	 * BackendProblem.
	 */
	public void unlock( String clientId, String lockingUser, boolean force )
		throws LockException
	{

		synchronized ( SYNC_OBJECT )
		{
			if ( isLocked() )
			{
				try
				{
					load();
	
					if ( !mayUnlock( clientId, lockingUser, force ) )
					{
						throw new LockException( this, flyerUtils );
					}
	
					File realFile = lockFile.getAbsoluteLocation();
					realFile.delete();
				}
				catch ( FileNotFoundException ex )
				{
					// O.K. So probably somebody has already unlocked
				}
				catch ( IOException ex )
				{
					throw new BackendProblem( "Error reading lock file", ex );
				}
			}
		}
	}

	
	public boolean isLocked()
	{
		synchronized ( SYNC_OBJECT )
		{
			return lockFile.getAbsoluteLocation().exists();
		}
	}


	public String getComment()
	{
		return properties.getProperty( NamesFormats.COMMENT );
	}


	/**
	 * Returns null when no time is stored or when the stored text does not parse with TIME_FORMAT.
	 */
	public Date getTime()
	{
		Date lockTime = null;

		String timeValue = properties.getProperty( NamesFormats.TIME );
		if ( timeValue == null )
		{
			return null;
		}

		try
		{
			synchronized ( TIME_FORMATTER )
			{
				lockTime = TIME_FORMATTER.parse( timeValue );
			}
		}
		catch ( ParseException ex )
		{
		}

		return lockTime;
	}


	public RelativeFile getLockedFile()
	{
		return lockFile.getRelativeFile();
	}


	public String getClientId()
	{
		return properties.getProperty( NamesFormats.CLIENT_ID );
	}


	public String getUser()
	{
		return properties.getProperty( NamesFormats.USER );
	}

	
	/**
	 * Merges the file's entries into the current properties without clearing them first. It takes
	 * no lock itself; the callers in this class call it inside SYNC_OBJECT.
	 */
	public void load() throws FileNotFoundException, IOException
	{
		try ( FileInputStream in = new FileInputStream( lockFile.getAbsoluteLocation() ) )
		{
			properties.load( in );
		}
	}


}
