package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SequentialGrid;
import com.cyteto.v20.util.Average;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Computes column widths from the text of the cells, with support of
 * cell widths defined by the user.
 */
public class ColumnWidthAverager {

  /**
   * Tracks cell placement in the grid so spans push later cells to the right columns, and collects
   * a word-length average and optional percent per column.
   */
  private SequentialGrid grid;
  private int cleanedRow = -1;
  private Map<Cell, Geometry> geometries = new HashMap<Cell, Geometry>();

  private Average[] averages;

  private float[] defines;

  public ColumnWidthAverager( Table table ) {
    grid = new SequentialGrid( table.getColumns() );
    averages = new Average[ table.getColumns() ];
    for( int i = 0; i < averages.length; ++i ) {
      averages[ i ] = new Average();
    }
    defines = new float[ table.getColumns() ];
  }

  public void open( Cell cell ) {
    Geometry geometry
      = grid.add( new Geometry( cell.getColSpan(), cell.getRowSpan(), 0, 0 ), null );
    geometries.put( cell, geometry );

    for( int i = geometry.getX(); i < geometry.getX()+geometry.getW(); ++i ) {
      // Cells spanning past the declared column count are ignored for the overflowing columns
      // only.
      if( i >= defines.length ) {
        Logger.getLogger("bsm.format").warn(
          "Some cells leave the defined table width. Ignoring cell for defined width"
          + cell
          );
        continue;
      }
      float widthPercent = cell.getWidthPercent();
      if( widthPercent > 0 ) {
        // A spanning cell's percent is split evenly: 30 percent over 3 columns gives 10 to each.
        defines[ i ] = widthPercent / (float)geometry.getW();
      }
    }
  }

  public void addText( Cell cell, String text ) {
    Geometry geometry = geometries.get( cell );
    if( geometry == null ) {
      throw new RuntimeException( "Cell " + cell + " is not registered here." );
    }

    for( int i = geometry.getX(); i < geometry.getX()+geometry.getW(); ++i ) {
      if( i >= averages.length ) {
        Logger.getLogger("bsm.format").warn(
          "Some cells leave the defined table width. Ignoring cell for average width"
          + cell
          );
        continue;
      }

      // length of the longest word, at least 2
      int maxLength = 2;
      if( text != null ) {
        Enumeration e = new StringTokenizer( text );
        while( e.hasMoreElements() ) {
          String word = (String)e.nextElement();
          if( word.length() > maxLength ) {
            maxLength = word.length();
          }
        }
      }

      // Integer division: a longest word of 5 over a span of 2 adds 2, not 2.5.
      averages[ i ].add( maxLength / geometry.getW() );
    }
  }

  public void close( Cell cell ) {
    // remove coordinate of cell
    Geometry geometry = geometries.remove( cell );

    if( geometry == null ) {
      // cell is not registered
      return;
    }

    // remove cells above the current cell which are not overlapped with
    // the current cell

    int cleaningRow = geometry.getY()-1;
    Geometry currentRow = new Geometry(
      grid.getDefinedWidth(), 1, 0, geometry.getY()
      );

    // Each row above is cleaned at most once; cells still overlapping the current row by rowspan
    // stay in the grid.
    if( cleaningRow >= 0 && cleaningRow > cleanedRow ) {
      for( int x = 0; x < grid.getDefinedWidth(); ++x ) {
        Geometry olderCell = grid.getKey( x, cleaningRow );
        if( olderCell != null ) {
          if( !olderCell.overlaps( currentRow )) {
            grid.remove( olderCell );
          }
        }
      }
      cleanedRow = cleaningRow;
    }

  }

  /**
   * Computes one float value specifying the percent of width for each column
   * in the table.
   */
  public float[] getWidths() {
    float[] averageWidths = new float[averages.length];
    for( int i = 0; i < averages.length; ++i )
      averageWidths[ i ] = (float)averages[ i ].getAverage();
    // A defined percent replaces the text-based width of its column; the other columns share the
    // remaining percent. Defined percents are scaled to sum 100 only if nothing remains to share.
    normalize( averageWidths );

    float definedSum = 0;
    float freeSum = 0;
    for( int i = 0; i < defines.length; ++i ) {
      if( defines[ i ] > 0 ) {
        definedSum += defines[ i ];
      } else {
        freeSum += averageWidths[ i ];
      }
    }
    boolean share = definedSum < 100 && freeSum > 0;
    if( !share ) {
      normalize( defines );
    }

    for( int i = 0; i < defines.length; ++i ) {
      if( defines[ i ] > 0 ) {
        averageWidths[ i ] = defines[ i ];
      } else if( share ) {
        averageWidths[ i ] *= ( 100 - definedSum ) / freeSum;
      }
    }
    return averageWidths;
  }

  protected SequentialGrid getGrid() {
    return grid;
  }

  private void normalize( float[] array ) {
    // scale so that the values sum up to 100

    float sum = 0;
    for( int i = 0; i < array.length; ++i ) {
      sum += array[ i ];
    }
    // A zero sum makes factor 0, and the division then yields NaN for every entry.
    float factor = sum / 100f;
    for( int i = 0; i < array.length; ++i ) {
      array[ i ] /= factor;
    }
  }
}
