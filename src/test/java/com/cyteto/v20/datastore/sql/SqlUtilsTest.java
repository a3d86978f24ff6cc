/*
 * Checks two SqlUtils helpers. isConstraintViolation is tried on SQL state 23000, on the
 * integrity-violation subclass, on another state and on no state. loadData runs a query on an
 * in-memory H2 database and passes each row, with its row number, to a callback.
 */
package com.cyteto.v20.datastore.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SqlUtilsTest {


    @Test
    public void constraintViolationsAreStateClass23() {
        assertTrue( SqlUtils.isConstraintViolation( new SQLException( "dup", "23000", 1062 ) ) );
        // The subclass has no state string here but still counts as a violation.
        assertTrue( SqlUtils.isConstraintViolation( new SQLIntegrityConstraintViolationException( "fk" ) ) );
        assertFalse( SqlUtils.isConstraintViolation( new SQLException( "syntax", "42000" ) ) );
        // An exception without any state gives false rather than an error.
        assertFalse( SqlUtils.isConstraintViolation( new SQLException( "no state" ) ) );
    }


    @Test
    public void loadDataPassesEveryRow() throws SQLException {
        // A named in-memory H2 database lives as long as a connection to it is open and is dropped
        // when this one closes.
        Connection connection = DriverManager.getConnection( "jdbc:h2:mem:sqlutilstest", "sa", "" );
        try {
            Statement statement = connection.createStatement();
            statement.execute( "CREATE TABLE t ( id INT, name VARCHAR( 10 ) )" );
            statement.execute( "INSERT INTO t VALUES ( 1, 'a' ), ( 2, 'b' )" );
            List<String> rows = new ArrayList<String>();
            SqlUtils.loadData( connection, "SELECT * FROM t ORDER BY id", ( rowNumber, resultSet ) ->
                rows.add( rowNumber + ":" + resultSet.getString( "name" ) ) );
            // Row numbers start at 0, so the two rows in id order give 0:a and 1:b.
            assertEquals( "[0:a, 1:b]", rows.toString() );
        } finally {
            connection.close();
        }
    }

}
