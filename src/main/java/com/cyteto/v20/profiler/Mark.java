package com.cyteto.v20.profiler;

/**
 * Internal Helper object representing one marker.
 */

public class Mark {

	/** Number of calls to this marker */
	protected int callCount = 0;
	/** Accumulated time */
	protected long time = 0;

	/**
	 * Insertion time of this marker
	 */
	private long started;
	/**
	 * Name of this marker
	 */
	protected String name;

	protected Mark(String aName) {

		name = aName;
	}

	protected void start(long now) {

		started = now;
		callCount++;
	}

	/**
	 * Adds only the span since the last start or restart; callCount is not touched.
	 */
	protected void stop(long now) {

		time += now - started;
	}

	/**
	 * Resumes timing without counting another call.
	 */
	protected void restart(long now) {

		started = now;
	}

	@Override
	public String toString() {

		return "'" + name + "' " + callCount + " calls " + time + " ms";
	}
}
