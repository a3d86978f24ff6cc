/*
 * Holds template fill data in memory: single field values in one map, and tables stored either as
 * row objects added with addTableRow or as columns of values appended with the three-argument
 * setValue. getTableRows returns stored rows when a table has them. Otherwise it builds one
 * SimpleContextData per row from the column lists, cutting every column to the length of the
 * shortest. getTableNames and getTableFields see only the column-based tables.
 */
package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleContextData implements ContextData, Serializable {
    
  private static final long serialVersionUID = 1L;
  
  /**
   * Backs getFieldNames, getValue and the two-argument setValue.
   */
  Map<String, Value> fieldValues = new HashMap<String, Value>();
  
  /**
   * Row-based tables; in getTableRows these take priority over tableData entries with the same
   * name.
   */
  Map<String, List<ContextData>> tables = new HashMap<String, List<ContextData>>(); 
  
  /**
   * Column-based tables: table name to column name to values in insertion order, with the list
   * index as the row.
   */
  Map<String, Map<String, List<Value> > > tableData = new HashMap<String, Map<String, List<Value> > >();
  
    public SimpleContextData() {

    }
    

    @Override
    public void addTableRow( String tableName,
            ContextData rowData ) {
        // Rows keep their call order, and getTableRows returns this same list, so rows added later
        // show up through it.
        List<ContextData> rows = tables.get( tableName );
        if( rows == null ) {
            rows = new ArrayList<ContextData>();
            tables.put( tableName, rows );
        }
        rows.add( rowData );
    }
    
    /**
     * Each call appends one cell to the column; for example, two calls for column "a" and one for
     * "b" leave a=[v1,v2] and b=[w1].
     */
    public void setValue( String tableName, String columnName, Value value ) {
        Map<String,List<Value> > tableValues = new HashMap<String, List<Value> >();
        List<Value> columnValues = new ArrayList<Value>();
        if( tableData.containsKey( tableName ) ) {
            tableValues = tableData.get( tableName );
        }
        
        if( tableValues.containsKey( columnName ) ) {
            columnValues = tableValues.get( columnName );
        }
        
        columnValues.add( value );
        tableValues.put( columnName, columnValues );
        tableData.put( tableName, tableValues );
    }
    
    /**
     * Returns a new list of the column names, which is empty for an unknown table.
     */
    public List getTableFields( String tableName ) {
        List<String> columns = new ArrayList<String>();
        
        if( tableData.containsKey( tableName ) ) {
            Map<String,List<Value> > tableValues = tableData.get( tableName );
            Iterator<String> iterator = tableValues.keySet().iterator();
            while( iterator.hasNext() ) {
                String field = iterator.next();
                columns.add( field );
            }
        }
        
        return columns;
    }

    

    @Override
    public Set<String> getTableNames() {
        // Returns the live key set of tableData, so tables added only through addTableRow are not
        // listed.
        return tableData.keySet();
    }

    @Override
    public List<ContextData> getTableRows( String tableName ) {
        if( tables.containsKey( tableName ) ) {
            return tables.get( tableName );
        }
        else {
            if( tableData.containsKey( tableName ) ) {
                Map<String,List<Value> > tableValues = tableData.get( tableName );
                if( tableValues.size() > 0 ) {
                    // rows ends as the length of the shortest column; any column whose length
                    // differs from the running count is logged as fatal.
                    int rows = -1;
                    String firstColumnName = null;
                    for( String columnName : tableValues.keySet() ) {
                        int current = tableValues.get( columnName ).size();
                        if( rows == -1 ) {
                            rows = current;
                            firstColumnName = columnName;
                        }
                        else {
                            if( rows != current ) {
                                BsmLogger.logger.fatal( "OpenOffice table data "
                                        + "inconsistency in table '" + 
                                        tableName + "'" );
                                BsmLogger.logger.fatal( "found amount (" + 
                                        current + ") of row data in column '" + 
                                        columnName +
                                        "'" );
                                BsmLogger.logger.fatal( "expected amount was " + rows + 
                                                              " as defined in column '" + 
                                                              firstColumnName +
                                                              "'" );
                            }
                            if( current < rows ) {
                                rows = current;
                            }
                        }
                    }
                    // With the columns a=[v1,v2] and b=[w1], rows is 1 and the single row holds
                    // a=v1 and b=w1, so v2 is dropped.
                    if( rows > 0 ) {
                        ContextData[] scd = new ContextData[rows];
                        for( int i = 0; i < rows; i++ ) {
                            scd[i] = new SimpleContextData();
                        }
                        
                        Iterator<String> iterator = tableValues.keySet().iterator();
                        while( iterator.hasNext() ) {
                            String columnName = iterator.next();
                            List<Value> columnValues = tableValues.get( columnName );
                            for( int columnIndex = 0; columnIndex < columnValues
                                    .size(); columnIndex++ ) {
                                // The loop index selects the row, and values beyond the shortest
                                // column are skipped.
                                if( columnIndex < rows ) {
                                    scd[columnIndex].setValue( columnName, 
                                            columnValues.get( columnIndex ) );
                                }
                            }
                        }
                        // Rows are built anew on every call, so changes made to them do not reach
                        // tableData.
                        List<ContextData> scdList = new ArrayList<ContextData>();
                        for( int i = 0; i < rows; i++ ) {
                            scdList.add( scd[i] );
                        }
                        return scdList;
                    }
                }
            }
        }
        // Gives null rather than an empty list for an unknown table, for a table with no columns
        // and for one with zero rows.
        return null;
    }
	
    @Override
    public Set<String> getFieldNames() {
		return fieldValues.keySet();
	}
	
	@Override
    public Value getValue( String name ) {
		return fieldValues.get( name );
	}
	
    @Override
    public void setValue( String fieldName, Value value ) {
        fieldValues.put( fieldName, value );
    }
    
}
