/*
 * Checks the SQL that dialects from DialectContainer generate: column types chosen by value type
 * and length, string concatenation, LIKE escaping, substrings, and keyword and string formatting
 * through SQL.getSQL.
 */
package com.cyteto.v20.datastore.sql.dialects;

import static org.junit.Assert.assertEquals;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.datastore.sql.SQL;
import com.cyteto.v20.document.Value;

import java.util.Arrays;

import org.junit.Test;

public class DialectsTest {


    @Test
    public void mySqlColumnsConcatAndEscape() {
        Dialect mysql = DialectContainer.get( SqlDialect.MYSQL5 );
        // For MySQL a string of length 255 is a VARCHAR and one of 256 is TEXT, so the switch lies
        // between those lengths.
        assertEquals( "VARCHAR ( 255 )", mysql.getColumnType( Value.STRING, 255, true ) );
        assertEquals( "TEXT", mysql.getColumnType( Value.STRING, 256, false ) );
        // A document link of length 40 maps to VARCHAR ( 120 ), not to the length given.
        assertEquals( "VARCHAR ( 120 )", mysql.getColumnType( Value.DOCUMENT_LINK, 40, false ) );
        assertEquals( "DOUBLE", mysql.getColumnType( Value.FLOAT, 0, false ) );
        assertEquals( "DATETIME", mysql.getColumnType( Value.DATETIME, 0, false ) );
        assertEquals( "CONCAT( 'a', t.b, 'c' )", mysql.concat( Arrays.asList( "'a'", "t.b", "'c'" ) ) );
        // Each of _, % and \ gets a backslash in front: a_b%c\d becomes a\_b\%c\\d.
        assertEquals( "a\\_b\\%c\\\\d", mysql.escape( "a_b%c\\d" ) );
    }


    @Test
    public void sqlServerLikeEscapeKeepsAnOpeningBracketLiteral() {
        // SQL Server wraps [, _ and % in brackets; the closing ] stays as it is, since a lone
        // closing bracket is literal in LIKE.
        assertEquals( "a[[]1]b[_]c", DialectContainer.get( SqlDialect.SQLSERVER ).escape( "a[1]b_c" ) );
        assertEquals( "a[[]1]b[%]c", DialectContainer.get( SqlDialect.SQLSERVER7 ).escape( "a[1]b%c" ) );
    }


    @Test
    public void oracleOnTheStandardDefaults() {
        Dialect oracle = DialectContainer.get( SqlDialect.ORACLE );
        assertEquals( "a || b || c", oracle.concat( Arrays.asList( "a", "b", "c" ) ) );
        assertEquals( "SUBSTR( col, 3 )", oracle.substring( "col", 3 ) );
        // For Oracle the switch lies between 4000 and 4001: NVARCHAR2 up to 4000, CLOB above it.
        assertEquals( "NVARCHAR2 ( 4000 )", oracle.getColumnType( Value.STRING, 4000, true ) );
        assertEquals( "CLOB", oracle.getColumnType( Value.STRING, 4001, false ) );
    }


    @Test
    public void sqlServerFormatsColumnKeywordsAndStrings() {
        assertEquals( "NOT NULL", SQL.getSQL( SqlDialect.SQLSERVER ).f( SQL.NOT_NULL, "" ) );
        // The single quote inside the string is doubled.
        assertEquals( "'O''Neil'", SQL.getSQL( SqlDialect.SQLSERVER_NOBOOL ).f( SQL.STRING, "O'Neil" ) );
    }

}
