package com.cyteto.v20.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

/**
 * The GUI reaches history lookup only through these methods. HistoryManager returns itself as the
 * facade.
 */
public interface HistoryManagerGuiFacade {

	/**
	 * Wrapper for {@link #findLast(Application, DocumentLink, HistoryEvent)}
	 * using null as current event.
	 */
	public HistoryEvent findLast( 
			Application sessionApplication, 
			DocumentLink documentLink );
	
	/**
	 * Finds the history event created before the currentEvent
	 */
	public HistoryEvent findLast( 
			Application sessionApplication, 
			DocumentLink documentLink, 
			HistoryEvent currentEvent );
	
	
}
