/*
 * Builds a report's sort criteria from each visible column whose sort key passes J.notEmpty, and
 * iterates them in priority order.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SortColumns implements Iterable<SortColumn> {
  
  /**
   * The TreeSet orders by SortColumn.compareTo, so a column whose sort key equals an earlier
   * column's is not added, and only the lower-index one is kept.
   */
  private SortedSet<SortColumn> columns = new TreeSet<SortColumn>();
  
  public SortColumns( ReportDefinition reportDefinition ) {
    
    for ( int column = 0; column < reportDefinition.size(); ++column ) {
      
      ReportColumn columnDefinition = reportDefinition.get( column );
      
      String sortKey = columnDefinition.getSortKey();
      if ( J.notEmpty( sortKey )  && columnDefinition.isVisible() ) {
        columns.add( new SortColumn( column, columnDefinition.getAsc(), sortKey ) );
      }
      
    }
    
  }

  public Iterator<SortColumn> iterator() {
    return columns.iterator();
  }

}
