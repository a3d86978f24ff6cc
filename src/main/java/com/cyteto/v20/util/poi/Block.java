package com.cyteto.v20.util.poi;

import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * A block represents a number of rows on a hssf sheet and all placeholders
 * therein. Or to put it in another way: A block can be thought of as a template
 * for a number of sheet rows, which can be multiplied. Thus, the block is
 * logical and the sheet data is physical.<br>
 * <br>
 * Within that are sub-blocks. Lowest level is the single cell, which
 * is not represented by a block.<br>
 * <br>
 * A placeholder is marked by $, which is the default prefix character. That way,
 * you can mix static parts with dynamic parts. Example1: the text
 * "Name: $Customer.name" would lead to a block "Customer" with an attribute
 * "name". Example2: the text "Name: $name" would lead to a top level value
 * "name".<br>
 */
public class Block {
  
  /**
   * This field is never read or written in this class.
   */
  private String contextPath;
  
  /*
   * Name of the block. Within a parent block the name together with the row
   * numbers defines the block. This is because when the parent block is multiplied
   * the name stays the same (and all names of sub blocks and the start / end
   * rows change.
   */
  private String name;
  
  /*
   * The first row of the block including the prefix line. Zero based.
   */
  private int startRow;
  
  /*
   * The last row of the block. Zero based.
   */
  private int endRow;
  
  /*
   * The parent block where this block is contained in.
   */
  private Block parent;

  /*
   * Sub blocks within this block. Key is name:startRow-endRow .
   */
  private HashMap blocks = new HashMap();
  
  /*
   * The prefix for a placeholder.
   */
  private String placeHolderPrefix = "$";

  /*
   * If set to true then a missing context value leads to a log message.
   */
  private boolean logMissingData = true;

  
  
  /**
   * Constructor for a top level block: a block representing the entire sheet.
   * 
   * @param sheet The sheet
   */
  public Block( HSSFSheet sheet ) {
    // A sheet with no rows may report first and last row numbers that give an empty or one-row
    // range.
    this( sheet.getFirstRowNum(), sheet.getLastRowNum() );
  }
  


  /**
   * Constructor for a top level block.
   * 
   * @param startRow The first row
   * @param endRow The last row
   */
  public Block( int startRow, int endRow ) {
	this.setName( "" );
	this.setStartRow(startRow);
	this.setEndRow(endRow);
  }
  

  
  /**
   * Constructor for a sub block.
   * 
   * @param startRow
   * @param endRow
   */
  protected Block( String name, int startRow, int endRow ) {
	this.setName( name );
	this.setStartRow(startRow);
	this.setEndRow(endRow);
  }



  /**
   * Constructor for a block that is a copy of an other block to another start
   * line.
   * 
   * @param original The original block
   * @param position The new start line for the copy of the original block
   */
  protected Block( String name, Block original, int position ) {
    this.setParent( original.getParent() );
	  this.setName( name );
	// The copy and all its sub blocks shift by the same offset. For example, rows 5-7 copied to
	// position 10 become 10-12.
	int diff = position - original.getStartRow();
    this.setStartRow( position );
    this.setEndRow( original.getEndRow() + diff );
    // The copy takes the original's parent but is not added to it here. copy() does that after the
    // constructor returns.
    Iterator i = original.getBlocks( false ).iterator();
    while ( i.hasNext() ) {
      Block originalSubBlock = (Block) i.next();
      add( new Block( originalSubBlock.getName(), originalSubBlock, originalSubBlock.getStartRow() + diff ) );
    }
  }
  
  
  /**
   * Prepares the template by parsing its structure and multiplying blocks.
   * 
   * @return The last row (useful for debugging or if a rest of an excel sheet is copied to another position afterwards).
   */
  public int merge( HSSFSheet sheet, Map context ) {
    int r;
    // Find all blocks...
    for ( r = startRow; r <= endRow; r++ ) {
      HSSFRow row = sheet.getRow( r );
      if ( row == null ) continue;
      // getLastCellNum is used inclusively here, so the loop also visits one slot past the last
      // cell. That slot comes back null and is skipped.
      for ( short c = row.getFirstCellNum(); c <= row.getLastCellNum(); c++ ) {
        HSSFCell cell = row.getCell( c );
        if ( cell == null ) continue;
        
        if ( isSimple( cell ) ) {
          
          // If we are here, we are at the (single) cell of a simple block.

          XlsUtils.setValue( cell, getData( cell, context ) );
          
        } else if ( isBlock( cell ) ) {
          
          // If we are here, we are at the prefix line of a sub block.
          
          String blockName = getBlockName( cell );
          
          // Find start and end rows
          int blockEnd = findBlockEnd( blockName, r, sheet );
          
          // Create the block.
          Block block = new Block( blockName, r, blockEnd );
          
          // add it to the block structure of this block.
          add( block );

          // get all data from current block
          Object blockContext = context.get( blockName );
          
          // A missing context entry merges the block against an empty map, so its placeholders
          // become empty strings or stay untouched.
          if ( blockContext == null ) {
            blockContext = new HashMap();
          }
          
          // Multiply
          
          if ( blockContext instanceof Collection ) {
            Collection collection = (Collection) blockContext;
            // Multiplying inserts copies below the block first, so each element then merges into
            // its own already-placed row range.
            Block[] blocks = block.multiply( collection.size(), sheet );
            int index = 0;
            Iterator i = collection.iterator();
            while ( i.hasNext() ) {              
              Map currentContext = null;
              try {
                currentContext = (Map) i.next();
              } catch ( ClassCastException ex ) {
                Logger.getLogger( "bsm.util.poi" ).warn( "Context block '" + blockName + "' is of class " + blockContext.getClass() + " but should be a java.util.Map. We continue with empty map." );
              }
              if ( currentContext == null ) {
                currentContext = new HashMap();
              }
              // merge returns one past the last row it handled. The minus one lets the outer
              // loop's r++ land on the first row after the merged block.
              r = blocks[ index++ ].merge( sheet, currentContext ) - 1;
            }
            if ( index == 0 ) {
              r = blocks[ 0 ].merge( sheet, new HashMap() ) - 1;
            }
          } else if ( blockContext instanceof Map ) {
            r = block.merge( sheet, (Map) blockContext ) - 1;
          } else {
            // For a context that is neither a Collection nor a Map, the block is merged against an
            // empty map and r moves past it.
            Logger.getLogger( "bsm.util.poi" ).warn( "Context block '" + blockName + "' is of class " + blockContext.getClass() + " but should be a java.util.Map. We continue with empty map." );            
            r = block.merge( sheet, new HashMap() ) - 1;
          }
          
        } // of else if ( isBlock( cell ) ) {
        
      } // of for columns

    } // of for rows
    
    // After a full scan r equals endRow + 1, so callers get one past the last row. endRow itself
    // may have grown through inserted rows.
    return r;

  }



