/*
 * Builds a comparison as operand1, an operator chosen from the comparator type, then operand2,
 * optionally wrapped as NOT ( ... ). Because Literal renders a null value as NULL, Equal and
 * NotEqual switch to IS and IS NOT in that case, since "= NULL" does not match in SQL. StartsWith,
 * EndsWith and ContainsText all become LIKE, so the pattern has to come from the literal operand
 * itself. Bind values are gathered from operand1 first, then operand2.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

public class Compare implements Exp {

    private boolean negate;
    private Operand operand1;
    private Object comparator;
    private Operand operand2;

    /**
     * Constructor
     *
     * @param operand1 Comparator operand (Literal or Column)
     * @param comparator Comparator symbol
     * @param operand2 Comparator operand (Literal or Column)
     */
    public Compare(boolean negate, Operand operand1, Comparator.Type comparator, Operand operand2) {
        this.negate = negate;
        this.operand1 = operand1;
        this.comparator = comparator;
        this.operand2 = operand2;
    }

    public Sql toSql() {

        Sql compare = null;

        if( comparator == Comparator.Type.Equal ) {
            // For example, Equal with Literal(null) renders "col IS NULL", while a Literal holding
            // a value renders "col = ?".
            if( operand2 instanceof Literal && ((Literal)operand2).isNull() ) {
                compare = Sql.IS;
            } else {
                compare = new SimpleSql( "=" );
            }
        }
        else if( comparator == Comparator.Type.NotEqual ) {
            if( operand2 instanceof Literal && ((Literal)operand2).isNull() ) {
                compare = Sql.IS_NOT;
            } else {
                compare = new SimpleSql( "<>" );
            }
        }
        else if( comparator == Comparator.Type.Less ) {
            compare = new SimpleSql( "<" );
        }
        else if( comparator == Comparator.Type.LessOrEqual ) {
            compare = new SimpleSql( "<=" );
        }
        else if( comparator == Comparator.Type.Greater ) {
            compare = new SimpleSql( ">" );
        }
        else if( comparator == Comparator.Type.GreaterOrEqual ) {
            compare = new SimpleSql( ">=" );
        }
        else if( comparator == Comparator.Type.StartsWith ) {
            compare = new SimpleSql( "LIKE" );
        }
        else if( comparator == Comparator.Type.EndsWith ) {
            compare = new SimpleSql( "LIKE" );
        }
        else if( comparator == Comparator.Type.ContainsText ) {
            compare = new SimpleSql( "LIKE" );
        }

        // The copy constructor keeps operand1's bind values at the front, so operand2's values are
        // appended after them in placeholder order.
        Sql sql = new Sql( operand1.toSql() );
        sql = sql.append( compare );

        Operand op2 = operand2;
        // A declaring Column on the right is turned into a reference; otherwise its AS alias would
        // appear inside the condition.
        if( op2 instanceof Column ) {
            op2 = ((Column)op2).forReference();
        }

        sql = sql.append( op2.toSql() );

        // OPEN is prepended before NOT so that NOT ends up outermost; swapping the two prepends
        // would produce "( NOT ...".
        if( negate ) {
            // NOT ( left = right )
            sql = sql.prepend( Sql.OPEN );
            sql = sql.append( Sql.CLOSE );
            sql = sql.prepend( Sql.NOT );
        }

        return sql;
    }

    public String toString() {
        return toSql().getCode();
    }

    /**
     * Shortcut for a non-negated Equal comparison.
     */
    public static Compare equal( Operand op1, Operand op2 ) {
        return new Compare( false, op1, Comparator.Type.Equal, op2 );
    }
}
