package com.cyteto.v20.application.timestamp;

/**
 * Timestamp record with timestamps of the last action of a certain type per datastore
 * or last action on a certain type per datastore and documenttype.
 */
public class DocumentTypeTimestamp {

	/**
	 * All values stay zero until the matching action happens; zero is what Timestamps.print shows
	 * as "-".
	 */
	private long created;
	private long changed;
	private long deleted;
	private long any;
	
	
	public void wasCreated( long timestamp ) {

		created = timestamp;
		// Each action also updates any, so it always holds the most recent of the three.
		any = timestamp;
		
	}
	
	
	public void wasChanged( long timestamp ) {
		
		changed = timestamp;
		any = timestamp;

	}
	
	
	public void wasDeleted( long timestamp ) {
		
		deleted = timestamp;
		any = timestamp;

	}


	public long getCreated() {
		return created;
	}


	public long getChanged() {
		return changed;
	}


	public long getDeleted() {
		return deleted;
	}


	public long getAny() {
		return any;
	}
	
}
