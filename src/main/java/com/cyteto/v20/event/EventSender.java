package com.cyteto.v20.event;

public interface EventSender {

	
	/**
	 * Notifies the sender about new event listeners. Could be ignored
	 * or lead to activation of event sending.
	 */
	public void notifyListenersChanged();


	public EventDispatcher getDispatcher();
	
	
	/**
	 * Key under which the dispatcher stores the sender; a second sender with an equal id replaces
	 * the first.
	 */
	public Object getId();


	
	
	
}
