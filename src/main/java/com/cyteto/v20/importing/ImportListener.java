package com.cyteto.v20.importing;

/**
 * Import listener, gets notified on import events.
 * 
 *
 */
public interface ImportListener {
	
	
	/**
	 * Called before an imported row is saved.
	 */
	public boolean beforeSave( RowData data, ImportResult importResult );

	
}
