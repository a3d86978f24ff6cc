package com.cyteto.v20.chart;

/**
 * A formula that computes its selected cell's x or y address depending on a 
 * constructor argument.
 */
public class AddressFormula extends Formula {

  protected final static int X = 1;
  protected final static int Y = 2;

  protected int axis;


  public AddressFormula(int axis) {
    this.axis = axis;
  }

  
  /**
   * Only the last cell of the selection is used. The cell keeps its previous value when that cell
   * is null.
   */
  public void compute(Cell cell) {
    super.compute(cell);
    Cell rangeCell = selection.cellAt(selection.cellCount()-1, cell);
    if ( rangeCell != null ) {
      if ( axis == X ) {
        // Anything other than X, including an unknown axis value, gives the y address.
        cell.setValue(rangeCell.getAddress().getX());
      } else {
        cell.setValue(rangeCell.getAddress().getY());
      }
    }
  }
  

}
