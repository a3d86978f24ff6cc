/*
 * Turns "Daemon" documents from the config datastore into timed cron jobs that the cron manager
 * can run. start registers this registry with the CronManager. The job list is built lazily on the
 * first getTimedCronJobs call and cached until reload clears it, so the next call reads the
 * configuration again. Each job carries the access manager and its own config document as context
 * objects.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.cron.CronJob;
import com.cyteto.v20.cron.CronJobRegistry;
import com.cyteto.v20.cron.CronManager;
import com.cyteto.v20.cron.CronTimer;
import com.cyteto.v20.cron.JobDescriptor;
import com.cyteto.v20.cron.TimedCronJob;
import com.cyteto.v20.cron.base.SimpleCronTimer;
import com.cyteto.v20.cron.base.SimpleJobDescriptor;
import com.cyteto.v20.cron.base.SimpleTimedCronJob;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.picocontainer.Startable;

public class CronDaemonRegistry
	implements CronJobRegistry, ServerComponent, Startable
{
	
	public static final String NAME = "CronDaemonRegistry";

	
	private CronManager cronManager;
	
	private Collection<TimedCronJob> daemons;
	
	private ConfigDatastore configDatastore;
	
	private AccessManager accessManager;
	
	
	public CronDaemonRegistry( CronManager cronManager,
			ConfigDatastore configDatastore,
			AccessManager accessManager )
	{
		this.cronManager = cronManager;
		this.configDatastore = configDatastore;
		this.accessManager = accessManager;
	}
	

	public String getName()
	{
		return NAME;
	}


	public Collection<TimedCronJob> getTimedCronJobs()
	{
		// Null means not yet loaded, or cleared by reload. The list is created before loadDaemons
		// runs so that loadDaemons can add to it.
		if( daemons == null )
		{
			daemons = new ArrayList<TimedCronJob>();
			loadDaemons();
		}
		return daemons;
	}
	
	
	private void loadDaemons()
	{
		CollectionDocument daemonConfigs =
			configDatastore.query( Query.create( false, "Daemon" ) );
		for( int i = 0; i < daemonConfigs.getDocumentCount(); i++ )
		{
			// Each entry has its own try block, so an entry with an unknown class or a missing
			// Classname is logged and the remaining entries still load.
			try
			{
				Document daemonConfig = daemonConfigs.getDocument( i );
				String name = daemonConfig.stringValue( "Name" );
				boolean active = daemonConfig.booleanValue( "Active" );
				String classname = daemonConfig.stringValue( "Classname" );
				// A "pico:" prefix is dropped in any letter case: "Pico:com.x.MyJob" becomes
				// "com.x.MyJob" before Class.forName.
				if( classname.toLowerCase().startsWith( "pico:" ) )
				{
					classname = classname.substring( 5 );
				}
				Class daemonClass = Class.forName( classname );
				// Entries that are inactive, whose class is not a CronJob, or that have no
				// CronExpression are skipped without a log line.
				if( CronJob.class.isAssignableFrom( daemonClass ) && active )
				{
					String cronExpression =
						daemonConfig.stringValue( "CronExpression" );
					if( cronExpression != null )
					{
						JobDescriptor cronJobDescriptor =
							new SimpleJobDescriptor( name, daemonClass );
						// The timer takes the job's name and starts from the current time.
						CronTimer timer =
							new SimpleCronTimer(
								name, cronExpression, new Date(), null );
						cronJobDescriptor.setContextObject(
							"accessManager", accessManager );
						
						// Detach the config document before handing it to the job:
						daemonConfig.unlink();
						cronJobDescriptor.setContextObject(
							"configDocument", daemonConfig );
						
						TimedCronJob timedCronJob =
							new SimpleTimedCronJob(
								name, cronJobDescriptor, timer );
						daemons.add( timedCronJob );
					}
				}
			}
			catch( Exception ex )
			{
				BsmLogger.logger.fatal( "Error while loading daemons", ex );
			}
		}
	}


	public void reload()
	{
		// Only drops the cached list; the next getTimedCronJobs call rebuilds it from the
		// datastore.
		daemons = null;
	}


	public void start()
	{
		cronManager.addCronJobRegistry( this );
	}


	public void stop()
	{
	}

}
