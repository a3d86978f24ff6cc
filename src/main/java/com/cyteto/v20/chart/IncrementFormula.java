/*
 * A formula that sets a cell to the last number of its selection, located relative to that cell,
 * combined with increment by one arithmetic operation; an empty selection gives 0.
 */
package com.cyteto.v20.chart;

public class IncrementFormula extends Formula {

  public static final int ADD = 1;
  public static final int SUB = 2;
  public static final int MUL = 3;
  public static final int DIV = 4;
  public static final int MOD = 5;

  /**
   * The defaults make the no-argument form add 1, so a previous value of 4 gives 5.
   */
  protected int op = 1;
  protected double increment = 1;

  public IncrementFormula() {
  }

  public IncrementFormula( double increment ) {
    this.increment = increment;
  }

  public IncrementFormula( int op, double increment ) {
    this.op = op;
    this.increment = increment;
  }

  @Override
  public void compute( Cell cell ) {
    super.compute( cell );
    if ( selection.cellCount() == 0 ) {
      cell.setValue( 0 );
    }
    else {
      // Example: MUL with an increment of 2 and a previous value of 3 gives 6.
      double value = selection.numberAt( selection.cellCount() - 1, cell );
      // Unknown ops fall through and leave the cell's value unchanged. DIV and MOD by 0 follow
      // double arithmetic.
      switch ( op ) {
        case ADD:
          cell.setValue( value + increment );
          break;
        case SUB:
          cell.setValue( value - increment );
          break;
        case MUL:
          cell.setValue( value * increment );
          break;
        case DIV:
          cell.setValue( value / increment );
          break;
        case MOD:
          cell.setValue( value % increment );
          break;
      }
    }
  }
}
