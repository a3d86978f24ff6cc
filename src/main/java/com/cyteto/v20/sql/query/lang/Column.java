/*
 * Renders a column as the table's SQL, a dot and the column name. A declared column, as used in a
 * SELECT list, also gets an AS alias made from that rendered text with dots turned into
 * underscores. forReference drops the alias so the same column can appear inside conditions. With
 * no table, only the bare name is emitted.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

public class Column extends Operand {

    /**
     * With a null table, toSql takes the else branch and emits only "*"; no alias is ever added,
     * because aliasing happens only when a table is present.
     */
    public static final Column WILDCARD = new Column( null, "*", true );

    private Table table;
    private String column;
    private boolean isDeclaration;

    /**
     * Constructor
     *
     * @param table Associated table
     * @param column Column name
     * @param isDeclaration Whether the name is declared (in a SELECT column clause) or referenced (on the left side of an expression)
     */
    public Column( Table table, String column, boolean isDeclaration ) {
        this.table = table;
        this.column = column;
        this.isDeclaration = isDeclaration;
    }

    public Sql toSql() {
        Sql sql = null;

        if( table != null ) {
            sql = table.toSql();
            sql = sql.append( Sql.DOT );
            sql = sql.append( new SimpleSql( column, false ) );

            // The alias is taken from the text before AS is appended; for example, a rendered
            // "T1.NAME" gives alias "T1_NAME".
            String columnAlias = sql.toString().replace( '.', '_' );

            if( isDeclaration ) {
                sql = sql.append( Sql.AS );
                sql = sql.append( columnAlias );
            }
        } else {
            sql = new SimpleSql( column );
        }

        return sql;
    }

    /**
     * Works like toSql(), but passes useAliases on to the table so that both the prefix and the
     * derived alias follow that table form.
     */
    public Sql toSql(boolean useAliases) {
        Sql sql = null;

        if( table != null ) {
            sql = table.toSql(useAliases);
            sql = sql.append( Sql.DOT );
            sql = sql.append( new SimpleSql( column, false ) );

            String columnAlias = sql.toString().replace( '.', '_' );

            if( isDeclaration ) {
                sql = sql.append( Sql.AS );
                sql = sql.append( columnAlias );
            }
        } else {
            sql = new SimpleSql( column );
        }

        return sql;
    }

    public String toString() {
        return toSql().getCode();
    }

    public Table getTable() {
        return table;
    }

    public String getName() {
        return column;
    }

    /**
     * Returns the same column for referencing without the AS alias
     *
     * @return Referening column
     */
    public Column forReference() {

        // Only a declaring column is copied, as a non-declaring one on the same table and name; a
        // referencing column is returned unchanged.
        if( isDeclaration ) {
            return new Column( table, column, false );
        }

        return this;
    }

    /**
     * Rebuilds the alias text without emitting AS. Both table and useTableAliases are
     * dereferenced, so neither may be null.
     */
    public String getColumnAlias(Boolean useTableAliases) {
        Sql sql = table.toSql(useTableAliases.booleanValue());
        sql = sql.append( Sql.DOT );
        sql = sql.append( new SimpleSql( column, false ) );
        return sql.toString().replace( '.', '_' );
    }

}
