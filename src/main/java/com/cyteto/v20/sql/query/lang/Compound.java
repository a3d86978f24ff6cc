/*
 * Joins child expressions in the order they were added, with AND or OR between each pair, in
 * parentheses and optionally preceded by NOT.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

import java.util.ArrayList;
import java.util.List;

public abstract class Compound implements Exp {

    List<Exp> exps = new ArrayList<Exp>();
    private boolean and;
    private boolean negate;

    protected Compound( boolean and, boolean negate ) {
        this.and = and;
        this.negate = negate;
    }

    public void add( Exp exp ) {
        exps.add( exp );
    }

    public Sql toSql() {

        Sql sql = new Sql();

        // With no children the result stays empty Sql, and negate is ignored.
        if( exps.size() > 0 ) {
            sql = Sql.OPEN;
        }

        Sql sep = null;

        for( Exp exp : exps ) {

            // sep is still null on the first pass, so no separator comes first; three children
            // with and=true give "( a AND b AND c )".
            if( sep != null ) {
                sql = sql.append( sep );
            } else {
                sep = (and) ? Sql.AND : Sql.OR;
            }

            sql = sql.append( exp.toSql() );
        }

        if( exps.size() > 0 ) {
            sql = sql.append( Sql.CLOSE );
            if( negate ) {
                sql = sql.prepend( Sql.NOT );
            }
        }

        return sql;
    }

    public String toString() {
        return toSql().getCode();
    }
}
