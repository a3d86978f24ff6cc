/*
 * Keeps a pool of single-use random login tickets in the TicketMaster datastore and removes
 * expired ones. reload refreshes the shared ticket configuration, builds a cron timer from its
 * schedule and registers this component as a cron job, optionally filling the pool at once.
 * TicketCreatorJob then calls createTickets on each scheduled run. Creation times are stored as
 * fixed-width digit strings, and isValid applies the same maximum age when TicketMaster redeems a
 * ticket.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.cron.CronTimer;
import com.cyteto.v20.cron.JobDescriptor;
import com.cyteto.v20.cron.TimedCronJob;
import com.cyteto.v20.cron.base.SimpleCronTimer;
import com.cyteto.v20.cron.base.SimpleJobDescriptor;
import com.cyteto.v20.cron.base.SystemCronJobRegistry;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;
import org.picocontainer.Startable;

public class TicketCreator
        implements
        ServerComponent,
        Startable,
        TimedCronJob,
        OrderedReloadable {

	private final static String NAME = "bsm.authentication.TicketCreator";

	/**
	 * Twenty digits pad any non-negative long, which has at most 19 digits, to one width.
	 * Comparing the stored strings then orders them like the numbers, e.g. 12345 becomes
	 * 00000000000000012345.
	 */
	private final static NumberFormat NUMBER_FORMAT = new DecimalFormat( "00000000000000000000" );

	private TicketAuthenticationConfig config = TicketAuthenticationConfig.getInstance();

	private CronTimer timer;

	private Random randomSource = new SecureRandom();

	private ApplicationFactory applicationFactory;

	private SystemCronJobRegistry cronJobRegistry;

	private Application application;

	public TicketCreator(
	        SystemCronJobRegistry cronJobRegistry,
	        ApplicationFactory applicationFactory ) {
		this.applicationFactory = applicationFactory;
		this.cronJobRegistry = cronJobRegistry;
	}

	@Override
	public void reload() {
		reload( true );
	}

	public void reload( boolean createTicketsNow ) {

		// Stored settings are reloaded only when an entry exists. A failure is logged and the
		// method carries on with whatever the config holds.
		if ( ConfigDatastore.has( "AuthenticationPluginConfig", "Ticket" ) ) {
			try {
				config.reload();
			}
			catch ( Exception ex ) {
				BsmLogger.log( ex );
			}
		}

		if ( config.getActive() ) {

			timer = new SimpleCronTimer( NAME, config.getCreateTicketsCron(), new Date(), null );

			// Any earlier registration under NAME is removed before this component is added again
			// with the freshly built timer.
			if ( cronJobRegistry.has( NAME ) ) {
				cronJobRegistry.remove( NAME );
			}

			if ( config.getActive() ) {
				cronJobRegistry.add( this );
				if ( createTicketsNow ) {
					createTickets();
				}
			}

		}

	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public JobDescriptor getJob() {
		return new SimpleJobDescriptor( NAME, TicketCreatorJob.class );
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public CronTimer getTimer() {
		return timer;
	}

	public synchronized void createTickets() {

		if ( config.getActive() ) {

			// The cut-off for fresh tickets is now minus the maximum age, with minutes turned into
			// milliseconds as a long. A 30-minute age moves it back 1,800,000 ms.
			long minTimestamp = System.currentTimeMillis();
			minTimestamp -= config.getMaxTicketAge() * 60000l;
			String minTime = formatTime( minTimestamp );

			Query query = Query.create( TicketMasterTemplates.DATASTORE_NAME );
			query.setAccessControl( false );
			query.add( Query.exp( TicketMasterTemplates.TIME_FIELD, ">=", new Value( minTime ) ) );
			CollectionDocument documents = getApplication().perform( query, TicketMasterTemplates.DATASTORE_NAME );

			// Only the shortfall is created: with a target of 100 and 93 fresh tickets, 7 are
			// made. If fresh tickets meet or exceed the target, the count is zero or negative and
			// the loop does nothing.
			int ticketCount = config.getTicketCount() - documents.getDocumentCount();

			// Create missing tickets

			long t0 = System.currentTimeMillis();

			for ( int i = 0; i < ticketCount; i++ ) {

				Document ticketDocument = getApplication().create(
				        TicketMasterTemplates.DATASTORE_NAME,
				        TicketMasterTemplates.TICKET_DOCUMENT_TYPE );

				// Each ticket gets the run's start time plus its index in milliseconds, so tickets
				// from one run carry distinct, increasing times.
				String time = formatTime( t0 );
				// 40 characters restricted to letters and digits, drawn with the secure random
				// source. With start and end both 0, the library uses its default character range
				// before filtering.
				String random = RandomStringUtils.random( 40, 0, 0, true, true, null, randomSource );

				ticketDocument.setValue( TicketMasterTemplates.TICKET_FIELD, random );
				ticketDocument.setValue( TicketMasterTemplates.TIME_FIELD, time );

				try {
					// A failed save is logged and the loop goes on, so a run can add fewer tickets
					// than the shortfall.
					ticketDocument.save( true );
				}
				catch ( Exception ex ) {
					BsmLogger.logger.fatal( "Cannot create new tickets", ex );
				}

				t0 += 1l;

			}

			// Delete outdated tickets

			query = Query.create( TicketMasterTemplates.DATASTORE_NAME );
			query.setAccessControl( false );
			// Deletion uses the same cut-off as the count above, so every ticket is either counted
			// as fresh or removed.
			query.add( Query.exp( TicketMasterTemplates.TIME_FIELD, "<", new Value( minTime ) ) );
			documents = getApplication().perform( query, TicketMasterTemplates.DATASTORE_NAME );

			int documentCount = documents.getDocumentCount();

			for ( int i = 0; i < documentCount; i++ ) {
				Document document = documents.getDocument( i );
				try {
					document.delete( true, true, "Shredder" );
				}
				catch ( Exception ex ) {
					BsmLogger.logger.fatal( "Cannot delete old tickets", ex );
				}
			}

		}

	}

	private Application getApplication() {
		if ( application == null ) {
			application = applicationFactory.create( "0" );
		}
		return application;
	}

	public boolean isValid( Document ticketDocument ) {
		try {
			// A ticket is valid while it is strictly younger than the maximum age, and an
			// unparsable time counts as invalid. With a 30-minute age, a ticket written 29 minutes
			// ago gives 1,740,000 < 1,800,000 and passes. One exactly at the age limit still
			// counts as fresh in createTickets but fails here.
			long time = parseTime( ticketDocument.stringValue( "Time" ) );
			return ( System.currentTimeMillis() - time ) < config.getMaxTicketAge() * 60000l;
		}
		catch ( ParseException e ) {
			return false;
		}
	}

	private static String formatTime( long time ) {
		// DecimalFormat is not thread-safe, so every use of the shared instance locks it.
		synchronized ( NUMBER_FORMAT ) {
			return NUMBER_FORMAT.format( time );
		}
	}

	private static long parseTime( String time ) throws ParseException {
		synchronized ( NUMBER_FORMAT ) {
			return NUMBER_FORMAT.parse( time ).longValue();
		}
	}

	@Override
	public int getOrder() {
		return TICKET_CREATOR;
	}

}
