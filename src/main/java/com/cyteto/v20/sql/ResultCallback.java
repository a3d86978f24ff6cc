/*
 * Callback invoked for each result row, given with its index.
 */
package com.cyteto.v20.sql;

public interface ResultCallback {
    
    public boolean processRow( ResultRow row, long index );
    
}
