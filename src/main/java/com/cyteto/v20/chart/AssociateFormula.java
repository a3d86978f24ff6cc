package com.cyteto.v20.chart;

/**
 * A formula that copies content from another cell of the select list.
 * It takes 4 params: 
 * <ul>
 *   <li>The offset of the base cell that contains the reference value that is to 
 *       be matched (x,y). 0,0 would be the current cell, 1,0 the cell on the 
 *       right hand side of the current cell</li>
 *   <li>The offset of the associate cell in the select list from its key 
 *       field. If the associate cell contains the key field's description, 
 *       this must be set to 1,0</li>
 * </ul> 
 */
public class AssociateFormula extends Formula {

  int keyX;
  int keyY;
  int associateX;
  int associateY;

  
  public AssociateFormula( int keyX, int keyY, int associateX, int associateY ) {
    this.keyX = keyX;
    this.keyY = keyY;
    this.associateX = associateX;
    this.associateY = associateY;
  }
  
  
  /**
   * The key is read at this cell's position plus (keyX,keyY). The first selected cell whose own
   * text equals it wins.
   */
  public void compute(Cell cell) {
    super.compute(cell);
    String key = cell.spreadSheet().getString( 
      cell.getAddress().getX() + keyX,
      cell.getAddress().getY() + keyY );
    Cell keyListCell = null;
    int count = selection.cellCount();
    for (int i = 0; i < count; i++) {
      Cell currentCell = selection.cellAt(i, cell);
      if (currentCell != null) {
        String currentKey =
          cell
            .spreadSheet()
            .getString(
            currentCell.getAddress().getX(),
            currentCell.getAddress().getY());
        // This throws if getString returns null for a selected cell.
        if (currentKey.equals(key)) {
          keyListCell = currentCell;
          break;
        }
      }
    }
    if (keyListCell == null) {
      // When no key matches, the cell becomes an empty string and not null.
      cell.setValue("");
    } else {
      // Example: with associate offset (1,0), a key found at (3,7) copies the text at (4,7).
      cell.setValue(
        cell.spreadSheet().getString(                    
          keyListCell.getAddress().getX() + associateX,          
          keyListCell.getAddress().getY() + associateY));
    }
  }


}
