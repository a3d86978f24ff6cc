/*
 * Runs imports. importAll reads rows from a provider, skips rows before start, and stops after
 * end. It also skips empty rows and rows whose identifying key is empty, hands the rest to
 * importRowImpl, and keeps only results still marked imported. importRowImpl sets the identifying
 * keys on a fresh DocumentImportResult and lets it load a matching stored document. It then
 * applies the createDocuments and updateDocuments flags, sets the fields, calls the config's
 * listener, and saves when anything changed. Each row's messages collect in its own MemoryLog and
 * are copied to the caller's log once the row passes the create/update check.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.Importer;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.RowDataProvider;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;

import java.util.ArrayList;
import java.util.List;

public class ImporterImpl
implements Importer, ApplicationComponent {


    private Application application;


    public ImporterImpl( Application application ) {
        this.application = application;
    }


    @Override
    public List<ImportResult> importAll(
        RowDataProvider provider,
        ImportConfig config,
        Log log,
        boolean createDocuments,
        boolean updateDocuments,
        boolean saveImports,
        Integer start,
        Integer end
    ) {

        List<ImportResult> resultList = new ArrayList<>();

        // i is the zero-based index of every row read, including rows before start and skipped
        // rows.
        int i = 0;
        while ( provider.hasMore() ) {

            RowData rowData = provider.next();

            // start and end are inclusive. With start 2 and end 3, rows 2 and 3 are imported, and
            // the method returns after reading row 4. A null bound means no limit on that side.
            if ( start == null || i >= start.intValue() ) {

                if ( end != null && i > end.intValue() ) {

                    // The row at end + 1 has already been taken from the provider by next() when
                    // this return happens.
                    return resultList;

                }

                // Skips the row but still counts it, so indices keep matching the rows read.
                if ( rowData.isEmpty() ) { i++; continue; }

                // Rows with an empty key are skipped, and reported when a log is given.
                if ( rowData.isKeyEmpty( config ) ) {

                    if ( log != null ) log.log( new LogMessage(
                        Log.ERROR,
                        new LocalizedString(
                            "Importing",
                            "Empty identifying key in line $0",
                            ( i + 1 )
                        )
                    ) );

                    i++;
                    continue;

                }

                ImportResult result = importRowImpl(
                    rowData, config, log, createDocuments, updateDocuments, saveImports
                );

                // Results cleared by the create/update flags, by the listener, or for lack of
                // changes are dropped from the list.
                if ( result.getImported() ) {

                    resultList.add( result );

                }

                application.log( "Importing row " + i );

            }
            
            i++;

        }

        return resultList;

    }
    
    
    @Override
    public ImportResult importRow(
        RowDataProvider provider,
        ImportConfig config,
        Log log,
        boolean createDocuments,
        boolean updateDocuments,
        boolean saveImports,
        Integer start
    ) {

        // A null start means row 0. Passing start as both bounds imports at most one row; earlier
        // rows are read and discarded.
        if ( start == null ) start = 0;

        List<ImportResult> result = importAll(
            provider, config, log, createDocuments, updateDocuments,
            saveImports, start, start
        );

        // the row may have been skipped or not imported
        return result.isEmpty() ? null : result.get( 0 );

    }

        
    public ImportResult importRowImpl(
        RowData rowData, 
        ImportConfig config,
        Log log, 
        boolean createDocuments, 
        boolean updateDocuments, 
        boolean saveImports
    ) {
        
        // Each row gets its own MemoryLog, which result.getLog() returns and setValues writes to.
        Log subLog = new MemoryLog( application );

        // instantiate document but don't set values yet
        ImportResult result = createImportResult( config, subLog );
        // Only the identifying keys are set at first, so loadTarget can query by them. The change
        // flag is ignored here.
        setValues( config, rowData, result, true );
        
        // load document that is updated - if any
        result.loadTarget( config );
        
        // check if we are done after loading
        if ( result.isNewDocument() && !createDocuments ) {
            
            result.setImported( false );
            
        } else if ( !result.isNewDocument() && !updateDocuments ) {
            
            result.setImported( false );
            
        }
        
        // don't continue unless still importing
        if ( result.getImported() ) {
            
            // start over with a fresh document when no existing one was loaded
            if ( result.isNewDocument() ) {

                // The reset also drops the key values, but setValues below handles every column,
                // keys included, and sets them again.
                result.resetValues();

            }
            
            // set values in all non-key fields
            boolean anyChanges = setValues( config, rowData, result, false );
            
            // call listener
            if ( config.getListener() != null ) {
                
                // The listener's result is stored before the OR so that the listener always runs,
                // even when anyChanges is already true. The listener may also clear the imported
                // flag, which is checked next.
                boolean changes =
                    config.getListener().beforeSave( rowData, result );
                anyChanges = anyChanges || changes;
                
            }
            
            // if listener didn't skip the import ...
            if ( result.getImported() ) {
                
                // save only if any changes have been made
                if ( anyChanges ) {
                    
                    // saveImports is passed as reallySave; when false, the document is only
                    // validated.
                    result.save( saveImports );
                    
                } else {
                    
                    // Nothing changed, so the result is marked not imported and importAll leaves
                    // it out.
                    result.setImported( false );
                    
                } // anyChanges
                
            } // imported != false
            
            if ( log != null ) {

                // The copy runs even when the listener or the lack of changes cleared the imported
                // flag.
                log.logAll( result.getLog() );

            }
            
        } // imported != false

        return result;

    }


    /** set values
     * @param identifyingKeysOnly only set identifying keys - these must
     *        always be set, all other fields can be set before or after
     *        loading existing documents. identifying keys must even be set
     *        when only updating documents.  */
    private boolean setValues(
        ImportConfig config,
        RowData rowData,
        ImportResult result,
        boolean identifyingKeysOnly
    ) {

        // Messages go to the result's per-row log, not to the caller's log.
        Log log = result.getLog();

        boolean anyChanges = false;

        for ( ColumnConfig columnConfig : config.getColumnConfigs() ) {

            if ( identifyingKeysOnly && !columnConfig.isIdentifyingKey() ) continue;

            int dataIndex = columnConfig.getDataIndex();
            String fieldName = columnConfig.getFieldName();

            // ensure field is in template
            if ( !result.hasField( fieldName ) ) {

                if ( log != null ) {

                    log.log(
                        new LogMessage(
                            Log.ERROR,
                            new LocalizedString(
                                "Importing",
                                "Field $0 not available in target document",
                                fieldName
                            )
                        )
                    );

                }

                continue;

            }

            // The field's type is passed as the preferred type for reading the cell. The column
            // config then maps the value with access to the row, the application, the log and the
            // result.
            Value value = rowData.get( dataIndex, result.getPreferredType( fieldName ) );
            Value mappedValue = columnConfig.map( value, rowData, application, log, result );

            // set returns true only when the field actually changed, and the logged value is read
            // back after conversion.
            if ( result.set( fieldName, mappedValue ) ) {

                anyChanges = true;

                if ( log != null ) {

                    log.log(
                        new LogMessage(
                            Log.INFO,
                            new LocalizedString(
                                "Importing",
                                "Set $0 = $1",
                                fieldName, ( "" + result.get( fieldName ) )
                            ),
                            "menu_action_12.gif"
                        )
                    );

                }

            }

        }

        return anyChanges;

    }


    private ImportResult createImportResult(
        ImportConfig config,
        Log log
    ) {
        
        // Each call builds a new result holding a fresh document of the config's document type.
        return new DocumentImportResult(
            application,
            config.getDocumentType(),
            log
        );
        
    }


    public static Importer getInstance( Application application ) {

        // Returns whatever component the application has registered for Importer, which need not
        // be this class.
        return application.getComponentOfType( Importer.class );

    }


}
