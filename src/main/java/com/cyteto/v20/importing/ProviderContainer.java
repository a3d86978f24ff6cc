/*
 * Contract for obtaining a row data provider that reads a given source file.
 */
package com.cyteto.v20.importing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Container for RowDataProviders.
 * 
 *
 */
public interface ProviderContainer {

	
	public RowDataProvider getProvider( File source ) throws FileNotFoundException, IOException;
	
	
}