  /**
   * Adds a sub block to this block. The sub block has to fit into this block.
   * 
   * @param block
   *          The block to add.
   */
  protected void add( Block block ) {
    // Nesting rule: a sub block must lie within its parent's row range, must not share any row
    // with a sibling, and must have a unique name:start-end key.
    if ( block.getStartRow() < this.getStartRow() || block.getEndRow() > this.getEndRow() ) {
      throw new ArrayIndexOutOfBoundsException( "Block defined ouside of parent block. Parent block: " + this.toString() + " This block: " + block.toString() );
    }
    {
      Iterator i = blocks.values().iterator();
      while ( i.hasNext() ) {
        Block other = (Block) i.next();
        if ( block.overlaps( other ) ) {
          throw new ArrayIndexOutOfBoundsException( "Block overlaps with other block. Other block: " + other.toString() + " This block: " + block.toString() );
        }
      }
    }
    {
      if ( blocks.get( block.getKey() ) != null ) {
        throw new RuntimeException("Duplicate block name: " + block.toString());
      }
    }
    block.setParent( this );
    blocks.put( block.getKey(), block );
  }


  /**
   * Copies the block below itself.
   * 
   * @param number
   *          The total number of blocks, including this one.
   * @return The new blocks
   */
  protected Block[] multiply( int number, HSSFSheet sheet ) {
    
    Block[] result = new Block[ Math.max( number, 1 ) ];
    
    result[ 0 ] = this;
    
    // This value and insertPosition are computed but not used. Each copy() call inserts its own
    // rows.
    int newRows = getRowCount() * ( number - 1 ); 

    int insertPosition = endRow + 1;
    
    // Copy i starts i row counts below the start. For example, rows 4-5 with number 3 give copies
    // at 6-7 and 8-9.
    for ( int i = 1; i < number; i++ ) {
      result[ i ] = copy( name, startRow + i * getRowCount(), sheet );
    }
    
    return result;
    
  }


  
  /**
   * The parent must be set. Rows are inserted at position, every block in the tree is shifted, and
   * then the template rows are copied into the gap.
   */
  protected Block copy( String name, int position, HSSFSheet sheet ) {
    
    // When inserting right after the parent's end, the end is temporarily stretched so that fix()
    // treats the position as inside the parent. It is then reduced by one to undo the stretch.
    if ( position == parent.getEndRow() + 1 ) {
      parent.setEndRow( position );
      parent.insertRows( getRowCount(), position, sheet, true );
      parent.setEndRow( parent.getEndRow() - 1 );
    } else if ( position > parent.getEndRow() ) {
      throw new ArrayIndexOutOfBoundsException( "Cannot copy block to a position > end + 1 of parent: " + parent );
    } else {      
      parent.insertRows( getRowCount(), position, sheet, true );
    }
    Block result = new Block( name, this, position );
    parent.add( result );
    
    for ( int i = 0; i < getRowCount(); i++ ) {
      XlsUtils.copyRow( sheet.getRow( startRow + i ), sheet.getRow( position + i ) );
    }
    return result;
  }



