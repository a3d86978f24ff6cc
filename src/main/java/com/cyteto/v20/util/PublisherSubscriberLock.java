/*
 * Read/write lock keyed by process id: many readers may hold it together, a writer needs it alone,
 * and a wait gives up with TimeoutException after the configured number of milliseconds. A process
 * holding the write lock may still start reading, and a sole reader may start writing. All methods
 * synchronize on the lock, and stopRead and stopWrite wake waiters with notifyAll.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizedString;

import java.util.HashSet;
import java.util.Set;

public class PublisherSubscriberLock {

	private Object writer = null;
	/**
	 * A HashSet, so a process that starts reading twice is one entry, and one stopRead releases
	 * it.
	 */
	private Set readers = new HashSet();
	private long timeout = 10000;

	public PublisherSubscriberLock( long timeout ) {

		this.timeout = timeout;

	}

	public synchronized void startRead( Object processId ) throws InterruptedException,
			TimeoutException {

		long t0 = System.currentTimeMillis();
		// Loops because wait returns on any notifyAll; elapsed time is measured from t0, so
		// repeated wakeups still end after the timeout.
		while ( someOtherWriter( processId )
				&& System.currentTimeMillis() - t0 < timeout ) {

			System.out.println( "wait for read access" );
			wait( timeout );

		}

		if ( someOtherWriter( processId ) ) {

			throw new TimeoutException( new LocalizedString( null,
					"Timeout waiting for read access" ) );

		} else {

			readers.add( processId );

		}

	}

	public synchronized void stopRead( Object processId ) {

		readers.remove( processId );
		notifyAll();

	}

	public synchronized void startWrite( Object processId )
			throws InterruptedException,
			TimeoutException {

		long t0 = System.currentTimeMillis();
		while ( ( someOtherWriter( processId )
				|| someOtherReader( processId ) )
				&& System.currentTimeMillis() - t0 < timeout ) {

			System.out.println( "wait for write access" );
			wait( timeout );

		}

		if ( someOtherWriter( processId )
				|| someOtherReader( processId ) ) {

			throw new TimeoutException( new LocalizedString( null,
					"Timeout waiting for write access" ) );

		} else {

			writer = processId;

		}

	}

	/**
	 * Throws only if a different process holds the write lock; with no writer it just wakes
	 * waiters.
	 */
	public synchronized void stopWrite( Object processId ) {

		if ( writer != null && !writer.equals( processId ) ) {

			throw new RuntimeException(
					"Error: trying to stop writer for invalid process id" );

		}

		writer = null;
		notifyAll();

	}

	private boolean someOtherWriter( Object processId ) {

		return ( writer != null && !writer.equals( processId ) );

	}

	/**
	 * True if any reader other than processId is present: two or more readers, or exactly one that
	 * is not processId.
	 */
	private boolean someOtherReader( Object processId ) {

		return ( readers.size() > 1 || ( readers.size() == 1 && !readers
				.contains( processId ) ) );

	}

}
