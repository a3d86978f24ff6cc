/*
 * Checks StatementCensor per dialect: reserved table and column names come back quoted in the
 * dialect's own style, with backticks, brackets or double quotes, while an ordinary name stays as
 * it is. Statements lose surrounding whitespace and trailing semicolons but keep a semicolon
 * inside a string literal.
 */
package com.cyteto.v20.datastore.sql;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.datastore.SqlDialect;

import org.junit.Test;

public class StatementCensorTest {


    @Test
    public void reservedNamesAreQuotedTheDialectsWay() {
        assertEquals( "`Order`", new StatementCensor( SqlDialect.MYSQL5 ).censorColumnName( "Order" ) );
        assertEquals( "[user]", new StatementCensor( SqlDialect.SQLSERVER ).censorTableName( "user" ) );
        assertEquals( "\"Key\"", new StatementCensor( SqlDialect.ORACLE ).censorColumnName( "Key" ) );
        assertEquals( "Customer", new StatementCensor( SqlDialect.MYSQL5 ).censorTableName( "Customer" ) );
    }


    @Test
    public void statementsLoseTrailingSeparators() {
        StatementCensor censor = new StatementCensor( SqlDialect.MYSQL5 );
        // Leading space, both trailing semicolons and the final newline are dropped.
        assertEquals( "SELECT 1", censor.censor( " SELECT 1 ; ;\n" ) );
        assertEquals( "SELECT ';' FROM t", censor.censor( "SELECT ';' FROM t" ) );
    }

}
