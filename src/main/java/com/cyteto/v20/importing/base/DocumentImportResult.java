/*
 * Wraps the target document for one imported row. The constructor creates a fresh document of the
 * configured type, and set() converts a value to the field's type and reports whether the field
 * changed. loadTarget() queries stored documents by the identifying-key values already set and
 * swaps in the match when exactly one is found. save() validates and optionally stores the
 * document. The imported flag starts true, and callers clear it to drop the row. Messages go to
 * the supplied Log when there is one, and otherwise save() writes to the log4j logger.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DocumentImportResult
implements ImportResult { 


    /**
     * Used only by save() when no Log was supplied.
     */
    private final static Logger logger = Logger.getLogger( "bsm" );
    
    /**
     * "####" formats without grouping separators or fraction digits, so 42.0 becomes "42" and 12.7
     * becomes "13". DecimalFormat is not thread-safe, so every use of this shared instance
     * synchronizes on it.
     */
    private final static NumberFormat numberFormat =
        new DecimalFormat( "####" );


    private Document document;
    /**
     * Starts true, so a result counts as imported unless a caller clears it.
     */
    private boolean imported = true;
    private Application application;
    private String documentType;
    private Log log;
    
    
    /** constructor */
    public DocumentImportResult(
        Application application, String documentType, Log log
    ) {
        
        this.application = application;
        this.documentType = documentType;
        this.log = log;
        
        // Creating the document here ensures set, get and loadTarget always have a document to
        // work on.
        resetValues();
        
    }


    /** set field - return true if an import was modified */
    @Override
    public boolean set( String fieldName, Value value ) {
        
        // The target field's declared type decides how the incoming value is converted below.
        byte type = document.getType( fieldName );
        
        // convert data type if necessary:
        if ( value == null || value.isNull() ) {
            
            value = new Value( type );
            
        } else if ( type == Value.STRING
            && value.getType() == Value.FLOAT ) {

            synchronized ( numberFormat ) {
                value = new Value(
                    numberFormat.format( value.floatValue() )
                );
            }

        } else if ( type == Value.STRING
            && value.getType() == Value.INTEGER ) {

            synchronized ( numberFormat ) {
                value = new Value(
                    numberFormat.format( value.intValue() )
                );
            }

        } else if ( type != Value.COLLECTION ) {
            
            value.convertTo( type );
            
        }

        Value oldValue = document.getValue( fieldName );

        // set to collection
        if ( oldValue.getType() == Value.COLLECTION ) {

            if ( value.getType() == Value.COLLECTION ) {

                if ( !J.equal(
                    oldValue.collectionValue(), value.collectionValue()
                ) ) {

                    // A whole collection replaces the current one only when they differ, and the
                    // existing Value object is updated rather than the document field.
                    oldValue.setValue( value );
                    return true;

                } else {

                    return false;

                }

            } else {

                // A single item is appended only if not already present, so importing the same
                // value twice adds it once.
                if ( !oldValue.collectionValue().contains( value ) ) {

                    oldValue.collectionValue().add( value );
                    return true;

                } else {

                    return false;

                }

            }

        } else { // set to atomic value

            // The field is written only when the value differs, so an unchanged row reports no
            // change and its save can be skipped.
            if ( !oldValue.equals( value ) ) {

                document.setValue( fieldName, value );
                return true;

            } else {

                return false;

            }

        }

    }
    
    
    @Override
    public Document getDocument() {
        
        return this.document;
        
    }
    
    
    @Override
    public byte getPreferredType( String fieldName ) {
        
        return document.getType( fieldName );
        
    }


    @Override
    public void loadTarget( ImportConfig config ) {

        // keys collects the key values, in column order, for the log messages only.
        List<Value> keys = new ArrayList<Value>();

        // load target document
        Query query = Query.create( false, config.getDocumentType() );
        query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        
        // Each identifying key adds an equality condition using the value already in the current
        // document. Key values must therefore be set before this call.
        for ( ColumnConfig columnConfig : config.getColumnConfigs() ) {

            if ( !columnConfig.isIdentifyingKey() ) continue;

            String fieldName = columnConfig.getFieldName();

            // ensure field is in template
            if ( !document.has( fieldName ) ) {

                if ( log != null ) {

                    log.log(
                        new SimpleLogMessage(
                            Log.ERROR,
                            new LocalizedString(
                                "Importing",
                                "Field $0 not available in target document",
                                fieldName
                            )
                        )
                    );

                }

                // A missing key field stops the lookup before any query runs, leaving the current
                // document in place.
                return;

            }

            Value fieldValue = document.getValue( fieldName );
            query.add( Query.exp( fieldName, "=", fieldValue ) );
            keys.add( fieldValue );

        }

        CollectionDocument documents =
            document.getApplication().perform( query );

        if ( documents.getDocumentCount() == 0 ) {

            if ( log != null ) {

                log.log( new SimpleLogMessage(
                    Log.INFO,
                    new LocalizedString(
                        "Importing",
                        "New document for keys $0",
                        CollectionUtils.toString( keys, ", " )
                    ),
                    "new_b1_lightgray_16.gif"
                ) );

            }

        } else if ( documents.getDocumentCount() == 1 ) {

            // Exactly one match: the loaded document replaces the fresh one, and the key values
            // set on the fresh one go with it; later set() calls write to the loaded document.
            this.document = documents.getDocument( 0 );

            if ( log != null ) {

                log.log( new SimpleLogMessage(
                    Log.INFO,
                    new LocalizedString(
                        "Importing",
                        "Update existing document for keys $0",
                        CollectionUtils.toString( keys, ", " )
                    ),
                    "goto_b1_lightgray_16.gif"
                ) );

            }

        } else if ( documents.getDocumentCount() > 1 ) {

            if ( log != null ) {

                log.log( new SimpleLogMessage(
                    Log.ERROR, new LocalizedString(
                        "Importing",
                        "No unique key mapping: Found $0 documents for keys $1",
                        "" + documents.getDocumentCount(),
                        CollectionUtils.toString( keys, ", " )
                    )
                ) );

            }

        }

    }
    
    
    @Override
    public boolean isNewDocument() {
        
        // This reflects whichever document loadTarget or resetValues last left in place.
        return document.getState() == Document.NEW;
        
    }
    
    
    @Override
    public void setImported( boolean imported ) {
        
        this.imported = imported;
        
    }
    
    
    @Override
    public boolean getImported() {
        
        return this.imported;
        
    }
    
    
    @Override
    public void save( boolean reallySave ) {
        
        // Validation runs first. A result other than VALID or WARNINGS logs its problems but does
        // not stop the save below.
        document.validate();
        
        DocumentValidity validity = document.getValidity();
        if ( validity != null ) { 

            if ( validity.getValidity() != DocumentValidityTypes.VALID
                && validity.getValidity() != DocumentValidityTypes.WARNINGS ) {

                if ( log != null ) {
                
                    log.logAll( validity.createLog( document ) );
                
                } else {
                
                    logger.error( "Error saving import results: " + validity.toString() );
                
                }    

            }
            
        }

        // With reallySave false, only validation and its logging run, and nothing is stored.
        if ( reallySave ) {

            try {

                // A BaseException is logged and not rethrown, so callers do not learn that the
                // save failed.
                document.save( false );

            } catch ( BaseException ex ) {

                if ( log != null ) {
                
                    log.log( new SimpleLogMessage( LogLevel.ERROR, ex ) );
                
                } else {
                
                    logger.error( "Error saving imported document", ex );
                
                }
                
            }

        }
        
    }
    
    
    @Override
    public Value get( String fieldName ) {
        
        return document.getValue( fieldName );
        
    }
    
    
    @Override
    public void resetValues() {
        
        // This discards the current document, including a loaded target and every value set so
        // far.
        this.document = application.create( documentType );
        
    }
    
    
    @Override
    public Iterator<String> getFieldNames() {
        
        return document.getNames();
        
    }
    
    
    @Override
    public boolean hasField( String fieldName ) {
        
        return document.has( fieldName );
        
    }


    @Override
    public Log getLog() {
        
        return log;
        
    }
    

}
