/*
 * Server component that runs planned actions. checkForWork, guarded by a one-permit semaphore,
 * reloads actions and passes each non-event action to performIfDue. performIfDue opens a
 * transaction, calls the plugins for each user and source, sends the collected mails and
 * reschedules TimedAction instances. performEvent and addTransientAction queue transient actions
 * on the shared TimedActionData and wake the TimedActionThread, which the constructor creates and
 * start launches. A failure in one action is logged and does not stop the pass.
 */
package com.cyteto.v20.timedaction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.timedaction.impl.CollectedMailsImpl;
import com.cyteto.v20.timedaction.impl.TimedActionData;
import com.cyteto.v20.timedaction.impl.TimedActionThread;
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimedActionManager implements ServerComponent {

	private static final Logger logger = Logger.getLogger( "bsm.timeserver" );
	private TimedActionData data;
	private SystemConfig systemConfig;
	private SymbolicNames symbolicNames;
	private DirectoryService directoryService;
	private TimedActionThread thread;
	/**
	 * Defaults to true. The TimedActionEvents system property, when present, overrides it through
	 * Value.toBoolean, and false makes performEvent do nothing.
	 */
	private boolean timedActionEvents = true;

	/**
	 * Public and static, so one permit is shared by every instance and ensures at most one
	 * checkForWork pass runs at a time.
	 */
	public static Semaphore checking = new Semaphore( 1, false );

	public TimedActionManager(

			TimedActionData data,
			SystemConfig systemConfig,
			SymbolicNames symbolicNames,
			DirectoryService directoryService

	) {

		this.data = data;
		this.systemConfig = systemConfig;
		this.symbolicNames = symbolicNames;
		this.directoryService = directoryService;

		String timedActionEventsProperty = System.getProperty( "TimedActionEvents" );
		if ( timedActionEventsProperty != null ) {
			timedActionEvents = Value.toBoolean( timedActionEventsProperty );
		}

		// Created here but not started until start is called.
		thread = new TimedActionThread( this, systemConfig );
	}


	public void setTimedActions( TimedActionPlugins plugins ) {
		data.setPlugins( plugins );
	}


	public TimedActionPlugins getTimedActions() {
		return data.getPlugins();
	}


	public void performEvent( Document source, ApplicationEvent event ) {

		if ( timedActionEvents ) {
			// Runs a full pass on the caller's thread before queuing, so an event caller can wait
			// up to 100 ms for the permit plus the time of the pass.
			checkForWork();

			// Holds the data monitor while every action registered for the event is queued with
			// this source.
			synchronized ( data ) {

				for (
						PlannedAction timedAction
						: data.getActionsForEvent( event ) ) {

					data.addTransientAction( timedAction, source );
				}
			}

			// Wakes the worker once per event, after all matching actions have been queued.
			thread.wakeup();

		}

	}
	/**
	 * Perform a planned action for the given source, sending to each distinct
	 * recipient once, either per recipient or for all recipients together.
	 */
	private void performAction(
			Application application,
			PlannedAction action,
			Document source,
			CollectedMails mails,
			boolean internalMail,
			boolean externalMail ) {

		MailRecipient [] recipients =
				data.getRecipients( application, action, source, internalMail, externalMail );

		// Duplicates are removed through MailRecipient's equals and hashCode, and the original
		// order is lost; for example [a, b, a] becomes two recipients in unspecified order.
		Set<MailRecipient> uniqueRecipients =
				new HashSet<MailRecipient>( Arrays.asList( recipients ) );

		List<MailRecipient> recipientList =
				new ArrayList<MailRecipient>( uniqueRecipients );

		recipients = recipientList.toArray( new MailRecipient[recipientList.size()] );

		try {

			// Split-by-user plugins get one call per recipient; all other plugins get one call
			// with the whole array.
			if ( getSplitByUser( action ) ) {
				for ( int i=0; i<recipients.length; i++ ) {
					data.getPlugins().performAction(
						application, action, source, recipients[i], mails );
				}
			} else {
				data.getPlugins().performAction( application,
					action, source, recipients, mails );
			}

		} // try

		catch ( Exception ex ) {
			// The exception is logged to log4j and to the application and not rethrown, so
			// performIfDue goes on with the next source or user.
			logger.error( "TimeServer: Error while performing action", ex );
			application.log( ex );

		} // catch

	}


	/**
	 * An action without a plugin is treated as not split by user.
	 */
	private boolean getSplitByUser( PlannedAction action ) {

		TimedActionPlugin plugin = data.getPlugins().getPlugin( action );
		if ( plugin != null ) {
			return plugin.getSplitByUser();
		} // if
		else {
			return false;
		} // else

	}


	public void checkForWork() {
		try {
			// Waits at most 100 ms; if another pass holds the permit, this call returns without
			// doing anything.
			if ( !checking.tryAcquire( 1, 100, TimeUnit.MILLISECONDS ) ) {
				return;
			}

			try {
				logger.debug( "TimeServer: Now performing timed actions" );

				try {

					// Actions are reloaded at the start of each pass, so the loop sees the current
					// set.
					data.loadActions();

					for ( Map.Entry<PlannedAction, Document> entry
							: data.getNonEventActions().entrySet() ) {

						PlannedAction action = entry.getKey();
						Document source = entry.getValue();

						try {

							// Each action gets its own memory log, starting with one header entry.
							MemoryLog log =
									new MemoryLog( Server.getServer() );
							
							log.log( LogLevel.INFO, new LocalizedString( 
									null, "Messages during execution of action '" + action + "'" ) );

							performIfDue( action, source, log );
							
							// Written to the server log only when the action added entries beyond
							// the header.
							if ( log.size() > 1 ) {
								String text = log.toString( Server.getServer() );
								Server.getServer().log( text );
							}

						} // try

						catch ( Exception ex ) {
							logger.fatal( "TimeServer: Error while performing action: " + getDescription( action ), ex );
						} // catch

					} // for

				} // try

				catch ( Exception ex ) {
					logger.fatal( "TimeServer: Error while checking for work (will continue)", ex );
				} // catch

				logger.debug( "TimeServer: Finished performing timed actions" );

			} // try
			finally {
				// Released in finally, so an error escaping the pass cannot leave the permit held.
				checking.release( 1 );
			}

		} catch ( InterruptedException ex ) {}

	}


	/**
	 * Checks for a planned action, if it is due. If it is due,
	 * then perform it and set up the next occurrence.
	 */
	private void performIfDue(
			PlannedAction
			action,
			Document
			source,
			Log
			log ) {


		Application application = null;

		byte due = data.isDue( action );

		// Only DUE, OVERDUE and FORCE_DUE open an application and transaction. Other statuses
		// leave application null, so the finally block ends nothing.
		if ( due == TimedActionData.DUE || due == TimedActionData.OVERDUE || due == TimedActionData.FORCE_DUE ) {
			User user = action.getUser();
			if ( user == null ) {
				BsmLogger.logger.fatal(
						new RuntimeException( "There should be no action without a user. " +
								"Please check application code.") );
				// Without a user, the fatal entry is logged and the action still runs under a
				// component application.
				application = new ComponentApplication( "0" );
			} else {
				application = new UserApplication( user );
			}

			application.startTransaction( "Timed Action Daemon" );
		}

		try {
			// Only DUE and FORCE_DUE run the action; OVERDUE opens a transaction but only
			// reschedules below.
			if ( due == TimedActionData.DUE || due == TimedActionData.FORCE_DUE ) {

				logger.info( "TimeServer: Performing action: " + getDescription( action ) );

				CollectedMailsImpl mails =
						new CollectedMailsImpl( application, MailUtils.getRecipient( application ) );

				List<User> users = new ArrayList<User>();

				// A null or User execution type yields the action's own user, and Recipients
				// yields the recipient users. Any other type leaves the list empty, so no plugin
				// is called, yet mails.send still runs.
				if ( action.getExecutionType() != null &&
						action.getExecutionType() !=
						TimedActionExecutionType.User ) {

					if ( action.getExecutionType() ==
							TimedActionExecutionType.Recipients ) {
						users = action.getRecipientUsers();
					}

				} // if
				else {
					users.add( action.getUser() );
				}

				// BackgroundAction instances follow the background mail settings; all other
				// actions follow the timed-action settings.
				boolean externalMail =
						action instanceof BackgroundAction
						? systemConfig.getBackgroundActionAsEmail()
								: systemConfig.getTimedActionAsEmail();

				boolean internalMail =
						action instanceof BackgroundAction
						? systemConfig.getBackgroundActionAsInternalMail()
								: systemConfig.getTimedActionAsInternalMail();

				for ( User actionUser : users ) {

					// A null entry keeps whatever user the application already has, possibly one
					// set in an earlier iteration.
					if ( actionUser != null ) {
						application.setUser( actionUser );
					}

					if ( source != null ) {
						performAction(
								application,
								action,
								source,
								mails,
								internalMail,
								externalMail );
					} // if
					else {
						// Without a given source, the plugin supplies sources. With no plugin or
						// null sources the action runs once with a null source; an empty
						// collection means no call at all.
						Collection<Document> sources = null;
						TimedActionPlugin plugin = data.getPlugins().getPlugin( action );

						if ( plugin != null ) {
							sources = plugin.getSources( application, action );
						} // if

						if ( sources == null ) {
							performAction(
									application,
									action,
									null,
									mails,
									internalMail,
									externalMail );
						} // if
						else {
							for ( Document sourceDocument : sources ) {
								performAction(
										application,
										action,
										sourceDocument,
										mails,
										internalMail,
										externalMail );
							} // for
						} // else
					}
				} // for

				// Mails gathered across all users and sources are sent together, once per due
				// action.
				mails.send(
						systemConfig,
						directoryService,
						symbolicNames,
						log );

				logger.info( "TimeServer: Finished performing action: " + getDescription( action ) );

			} // if

			// Rescheduling runs for any status of a TimedAction, including statuses that opened no
			// transaction.
			if ( action instanceof TimedAction ) {

				// Let data know, when the next execution is due.
				boolean setLast = due == TimedActionData.DUE || due == TimedActionData.FORCE_DUE;
				// DUE sets both last and next, FORCE_DUE sets only last, OVERDUE sets only next,
				// and any other status sets neither.
				boolean setNext = due == TimedActionData.DUE || due == TimedActionData.OVERDUE;
				try {
					( (TimedAction) action ).setupNextOccurrence( setLast, setNext, true );
				} catch ( DataNotFoundException ex ) {
					logger.error( "TimeServer: Error while setting next occurrence", ex );
				}

			}
		} finally {
			// Null when the action was not due, so only a transaction opened above is ended.
			if ( application != null ) {
				application.endTransaction();
			}
		}


	}


	/**
	 * Add a transient action.
	 */
	public void addTransientAction( PlannedAction timedAction ) {
		// Queued with no source document; the worker is woken right away.
		data.addTransientAction( timedAction, null );
		thread.wakeup();
	}


	// ServerComponent Interface


	@Override
	public void reload() {}


	public void start() {
		thread.start();
	}


	public void shutDown() {
		thread.shutDown();
	}


	// Package local helper giving a description of the action for logging.


	String getDescription( PlannedAction action ) {
		// Returns an empty string for a null action and falls back to the name when the
		// description is J.isNull.
		String desc = "";
		if ( action != null ) {
			desc = action.getDescription();
			if ( J.isNull( desc ) ) {
				desc = action.getName();
			}
		}

		return desc;
	}



	public void stop() {
		// Sets the thread's stopped flag first, then wakes it, so the flag is already set when the
		// thread resumes.
		thread.stopped = true;
		thread.wakeup();
	}
}
