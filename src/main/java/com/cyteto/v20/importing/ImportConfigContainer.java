package com.cyteto.v20.importing;

import java.util.Set;

/**
 * Configuration for imports.
 * 
 *
 */
public interface ImportConfigContainer {
	
	
	/**
	 * Gets names of all configured {@link ImportConfig} instances.
	 * 
	 * @return Names
	 */
	public Set<String> getNames();
	
	
	/**
	 * Gets the {@link ImportConfig} by name.
	 * 
	 * @param name Name of ImportConfig to get.
	 * @return ImportConfig or null
	 */
	public ImportConfig get( String name );
	
	
	/**
	 * Registers new/replaces {@link ImportConfig} with same name.
	 * 
	 * @param name Name for the config
	 * @param config ImportConfig to put
	 */
	public void put( String name, ImportConfig config );
	
	
	/**
	 * Reloads {@link ImportConfig}s. 
	 */
	public void reload();
	
}
