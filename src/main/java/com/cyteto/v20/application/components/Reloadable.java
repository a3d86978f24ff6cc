package com.cyteto.v20.application.components;

/**
 * Reloadable components are based on in-memory
 * caches or on data which is not managed by
 * standard datastores, rather reloading data
 * from persistent data but special tables or
 * files.
 * 
 * A manager has to invoke reload() if the
 * data is updated or refreshed, in order to
 * perform operations and to keep minimal
 * coupling to the service provider (for instance,
 * services connected to Sun Access Manager or
 * other databases). 
 */
public interface Reloadable
{
	
	/**
	 * Rebuilds cached state from its persistent source; called by the managing component when that
	 * data changes.
	 */
	void reload();

}
