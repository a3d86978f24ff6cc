/*
 * Describes a job by name and class, checked at construction to implement CronJob, plus a mutable
 * map of context objects.
 */
package com.cyteto.v20.cron.base;

import com.cyteto.v20.cron.CronJob;
import com.cyteto.v20.cron.JobDescriptor;

import java.util.HashMap;
import java.util.Map;

public class SimpleJobDescriptor implements JobDescriptor
{

    private String name;
    private Class jobClass;
    private Map contextObjects = new HashMap();

    public SimpleJobDescriptor( String name, Class jobClass )
    {
        this.name = name;
        this.jobClass = jobClass;
        // A class that does not implement CronJob throws RuntimeException here; a null jobClass
        // throws NullPointerException from isAssignableFrom.
        if ( !CronJob.class.isAssignableFrom( jobClass ) )
        {
            throw new RuntimeException( "Job class must implement CronJob interface" );
        }
    }

    public String getName()
    {
        return name;
    }

    public Class getJobClass()
    {
        return jobClass;
    }

    public void setContextObject( String key, Object object )
    {
        // A repeated key replaces the earlier object.
        contextObjects.put( key, object );
    }

    public Map getContextObjects()
    {
        // Returns the live map, not a copy.
        return contextObjects;
    }

}
