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
            // A null value becomes a value built from the int code of '%', not the string "%".
            return new Literal( new Value( (int)'%' ) );
        } else {
            return new Literal( new Value( value.stringValue() + '%' ) );
        }
    }

    public boolean isNull() {
        return J.isNull( value );
    }

    public Operand addWildCardToStart() {

        // Calls isNull on the value itself, so a null value throws here, unlike in
        // addWildCardToEnd.
        if( value.isNull() ) {
            return new Literal( new Value( (int)'%' ) );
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
