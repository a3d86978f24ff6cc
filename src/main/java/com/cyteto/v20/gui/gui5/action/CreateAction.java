/*
 * Builds a global "Create" action. Its parameters hold the document type and, when one is given, a
 * datastore.
 */
package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

public class CreateAction extends ActionString {
    
    
    
    public CreateAction( String documentType ) {
        this( null, documentType );
    }
    
    
    
    public CreateAction( String datastore, String documentType ) {
        super( false, null, null, "Create", createParams( datastore, documentType ) );
    }
    
    
    
    private static Map<String, Value> createParams( String datastore, String documentType ) {
        Map<String, Value> params = new HashMap<String, Value>();
        // A null datastore is left out of the parameters rather than stored as a value.
        if ( datastore != null ) {
            params.put( "Datastore", new Value( datastore ) );
        }
        params.put( "DocumentType", new Value( documentType ) );
        return params;
    }
}