  public int getStartRow() {
    return startRow;
  }



  private void setStartRow( int startRow ) {
    this.startRow = startRow;
  }



  public int getEndRow() {
    return endRow;
  }



  private void setEndRow( int endRow ) {
    this.endRow = endRow;
  }
  
  
  
  public String toString() {
    return name + ": " + startRow + "-" + endRow;
  }
  
  
  
  public String debug() {
    return debug( "" );
  }



  public String debug( String indent ) {
    StringBuffer result = new StringBuffer();
    result.append( indent + "Block " + toString() + "\n" );
    Iterator i = blocks.values().iterator();
    while ( i.hasNext() ) {
      Block block = (Block) i.next();
      result.append( block.debug( "  " + indent ) );
    }
    return result.toString();
  }
  
  
  
  public String getName() {
    return name;
  }


  
  public String getKey() {
    return name + ":" + startRow + "-" + endRow;
  }
  
  
  
  private void setName( String name ) {
    this.name = name;
  }
  
  
  
  /**
   * Returns true if this block and the other intersect rows.
   * 
   * @param other The other block
   * @return True if this block and the other intersect rows
   */
  public boolean overlaps( Block other ) {
    // Ranges are inclusive at both ends, so blocks sharing a single boundary row count as
    // overlapping. For example, 3-5 and 5-8 overlap.
    return ( startRow >= other.getStartRow() && startRow <= other.getEndRow() ) ||
      ( endRow >= other.getStartRow() && endRow <= other.getEndRow() ) ||
      ( other.getStartRow() >= startRow && other.getStartRow() <= endRow ) ||
      ( other.getEndRow() >= startRow && other.getEndRow() <= endRow );
  }
  
  
  
  public int getRowCount() {
    return endRow - startRow + 1;
  }



  public Block getParent() {
    return parent;
  }



  private void setParent( Block parent ) {
    this.parent = parent;
  }
  
  
  
  /**
   * The path is the dotted chain of names below the top block, which has none. For example, a
   * block "Item" under "Order" gives "Order.Item.".
   */
  protected String getPath() {
    if ( parent == null ) {
      return "";
    }
    String path = parent.getPath(); 
    if ( path.length() == 0 ) {
      return name + '.';
    }
    return parent.getPath() + name + '.';
  }
  
  
  
  protected void insertRows( int number, int position, HSSFSheet sheet, boolean before ) {
    for ( int i = 0; i < number; i++ ) {
      // Each call inserts one row at the same position, so the new rows stack there.
      XlsUtils.insertRow( sheet, position );
    }
    // Offsets are applied to every block in the whole tree, including the top, because rows below
    // the insert point move for all blocks.
    Iterator i = getAllBlocks().iterator();
    while ( i.hasNext() ) {
      Block block = (Block) i.next();
      block.fix( number, position, before );
    }
  }



  /**
   * With before set, an insert at a block's first row pushes the whole block down. Otherwise only
   * inserts strictly above the block move it, and an insert at its first row grows it.
   */
  protected void fix( int number, int position, boolean before ) {
    if ( before ) {
      if ( position <= startRow ) {
        startRow += number;
        endRow   += number;
      } else if ( position > startRow && position <= endRow ) {
        endRow   += number;
      }
    } else {
      if ( position < startRow ) {
        startRow += number;
        endRow   += number;
      } else if ( position >= startRow && position <= endRow ) {
        endRow   += number;
      }
    }
  }



  protected Collection getAllBlocks() {
    ArrayList result = new ArrayList();
    result.add( getTop() );
    result.addAll( getTop().getBlocks( true ) );
    return result;
  }



  protected Block getTop() {
    if ( parent == null ) {
      return this;
    } else {
      return parent.getTop();
    }
  }



  public Collection getBlocks( boolean deep ) {
    ArrayList result = new ArrayList();
    Iterator i = blocks.values().iterator();
    while ( i.hasNext() ) {
      Block block = (Block) i.next();
      result.add( block );
      if ( deep ) {
        result.addAll( block.getBlocks( true ) );
      }
    }
    return result;
  }
  
  
  
