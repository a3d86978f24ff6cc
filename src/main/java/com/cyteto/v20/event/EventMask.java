package com.cyteto.v20.event;

import com.cyteto.v20.event.constants.EventType;

public interface EventMask {
	
	
	/**
	 * 
	 * 
	 * @param eventId the id to be checked
	 * @return true, if the eventId is within the scope of the eventMask.
	 */
	public boolean isIncluded( EventMask eventId );
	
	
	
	/**
	 * @param eventMask unknown mask
	 * @return true, if the masks are equal
	 */
	public boolean equalMask( EventMask eventMask );
	
	
	
	/**
	 * Number of parts in the address
	 * @return
	 */
	public int size();
	
	
	
	/**
	 * Returns an element of the EventMask or an empty String for a wildcard.
	 * 
	 * @param index
	 * @return
	 */
	public String get( int index );
	
	
	
	/**
	 * @return the eventType
	 */
	public EventType getEventType();



	/**
	 * @param position
	 * @return
	 */
	public boolean isWildcard( int position );
	
	
	
	/**
	 * Text form of the mask.
	 */
	public String format();

}
