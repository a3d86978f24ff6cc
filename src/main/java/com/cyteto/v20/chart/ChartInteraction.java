package com.cyteto.v20.chart;

import java.util.Date;

/**
 * The target of a click on an interactive handle of the time lines: a line (0-based) and a day.
 */
public class ChartInteraction {

  private int line;
  private Date date;


  public void setLine( int line ) {
    this.line = line;
  }

  public void setDate( Date date ) {
    this.date = date;
  }
}
