/*
 * Scope of table references for one level of a generated statement, chained to parent contexts. A
 * lookup falls through the chain to the context without a parent, and only that one registers new
 * tables. When it does, it adds the table to the statement's FROM and, for non-delete statements,
 * gives it an alias from a single Aliases instance shared by every context in the chain.
 */
package com.cyteto.v20.sql.query;

import com.cyteto.v20.J;
import com.cyteto.v20.sql.query.lang.Column;
import com.cyteto.v20.sql.query.lang.Delete;
import com.cyteto.v20.sql.query.lang.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * The expression context defines the tables that can be used for expressions on
 * the same level.
 *
 * @internal
 */
public class ExpressionContext {
    
    private Map<String,Table> tablesByName = new HashMap<>();
    private Aliases aliases;
    private ExpressionContext parent;
    
    
    
    public ExpressionContext () {
        // The hidden parent has no parent of its own, so every table requested through this chain
        // is registered there, with aliases of minimum length 1.
        this.parent = new ExpressionContext( true );
        this.aliases = parent.aliases;
    }
    
    
    
    public ExpressionContext ( ExpressionContext parent ) {
        this.parent = parent;
        // A child shares its parent's aliases, so aliases stay unique across all nesting levels.
        this.aliases = parent.aliases;
    }
    
    
    
    private ExpressionContext ( boolean dummy ) {
        this.aliases = new Aliases ( 1 );
    }
    
    
    
    public Table getTable ( Delete select, String tableName, Column mainJoinColumn, String localJoinColumn ) {
        
        // Only the parentless context ever puts entries into tablesByName, so in every other
        // context this lookup misses and the call moves up the chain. A second request for a
        // registered name returns the first Table, with its first join columns; the new ones are
        // ignored.
        Table table = tablesByName.get ( tableName );
        if ( table == null ) {
            if ( parent != null ) {
                return parent.getTable ( select, tableName, mainJoinColumn, localJoinColumn );
            } else {
                table = registerTable ( tableName, mainJoinColumn, localJoinColumn, select.isDelete() );
                // Registration also adds the table to FROM, so each distinct table name appears
                // there once.
                select.addFrom ( table );
            }
        }
        return table;
    }
    
    
    
    private Table registerTable ( String tableName, Column mainJoinColumn, String localJoinColumn, boolean isDelete ) {
        
        String alias = null;
        if ( !isDelete ) {
            // The alias is taken from the name with its first character dropped. Example with
            // Aliases(1): "XORDER" gives "O", and a later "XOTHER" gives "O1". Deletes get a null
            // alias.
            alias = aliases.createAlias ( tableName.substring( 1 ) );
        }
        Table table = new Table ( tableName, alias, mainJoinColumn, localJoinColumn );
        tablesByName.put ( tableName, table );
        return table;
    }
    
    
    
    @Override
    public String toString() {
        
        return J.toString( this );
    }
    
}