  /**
   Returns true if the cell holds a simple value placeholder of this block.
   */
  protected boolean isSimple( HSSFCell cell ) {
    String text = getPlaceHolder( cell );
    String path = getPath();
    // A simple placeholder is this block's path followed by a name containing no further dot. For
    // example, in block "Order" the placeholder "Order.total" is simple and "Order.Item.x" is not.
    if ( text == null || !text.startsWith( path ) ) {
      return false; 
    }
    text = StringUtils.after( text, path );
    if ( text == null || text.length() == 0 ) {
      return false;
    }
    // The search starts at index 1, so a leading dot right after the path does not count as a sub
    // block separator.
    if ( text.indexOf( '.', 1 ) != -1 ) {
      return false;
    }
    return true;
  }

  
  
  /**
   Returns true if the cell holds a placeholder of a sub block.
   */
  protected boolean isBlock( HSSFCell cell ) {
    String text = getPlaceHolder( cell );
    String path = getPath();
    if ( text == null || !text.startsWith( path ) ) {
      return false; 
    }
    text = StringUtils.after( text, path );
    if ( text == null || text.length() == 0 ) {
      return false;
    }
    if ( text.indexOf( '.', 1 ) != -1 ) {
      return true;
    }
    return false;
  }


  
  /**
   Returns the name of the sub block referenced by the cell's placeholder.
   */
  protected String getBlockName( HSSFCell cell ) {
    String text = getPlaceHolder( cell );
    String path = getPath();
    text = StringUtils.after( text, path );
    // This returns the part between the path and the next dot. For example, "Order.Item.name" in
    // block "Order" gives "Item".
    return text.substring( 0, text.indexOf( '.', 1 ) );
  }
  
  
  
  /**
   * Scans the string for a placeholder and returns the value. This only works
   * if only one placeholder on a cell. A white space character marks the end of
   * a placeholder.
   */
  protected String getPlaceHolder( HSSFCell cell ) {
    if ( cell == null ) {
      return null;
    }
    if ( cell.getCellType() != HSSFCell.CELL_TYPE_STRING ) {
      return null;
    }
    String text = cell.getStringCellValue();
    if ( text == null ) {
      return null;
    }
    // Only the first prefix occurrence is used, and any static text before it is ignored. The
    // placeholder ends at the first space, tab, CR or LF.
    int start = text.indexOf( placeHolderPrefix );
    if ( start == -1 ) {
      return null;
    }
    text = text.substring( start + placeHolderPrefix.length() ).trim();
    if ( text.length() == 0 ) {
      return null;
    }
    int index = text.indexOf( ' ' );
    if ( index != -1 ) {
      text = text.substring( 0, index );
    }
    index = text.indexOf( '\t' );
    if ( index != -1 ) {
      text = text.substring( 0, index );
    }
    index = text.indexOf( '\n' );
    if ( index != -1 ) {
      text = text.substring( 0, index );
    }
    index = text.indexOf( '\r' );
    if ( index != -1 ) {
      text = text.substring( 0, index );
    }
    return text;
  }



  public String getPlaceHolderPrefix() {
    return placeHolderPrefix;
  }



  public void setPlaceHolderPrefix( String placeHolderPrefix ) {
    this.placeHolderPrefix = placeHolderPrefix;
  }
  
  
  
  /**
   * The block extends over consecutive rows that contain a placeholder of the block, and it ends
   * before the first row without one. A missing row ends it too.
   */
  protected int findBlockEnd( String blockName, int start, HSSFSheet sheet ) {
    for ( int i = start + 1; i <= endRow; i++ ) {
      if ( !isBlockOnRow( blockName, i, sheet ) ) {
        return i - 1;
      }
    }
    return endRow;
  }



  protected boolean isBlockOnRow( String blockName, int rowNumber, HSSFSheet sheet ) {
    HSSFRow row = sheet.getRow( rowNumber );
    if ( row == null ) {
      return false; 
    }
    String path = getPath() + blockName;
    for ( short c = row.getFirstCellNum(); c <= row.getLastCellNum(); c++ ) {
      String placeHolder = getPlaceHolder( row.getCell( c ) );
      if ( placeHolder != null && placeHolder.startsWith( path ) ) {
        return true;
      }
    }
    return false;
  }



  protected Object getData( HSSFCell cell, Map context ) {
    String placeHolder = getPlaceHolder( cell );
    placeHolder = StringUtils.after( placeHolder, getPath() );
    Object data = context.get( placeHolder );
    // Missing data becomes an empty string only while logging is on. With logMissingData off, null
    // is passed to the cell.
    if ( data == null && logMissingData ) {
      Logger.getLogger( "bsm.util.poi" ).info( "No data found for placeholder '" + placeHolder + "' in context " + context + ". We will continue with empty string." );
      data = "";
    }
    return data;
  }
  
  
  
  public boolean getLogMissingData() {
    return logMissingData;
  }

  
  
  public void setLogMissingData( boolean logMissingData ) {
    this.logMissingData = logMissingData;
  }

  
  
}
