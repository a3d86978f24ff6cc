/*
 * Names a job, its class, and keyed context objects passed to it.
 */
package com.cyteto.v20.cron;

import java.util.Map;

public interface JobDescriptor
{

    String getName();

    Class getJobClass();

    void setContextObject( String key, Object object );
    
    Map getContextObjects();
}
