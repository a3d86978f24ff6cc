/*
 * Holds one sort criterion of a report: a column index, a direction and a priority string that
 * decides the natural order.
 */
package com.cyteto.v20.report;

public class SortColumn implements Comparable<SortColumn> {
  
  private int columnIndex;
  private boolean ascending;
  private String priority;
  
  public SortColumn( int columnIndex, boolean ascending, String priority ) {
    this.columnIndex = columnIndex;
    this.ascending = ascending;
    this.priority = priority;
  }
  
  /**
   * Plain string comparison, so the priority "10" sorts before "9".
   */
  public int compareTo( SortColumn other ) {
    return priority.compareTo( other.priority );
  }
  
  public int getColumnIndex() {
    return columnIndex;
  }
  
  public boolean isAscending() {
    return ascending;
  }
  
  public String getPriority() {
    return priority;
  }

}
