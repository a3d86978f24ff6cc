/*
 * Converts a job descriptor into a Quartz JobDetail in group "DEFAULT" and copies the descriptor's
 * context objects into the job data map.
 */
package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.cron.JobDescriptor;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class QuartzJob extends JobDetail
{

    private static final String DEFAULT_GROUP = "DEFAULT";

    public QuartzJob( JobDescriptor job )
    {
        // The three false flags make the job non-volatile, non-durable and not requested for
        // recovery.
        super( job.getName(),
                DEFAULT_GROUP,
                job.getJobClass(),
                false,
                false,
                false );
        JobDataMap dataMap = getJobDataMap();
        dataMap.putAll( job.getContextObjects() );
    }

}
