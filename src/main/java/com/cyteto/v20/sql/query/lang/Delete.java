package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.J;
import com.cyteto.v20.sql.query.ExpressionContext;
import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a Sql DELETE statement
 */
public class Delete implements SqlElement {

    /**
     * Tables in insertion order; the order decides where each join appears.
     */
    private List<Table> from = new ArrayList<>();
    private Table standardTable;

    private Exp whereExpression;

    public void setStandardTable( ExpressionContext context, String standardTableName ) {
        // The standard table is only created through the context; it is not added to the FROM list
        // here.
        standardTable = context.getTable( this, standardTableName, null, null );
    }

    /**
     * Adds a table to the FROM clause
     *
     * @param table SQL table
     */
    public void addFrom( Table table ) {
        from.add( table );
    }

    /**
     * Returns the start table
     *
     * @return table SQL table
     */
    public Table getStandardTable() {
        return standardTable;
    }

    /**
     * Sets the WHERE expression
     *
     * @param whereExpression WHERE expression
     */
    public void setWhere( Exp whereExpression ) {
        this.whereExpression = whereExpression;
    }

    /**
     * Returns the WHERE expression
     *
     * @return WHERE expression
     */
    public Exp getWhere() {
        return whereExpression;
    }

    @Override
    public Sql toSql() {
        Sql sql = Sql.DELETE;
        sql = addFromClause(sql);
        sql = addWhereClause(sql);
        return sql;
    }

    /**
     * Adds the FROM ... LEFT OUTER JOIN clause
     *
     * @param sql The SQL
     * @return FROM clause added to SQL statement
     */
    protected Sql addFromClause(Sql sql) {
        if ( J.notEmpty(from) ) {
            sql = sql.append( Sql.FROM );

            Sql sep = null;
            for( Table table: from ) {
                Join join = table.getJoin();
                // Tables without a join are separated by commas; joined tables follow as LEFT
                // OUTER JOIN with no comma.
                if( join == null ) {
                    // The comma is placed only between plain tables, so a leading plain table gets
                    // none.
                    if( sep != null ) {
                        sql = sql.append( sep );
                    }
                    sep = Sql.COMMA;

                    sql = addNameAndAlias( sql, table );
                } else {
                    sql = sql.append( Sql.LEFT_OUTER_JOIN );

                    sql = addNameAndAlias( sql, table );

                    sql = sql.append( Sql.ON );
                    sql = sql.append( join.toSql() );
                }
            }
        }
        return sql;
    }

    /**
     * Adds the WHERE clause
     *
     * @param sql The SQL
     * @return WHERE clause added to SQL statement
     */
    protected Sql addWhereClause(Sql sql) {
        // Without a where expression the statement has no WHERE clause and covers every row.
        if( whereExpression != null ) {
            sql = sql.append( Sql.WHERE );
            sql = sql.append( whereExpression.toSql() );
        }
        return sql;
    }

    private Sql addNameAndAlias( Sql sql, Table table ) {
        sql = sql.append( new SimpleSql( table.getName() ) );
        // The alias is written with AS only when the table has one.
        if( table.getAlias() != null ) {
            sql = sql.append( Sql.AS );
            sql = sql.append( new SimpleSql( table.getAlias() ) );
        }

        return sql;
    }

    /**
     * Returns a SQL string
     */
    public String toString() {
        return toSql().getCode();
    }

    /**
     * This field is ignored by Delete.toSql; Select uses its own distinct field.
     */
    private boolean distinct = false;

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

    public boolean isDelete() {
        return true;
    }
}
