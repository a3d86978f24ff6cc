/*
 * A Compound that joins its children with AND; the two-argument form is never negated.
 */
package com.cyteto.v20.sql.query.lang;

public class And extends Compound {
    public And( boolean negate ) {
        super(true, negate);
    }

    public And(Exp exp1, Exp exp2) {
        this( false );
        add( exp1 );
        add( exp2 );
    }
}
