package com.cyteto.v20.importing;

import com.cyteto.v20.log.Log;

import java.util.List;

/** 
 * Imports rows and stores results in ImportResult, 
 * where also validation happens.
 *  
 */
public interface Importer {

    /**
	 * Import all rows.
	 * 
	 * @param provider Provider
	 * @param config Configuration.
	 * @param log Additionaly log and object creation/loading context.
	 * @param preview True if this import is only a preview import
	 * @return List of {@link ImportResult}s.
	 */
    public List<ImportResult> importAll(
            RowDataProvider provider, 
            ImportConfig config,
            Log log, 
            boolean biDirectional,
            boolean preview, 
            boolean ignoreErrors,
            Integer startFrom,
            Integer numResults );
    
    
    /**
     * Import a single row.
     * 
     * It can be interesting to import only one row instead of the whole table, 
     * for example in case when a table is parsed only once upon startup and
     * rows are imported lateron from a changes-list.
     * 
     * @param provider RowDataProvider, must be positioned on next().
     * @param config ImportConfig
     * @param log Log
     * @param preview True if this is a preview import
     * @return ImportResult
     */
    public ImportResult importRow(
            RowDataProvider provider, 
            ImportConfig config, 
            Log log,
            boolean biDirectional,
            boolean preview,
            boolean ignoreErrors,
            Integer rowIndex );
    
	
}
