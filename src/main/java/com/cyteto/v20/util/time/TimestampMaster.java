package com.cyteto.v20.util.time;

/**
 * Timestamp of the last change, against which {@link TimestampClient}s check whether they expired.
 */
public class TimestampMaster {


	/**
	 * 0 until the first reset.
	 */
	private long time = 0;


	/**
	 * Marks a change now; the time always moves forward, even for two resets within one millisecond.
	 */
	public synchronized void reset() {
		time = Math.max( System.currentTimeMillis(), time + 1 );
	}


	public synchronized long getTime() {
		return time;
	}


	@Override
	public String toString() {
		return "master timestamp: " + getTime();
	}

}
