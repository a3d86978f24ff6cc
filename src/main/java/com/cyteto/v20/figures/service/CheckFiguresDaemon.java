/*
 * On each scheduled run, creates a ComponentApplication with the argument "0" and asks it for the
 * RecalculateAllFiguresAction component. The component that comes back is not used any further in
 * this job.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.cron.base.AbstractCronJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CheckFiguresDaemon extends AbstractCronJob {

	
	
    public CheckFiguresDaemon() {
    }
    
    

    @Override
    protected void executeImpl( JobExecutionContext context ) throws JobExecutionException {
        
        ComponentApplication application = new ComponentApplication( "0" );
        application.getComponentOfType( RecalculateAllFiguresAction.class );
        
    }
    
    
    
}
