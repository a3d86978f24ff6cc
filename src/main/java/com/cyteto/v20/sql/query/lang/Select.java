package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.J;
import com.cyteto.v20.sql.query.Sql;

import java.util.ArrayList;
import java.util.List;

public class Select extends Delete {

    /**
     * Hides the distinct field in Delete; only this field affects SELECT output.
     */
    private boolean distinct = false;
    private List<Column> columns = new ArrayList<>();
    private List<Order> orders = new ArrayList<>();

    public void addColumn( Column column ) {
        columns.add( column );
    }

    public void addOrder( Order order ) {
        orders.add( order );
    }

    /**
     * Returns whether the SELECT queries for distinct records
     *
     * @return whether the SELECT queries for distinct records
     */
    public boolean getDistinct() {
        return distinct;
    }

    /**
     * Sets whether the SELECT queries for distinct records
     *
     * @param distinct whether the SELECT queries for distinct records
     */
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public Sql toSql() {
        Sql sql = Sql.SELECT;

        // The order is fixed: DISTINCT, columns, FROM, WHERE, then ORDER BY, matching SQL syntax.
        if( distinct ) {
            sql = sql.append( Sql.DISTINCT );
        }

        sql = addColumns( sql );

        sql = addFromClause( sql );

        sql = addWhereClause( sql );

        if( !orders.isEmpty() ) {
            sql = sql.append( Sql.ORDER_BY );

            Sql sep = null;
            for( Order order: orders ) {
                if( sep == null ) {
                    sep = Sql.COMMA;
                } else {
                    sql = sql.append( sep );
                }
                sql = sql.append( order.toSql() );
            }
        }

        return sql;
    }

    /**
     * Adds the SELECT X, Y, Z statement
     */
    protected Sql addColumns( Sql sql ) {
        // An empty column list leaves nothing after SELECT, so the statement is incomplete.
        if( J.notEmpty( columns ) ) {

            Sql sep = null;

            for( Column column: columns ) {
                if( sep != null ) {
                    sql = sql.append( sep );
                }
                sep = Sql.COMMA;

                sql = sql.append( column.toSql() );
            }
        }

        return sql;
    }

    @Override
    public boolean isDelete() {
        return false;
    }

    public List<Order> getOrders() {
        return orders;
    }
}
