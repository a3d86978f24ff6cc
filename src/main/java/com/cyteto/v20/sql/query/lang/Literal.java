package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

/**
 * A right hand side literal in a where clause
 */
public class Literal extends Operand {

    private Value value;

    public Literal( Value value ) {
        this.value = value;
    }

    public Literal addWildCardToEnd() {

        if( isNull() ) {
            // A null value becomes a value holding just the string "%".
            return new Literal( new Value( "%" ) );
        } else {
            return new Literal( new Value( value.stringValue() + '%' ) );
        }
    }

    public boolean isNull() {
        return J.isNull( value );
    }

    public Operand addWildCardToStart() {

        // A null value becomes a value holding just the string "%", as in
        // addWildCardToEnd.
        if( isNull() ) {
            return new Literal( new Value( "%" ) );
        } else {
            return new Literal( new Value( '%' + value.stringValue() ) );
        }
    }

    @Override
    public Sql toSql() {
        // A null value renders as the SQL keyword NULL with no bind; anything else becomes a ?
        // with the value bound.
        if( J.isNull( value ) ) {
            return Sql.NULL;
        }

        return new SimpleSql( "?", value );
    }

    public String toString() {
        return toSql().getCode();
    }
}
