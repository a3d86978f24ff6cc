/*
 * Tracks the grid position while a table's cells are written one at a time, so writers can tell
 * when a cell completes a row. Cells spanning several rows reserve columns in later rows, and
 * those columns are skipped when such a row begins.
 */
package com.cyteto.v20.format.writer.view;

import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Table;

import java.util.HashMap;
import java.util.Map;

public class TableHelper
  {
    private Table table;
    private int column = 0;
    private int row = 0;
    /**
     * Maps a row index to how many of its columns are already taken by cells spanning down from
     * earlier rows.
     */
    private Map<Integer,Integer> rows = new HashMap<Integer,Integer>();
    /**
     * Starts true so that the first cell opens a row.
     */
    private boolean newRow = true;

    public TableHelper( Table t )
      {
        this.table = t;
      }

    public void addCell( Cell c )
      {
        int colspan = c.getColSpan();

        int rowspan = c.getRowSpan();
        if ( rowspan > 1 )
          {
            for ( int i = 1; i < rowspan; i++ )
              {
                consume( row + i, colspan );
              }
          }

        // Test, ob neue Zeile
        column += colspan;
        // With 3 columns, a first cell of rowspan 2 reserves one column in row 1. A second cell of
        // colspan 2 brings column to 3, so row 1 begins at column 1.
        if ( column > ( table.getColumns() - 1 ) )
          {

            // Zeilen überspringen, die voll sind
            while ( column > ( table.getColumns() - 1 ) )
              {
                row++;
                column = consumedColumns( row );
              }
            newRow = true;
          }
        else
          newRow = false;
      }

    public boolean newRow()
      {
        return newRow;
      }

    private void consume( int row, int columns )
      {
        Integer c = rows.get( Integer.valueOf( row ) );
        if ( c == null )
          rows.put( Integer.valueOf( row ), Integer.valueOf( columns ) );
        else
          rows.put( Integer.valueOf( row ), Integer.valueOf( c.intValue() + columns ) );
      }

    private int consumedColumns( int row )
      {
        Integer c = rows.get( Integer.valueOf( row ) );
        if ( c == null )
          return 0;
        return c.intValue();
      }

    public void forgetRow()
      {
        // row has already advanced, so row - 1 is the row just completed.
        rows.remove( Integer.valueOf( row - 1 ) );
      }
  }
