/*
 * Checks that a row trimmed by DdlUtils.onlyColumns writes only the chosen columns when a DdlUtils
 * platform updates it. The test builds a model of table T that matches a real table created in an
 * in-memory H2 database holding one row. It then updates A through the trimmed bean and reads the
 * row back, so B keeping its stored value shows the update left it out.
 */
package com.cyteto.v20.sql.ddl;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;

import org.apache.commons.beanutils.DynaBean;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.junit.Test;

public class DdlUtilsTest {


    /**
     * Builds a model column whose type follows the CREATE TABLE statement: the primary key becomes
     * INTEGER and any other column becomes VARCHAR.
     */
    private static Column column( String name, boolean primaryKey ) {
        Column column = new Column();
        column.setName( name );
        column.setTypeCode( primaryKey ? Types.INTEGER : Types.VARCHAR );
        column.setPrimaryKey( primaryKey );
        return column;
    }


    @Test
    public void updateOfOnlyColumnsKeepsTheOthers() throws Exception {
        Table table = new Table();
        table.setName( "T" );
        table.addColumn( column( "ID", true ) );
        table.addColumn( column( "A", false ) );
        table.addColumn( column( "B", false ) );
        Database model = new Database();
        model.addTable( table );

        // An unnamed-delay in-memory H2 database exists only while a connection to it is open, so
        // closing it in the finally block drops T for the next run.
        Connection connection = DriverManager.getConnection( "jdbc:h2:mem:ddlutilstest", "sa", "" );
        try {
            Statement statement = connection.createStatement();
            statement.execute( "CREATE TABLE T ( ID INT PRIMARY KEY, A VARCHAR( 10 ), B VARCHAR( 10 ) )" );
            statement.execute( "INSERT INTO T VALUES ( 1, 'a', 'b' )" );

            // B is never set on this bean, so a stored 'b' that survives the update shows B was
            // not written.
            DynaBean row = model.createDynaBeanFor( "T", false );
            row.set( "ID", 1 );
            row.set( "A", "x" );
            DynaBean update = DdlUtils.onlyColumns( row, Collections.singleton( "A" ) );
            // One chosen name gives two properties, A and the key ID, which platform.update needs
            // to find the row.
            assertEquals( 2, update.getDynaClass().getDynaProperties().length );

            Platform platform = PlatformFactory.createNewPlatformInstance( "HsqlDb" );
            platform.update( connection, model, update );
            ResultSet result = statement.executeQuery( "SELECT A, B FROM T WHERE ID = 1" );
            result.next();
            assertEquals( "x", result.getString( 1 ) );
            assertEquals( "b", result.getString( 2 ) );
        } finally {
            connection.close();
        }
    }

}
