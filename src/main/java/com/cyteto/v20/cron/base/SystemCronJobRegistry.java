package com.cyteto.v20.cron.base;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cron.CronJobRegistry;
import com.cyteto.v20.cron.CronManager;
import com.cyteto.v20.cron.TimedCronJob;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.picocontainer.Startable;

/**
 * Registry for system cron jobs, registered with the cron manager on start
 */
public class SystemCronJobRegistry implements CronJobRegistry,ServerComponent,Startable
{

    public static final String NAME = "SystemCronJobRegistry";

    /**
     * Keyed by job name so a second add with the same name replaces the first.
     */
    private Map jobs = new HashMap();
    private CronManager cronManager;

    public SystemCronJobRegistry( CronManager cronManager )
    {
        this.cronManager = cronManager;
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * A live view of the map, so later add and remove show through until the manager iterates.
     */
    public Collection getTimedCronJobs()
    {
        return jobs.values();
    }

    /**
     * Add a new timed job to this registry
     *
     * @param timedCronJob Job
     */
    public void add( TimedCronJob timedCronJob )
    {
        jobs.put( timedCronJob.getName(), timedCronJob );
    }

    /**
     * Remove a job from this registry
     *
     * @param name Job name
     */
    public void remove( String name )
    {
        jobs.remove( name );
    }

    /**
     * Check if a job exists with a certain name
     *
     * @param name Job name
     * @return True if a job exists otherwise false
     */
    public boolean has( String name )
    {
        return jobs.containsKey( name );
    }

    public void reload()
    {
    }

    /**
     * Registering here hands current jobs to the cron manager; jobs added after start are not
     * scheduled until registered again, which the manager ignores by name.
     */
    public void start()
    {
        cronManager.addCronJobRegistry( this );
    }

    public void stop()
    {
    }
}
