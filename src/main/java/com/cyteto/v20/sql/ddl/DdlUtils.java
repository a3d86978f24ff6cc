/*
 * Static helpers over the DdlUtils schema model: reading a live database's model through a
 * platform picked for a data source, listing columns found in one table but not another, building
 * dynamic row classes and beans limited to chosen columns, and writing foreign-key edges as text
 * lines. onlyColumns builds on createRowClass, and the copy it returns always carries the table's
 * primary key columns along with the requested ones. The methods share no state.
 */
package com.cyteto.v20.sql.ddl;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.beanutils.DynaBean;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.dynabean.SqlDynaBean;
import org.apache.ddlutils.dynabean.SqlDynaClass;
import org.apache.ddlutils.dynabean.SqlDynaProperty;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

public class DdlUtils {
    
    
    
    public static Database readModelFromDatabase( DataSource dataSource ) {

        // A new platform instance is created on each call; nothing is cached between calls.
        Platform platform = PlatformFactory.createNewPlatformInstance( dataSource );
        return platform.readModelFromDatabase( null );
    }



    /**
     * Returns all columns from left that are not found in right.
     *
     * @param left
     * @param right
     * @return
     */
    public static Collection<Column> onlyInLeft( Table left, Table right ) {

        Collection<Column> onlyInLeft = new ArrayList<>();

        // Columns are matched by name only, through findColumn, so a column that kept its name but
        // changed type is not reported; the result follows left's column order. Example: left A,
        // B, C and right B give [A, C].
        for ( Column column : left.getColumns() ) {
            if ( right.findColumn ( column.getName() ) == null ) {
                onlyInLeft.add ( column );
            }
        }

        return onlyInLeft;
    }



    public static SqlDynaClass createRowClass( Table table, String[] columnNames ) {

        SqlDynaProperty[] columns = new SqlDynaProperty[columnNames.length];
        int index = 0;
        for ( String columnName : columnNames ) {
            // Properties keep the order of columnNames; each name is looked up with findColumn and
            // the result is passed on unchecked.
            columns[index++] = new SqlDynaProperty( table.findColumn( columnName ) );
        }

        return new SqlDynaClass( table, columns );
    }



    /**
     * A copy of the row with only the given columns and the primary key, so that an update of
     * the copy writes only these columns.
     */
    public static DynaBean onlyColumns( DynaBean row, Set<String> columnNames ) {

        // The row's dyna class must be a SqlDynaClass, otherwise this cast throws
        // ClassCastException.
        Table table = ( (SqlDynaClass) row.getDynaClass() ).getTable();
        // The LinkedHashSet keeps the caller's order and drops duplicates, so a key column that
        // was already requested is not listed twice, and unrequested key columns are appended at
        // the end. Example: {NAME} with key BSMID gives [NAME, BSMID].
        Set<String> names = new LinkedHashSet<String>( columnNames );
        for ( Column key : table.getPrimaryKeyColumns() ) {
            names.add( key.getName() );
        }
        DynaBean result = new SqlDynaBean( createRowClass( table, names.toArray( new String[names.size()] ) ) );
        // Every property of the new class, keys included, takes its value by name from the
        // original row.
        for ( SqlDynaProperty property : ( (SqlDynaClass) result.getDynaClass() ).getSqlDynaProperties() ) {
            result.set( property.getName(), row.get( property.getName() ) );
        }
        return result;
    }



    public static void writeDotFile( Database model, Writer out ) {

        PrintWriter print = new PrintWriter( out );
        for ( Table table : model.getTables() ) {
            String tableName = table.getName();
            for ( ForeignKey foreignKey : table.getForeignKeys () ) {
                // One line per foreign key in the form "TABLE -> FOREIGNTABLE"; two keys to the
                // same target give two identical lines, and a table without keys adds nothing.
                print.println ( tableName + " -> " + foreignKey.getForeignTableName() );
            }
        }
    }
    
}
