package com.cyteto.v20.util.time;

/**
 * Timestamp Client
 */
public class TimestampClient {


	/**
	 * -1 means never synchronised, which always counts as expired when a master exists.
	 */
	private long time = -1;
	private TimestampMaster master;


	public TimestampClient( TimestampMaster master ) {
		this.master = master;
	}

	
	public void reset() {
		// Sets the local clock time, not the master's time.
		time = System.currentTimeMillis();
	}
	

	public void resetAll() {
		
		if ( master != null ) {
			
			// Pass reset to master
			master.reset();
			
		}
		
		// Reset self
		reset();
		
	}


	public long getTime() {
		return time;
	}
	

	public TimestampMaster getMaster() {
		return master;
	}
	

	/**
	 * Check whether current timestamp has expired, and (if reset set to true) update timestamp
	 * 
	 * @param reset true: Timestamp is updated immediately
	 * 
	 * @return <code>true</code> if time stamp has expired
	 */
	public boolean hasExpired( boolean reset ) {
		
		// Without a master nothing can expire.
		if ( master == null ) {
			return false;
		}
		
		long masterTime = master.getTime();

		boolean expired = false;
		
		if ( time == -1 ) {
			
			expired = true;
			
		} else {
			
			// Expired only when the master moved strictly past this client's timestamp.
			expired = time < masterTime;
			
		}
		
		if ( expired && reset ) {
			// Adopts the master's time, not the clock, so it stays comparable with the master.
			time = masterTime;
		}
		
		return expired;
	}
	
	
	@Override
	public String toString() {

		return master != null && time < master.getTime() ?
			   "expired timestamp: " + time + " " + master :
			   "timstamp up to date: " + time;

	}
	
	
}
