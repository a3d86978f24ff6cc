package com.cyteto.v20.sql.query.lang;

/**
 * Compound that joins its parts with OR.
 */
public class Or extends Compound {
    public Or( boolean negate ) {
        super(false, negate);
    }
}
