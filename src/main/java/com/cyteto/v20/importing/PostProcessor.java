package com.cyteto.v20.importing;

import java.util.List;

/**
 * Executes postprocessing after an import. 
 * 
 *
 */
public interface PostProcessor {
	
	/**
	 * Runs after an import over all of its results.
	 */
	public void process( boolean biDirectional, List<ImportResult> results );
	


}
