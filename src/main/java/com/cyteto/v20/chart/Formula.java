/*
 * Base formula: compute records the cell, and getSelection creates an empty Selection on first use
 * when none was set.
 */
package com.cyteto.v20.chart;

public class Formula {

  protected Selection selection;
  protected Cell cell;

  public void compute( Cell cell ) {
    this.cell = cell;
  }

  public void setSelection( Selection selection ) {
    this.selection = selection;
  }

  public Selection getSelection() {
    if (selection == null)
    {
      selection = new Selection();
    }
    return selection;
  }
}
