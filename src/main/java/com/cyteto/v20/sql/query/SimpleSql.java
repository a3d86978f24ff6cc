/*
 * Sql node built from a code string, optionally with a Value; the boolean form sets the space flag
 * after the one-argument constructor.
 */
package com.cyteto.v20.sql.query;

import com.cyteto.v20.document.Value;

/**
 * @internal
 */
public class SimpleSql extends Sql {

    public SimpleSql( String code ) {

        super( code );
    }



    public SimpleSql( String code, Value value ) {

        super( code, value );
    }



    public SimpleSql( String code, boolean space ) {

        this( code );
        setSpace( space );
    }
    
}
