/*
 * Hands out numeric primary keys from in-memory counters, one per table, keyed by the upper-cased
 * table name. initialize(StructureService, String) must run first. It queries the highest bsmId of
 * each model table that has a BSMID column and stores it as that table's counter. generateId then
 * increments and returns the counter, so a maximum of 41 gives 42 next, and an empty table gives
 * 1.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.sql.util.PrimaryKeyServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.platform.ModelBasedResultSetIterator;

public class PrimaryKeyService {


    /**
     * Holds the last id handed out per upper-cased table name; generateId holds the object lock
     * while updating it.
     */
    private Map<String, Long> ids = new HashMap<>();



    /**
     * Throws for a table that was never initialized, such as one without a BSMID column.
     */
    public synchronized long generateId( String name ) {
        name = name.toUpperCase();
        Long id = ids.get( name );
        if ( id != null ) {
            id = id + 1;
            ids.put( name, id );
            return id;
        }
        else {
            throw new RuntimeException(
                "Primary key service not initialized for table name: " + name );
        }
    }



    private void initialize( String name, long value ) {
        name = name.toUpperCase();
        ids.put( name, value );
    }



    public void initialize( StructureService structureService, String info ) {
        // When PrimaryKeyServices.isSuspended returns true, the counters are left unchanged.
        if ( PrimaryKeyServices.isSuspended( structureService, this ) ) return;
        Database model = structureService.getModel();
        Platform platform = structureService.getPlatform();
        for ( Table table : model.getTables() ) {

            // Ignore link tables for relations.
            if ( table.findColumn( "BSMID" ) != null ) {
                String sql =
                    "SELECT MAX( bsmId ) as MAXID FROM " +
                    table.getName();
                if ( info != null ) {
                    BsmLogger.logger.fatal( info + " " + sql );
                }
                ModelBasedResultSetIterator iterator = null;
                try {
                    iterator =
                        (ModelBasedResultSetIterator)
                            platform.query( model, sql );
                    // MAX over no rows yields SQL NULL, which the null check turns into 0.
                    Long maxId = 0L;
                    if ( iterator.hasNext() ) {
                        DynaBean bean = (DynaBean) iterator.next();
                        Number nullableId = (Number) bean.get( "MAXID" );
                        if ( nullableId != null ) {
                            maxId = nullableId.longValue();
                        }
                    }
                    initialize( 
                        table.getName(),
                        maxId == null ? 0 : maxId );
                } finally {
                    if ( iterator != null ) {
                        iterator.cleanUp();
                    }
                }
            }
        }
    }
}
