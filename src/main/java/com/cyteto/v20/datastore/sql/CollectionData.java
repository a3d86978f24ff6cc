/*
 * Receives collection values one at a time, each with a name and index.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Value;

public interface CollectionData {

    public void addEntry( String sqlName, int index, Value value );
    
}
