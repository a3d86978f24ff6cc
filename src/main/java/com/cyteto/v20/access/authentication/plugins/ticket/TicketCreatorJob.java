/*
 * Runs one ticket pass as a cron job. It waits up to 60 seconds for the server's shared
 * background-action permit, calls createTickets on the server's TicketCreator, and releases the
 * permit only if it was obtained.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.cron.CronJob;

import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class TicketCreatorJob implements CronJob {

	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	@Override
	public void execute( JobExecutionContext context )
	        throws JobExecutionException {

		boolean hasSemaphore = false;

		try {
			// If the permit is not obtained in time, or the wait is interrupted, this run is
			// skipped.
			if ( Server.backgroundAction.tryAcquire( 60, TimeUnit.SECONDS ) ) {

				hasSemaphore = true;

				TicketCreator ticketCreator = Server.getServer().getComponentOfType(
				        TicketCreator.class );

				ticketCreator.createTickets();
			}
		}
		catch ( InterruptedException e ) {
			// Do nothing
		}
		finally {
			if ( hasSemaphore ) {
				Server.backgroundAction.release();
			}
		}

	}

}
