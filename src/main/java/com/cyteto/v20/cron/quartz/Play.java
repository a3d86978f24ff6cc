/*
 * Stand-alone Quartz demo: starts an in-memory scheduler with ten threads and schedules two jobs
 * of one class. Each job prints its name and the time on every firing.
 */
package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.util.DateTime;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.impl.DirectSchedulerFactory;

public class Play{

  public static class TestJob implements Job{
    public void execute(JobExecutionContext context) throws JobExecutionException {
      // Reads the "name" entry that main puts into each job's data map.
      System.out.println( "Hit: " + context.getJobDetail().getJobDataMap().getString( "name" ) + " " + new DateTime() );
    }
  }

  public static void main(String[] args) throws Exception {
    DirectSchedulerFactory factory = DirectSchedulerFactory.getInstance();
    factory.createVolatileSchduler( 10 );
    factory.getScheduler().start();

    // "0/7" in the seconds field fires at seconds 0, 7, 14, … 56 of each minute; "0/5" below fires
    // at 0, 5, … 55.
    CronTrigger trigger1 = new CronTrigger( "test1", "testgroup", "0/7 * * * * ?" );
    CronTrigger trigger2 = new CronTrigger( "test2", "testgroup", "0/5 * * * * ?" );

    JobDetail job1 = new JobDetail( "test1", "testgroup", TestJob.class );
    JobDetail job2 = new JobDetail( "test2", "testgroup", TestJob.class );

    job1.getJobDataMap().put( "name", "Job1" );
    job2.getJobDataMap().put( "name", "Job2" );

    factory.getScheduler().scheduleJob( job1, trigger1 );
    factory.getScheduler().scheduleJob( job2, trigger2 );
  }

}
