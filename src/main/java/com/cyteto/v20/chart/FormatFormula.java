/*
 * A formula that, for the address and sign types, sets one cell property to value1 or value2,
 * chosen from the last cell of its selection as located relative to the computed cell. The address
 * types pick by whether the X or Y address is odd, and POSITIVE_NEGATIVE picks by the number's
 * sign; selection must be set before compute.
 */
package com.cyteto.v20.chart;

public class FormatFormula extends Formula {

  public static final int VALUE_ODD_EVEN = 1;
  public static final int X_ADDRESS_ODD_EVEN = 2;
  public static final int Y_ADDRESS_ODD_EVEN = 3;
  public static final int POSITIVE_NEGATIVE = 4;

  protected int type;
  protected String property;
  protected String value1;
  protected String value2;

  public FormatFormula( int type, String property, String value1,
                        String value2 ) {
    this.type = type;
    this.property = property;
    this.value1 = value1;
    this.value2 = value2;
  }

  @Override
  public void compute( Cell cell ) {
    super.compute( cell );
    double value = 0;
    // When no range cell is found, value stays 0, which counts as even and as non-negative.
    // Example: a Y address of 3 is odd, so the property gets value1.
    Cell rangeCell = selection.cellAt( selection.cellCount() - 1, cell );
    if ( rangeCell != null ) {
      if ( type == X_ADDRESS_ODD_EVEN ) {
        value = rangeCell.getX();
      }
      else if ( type == Y_ADDRESS_ODD_EVEN ) {
        value = rangeCell.getY();
      }
      else {
        value = rangeCell.getNumber();
      }
    }
    if ( type == X_ADDRESS_ODD_EVEN || type == Y_ADDRESS_ODD_EVEN ) {
      if ( ( (int) value ) % 2 == 0 ) {
        cell.setProperty( property, value2 );
      }
      else {
        cell.setProperty( property, value1 );
      }
    }
    else if ( type == POSITIVE_NEGATIVE ) {
      if ( value >= 0 ) {
        cell.setProperty( property, value1 );
      }
      else {
        cell.setProperty( property, value2 );
      }
    }
  }
}
