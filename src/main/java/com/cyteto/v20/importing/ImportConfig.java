package com.cyteto.v20.importing;

import com.cyteto.v20.application.Application;

import java.util.Collection;
import java.util.List;

/**
 * Import configuration. Defines how a {@link RowData} is mapped
 * to a {@link com.cyteto.v20.document.Document}.
 * 
 *
 */
public interface ImportConfig {

	
	/**
	 * Column mappings applied to each imported row.
	 */
	public Collection<ColumnConfig> getColumnConfigs();
	
	
	/**
	 * Type of the document that rows are imported into.
	 */
	public String getDocumentType();
	
	
	/**
	 * Generate html preview.
	 * 
	 * @param html html output
	 * @param application Application
	 * @param context Context
	 */
	public void generateHtmlPreview( StringBuffer html, Application application, List<String> context );
	
	/**
	 * Gets the associated ImportListener. 
	 * 
	 * @return ImportListener.
	 */
	public ImportListener getListener();
	
	
	/**
     * Reload ImportConfig.
     */
    public void reload();
    
    
    /**
     * Get ColumnConfig at index.
     * 
     * @param index Index
     * @return COlumnConfig
     */
    public ColumnConfig getColumnConfig( int index );
    
    
    /**
     * Has any identifying keys?
     * 
     * @return True if has identifying keys
     */
    public boolean hasImportKeys();
    
}
