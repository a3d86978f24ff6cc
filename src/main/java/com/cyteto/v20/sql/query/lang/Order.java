/*
 * One ORDER BY entry: the column's SQL, followed by DESC when ascending is false; no keyword is
 * added for ascending order.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

public class Order implements SqlElement {

    private Column column;
    private boolean ascending;

    public Order( Column column, boolean ascending ) {
        this.column = column;
        this.ascending = ascending;
    }

    @Override
    public Sql toSql() {
        Sql sql = column.toSql();
        if( !ascending ) {
            sql = sql.append( Sql.DESC );
        }
        return sql;
    }

    public String toString() {
        return toSql().toString();
    }

}
