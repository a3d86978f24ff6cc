/*
 * Wraps any expression as NOT ( expression ), where Compare and Compound negate through their own
 * flag.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

public class Not implements Exp {
    private Exp exp;

    public Not(Exp exp) {
        this.exp = exp;
    }

    @Override
    public Sql toSql() {
        Sql not = Sql.NOT;
        not = not.append( Sql.OPEN );
        not = not.append( exp.toSql() );
        not = not.append( Sql.CLOSE );

        return not;
    }

    public String toString() {
        return toSql().getCode();
    }
}
