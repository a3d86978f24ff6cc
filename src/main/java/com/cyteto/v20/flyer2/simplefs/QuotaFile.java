/*
 * Keeps quota limits in a properties file keyed by each Quota.Type name, falling back to a default
 * quota for any type not set there. The file is read once on construction and rewritten in full on
 * each setLimit.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.Quota;
import com.cyteto.v20.util.NumberUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class QuotaFile implements Quota
{
	private static final long serialVersionUID = 1143929238637213195L;


	private File file;
	private Quota defaultQuota;
	private Properties propertyFile = new Properties();


	public QuotaFile( File file, Quota defaultQuota ) throws FileNotFoundException, IOException
	{
		this.file = file;
		this.defaultQuota = defaultQuota;

		if ( file.exists() )
		{
			propertyFile.load( new FileInputStream( file ) );
		}
	}


	/**
	 * With no entry for the type, the default quota's limit is returned; a stored value is
	 * converted by Value.toLong.
	 */
	public long getLimit( Quota.Type type )
	{
		String value = propertyFile.getProperty( type.name() );

		if ( value == null )
		{
			return defaultQuota.getLimit( type );
		}
		else
		{
			return Value.toLong( value );
		}
	}


	/**
	 * The in-memory value is set before writing, so if the write fails it is only logged and the
	 * new limit still applies to this instance.
	 */
	public void setLimit( Quota.Type type, long value )
	{
		propertyFile.setProperty( type.name(), NumberUtils.formatInt( value ) );

		try
		{
			propertyFile.store( new FileOutputStream( file ), null );
		}
		catch ( IOException ex )
		{
			BsmLogger.logger.fatal( "Cannot write quota file '" + file + "'", ex );
		}
	}


}
