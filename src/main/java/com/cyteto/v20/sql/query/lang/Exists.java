/*
 * Renders EXISTS ( subselect ), and the subselect's bind values come along in their original
 * order.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

public class Exists implements Exp {

    private Select subSelect;

    public Exists( Select subSelect ) {
        this.subSelect = subSelect;
    }

    @Override
    public Sql toSql() {
        Sql exists = Sql.EXISTS;
        exists = exists.append( Sql.OPEN );
        exists = exists.append( subSelect.toSql() );
        exists = exists.append( Sql.CLOSE );

        return exists;
    }

    public String toString() {
        return toSql().toString();
    }
}
