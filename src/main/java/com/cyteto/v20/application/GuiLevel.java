package com.cyteto.v20.application;

/**
 * GUI levels are characterized by which UI elements and components
 * are shown in a standard template to which they usually belong.
 * <ol>
 * <li>Only document content and components are shown.</li>
 * <li>Navigation bar and toolbar are used in addition.</li>
 * <li>Computation tool is used in addition.</li>
 * </ol>
 * 
 */
public enum GuiLevel
  {
  THREE( 3 ),
  FOUR( 4 ),
  FIVE( 5 );
  
  private int number;
  
  /**
   * The number is what forNumber matches, valid values being 3 to 5.
   */
  GuiLevel( int number )
    {
    this.number = number;
    }
  
  public int getNumber()
    {
    return number;
    }

  /**
   * Levels are cumulative: FIVE also counts as four.
   */
  public boolean isFour()
    {
    return number >= 4;
    }

  public boolean isFive()
    {
    return number >= 5;
    }
  
  /**
   * Any number other than 3, 4 or 5 throws ArrayIndexOutOfBoundsException.
   */
  public static GuiLevel forNumber( int number )
    {
    for( GuiLevel guiLevel : values() )
      {
      if( number == guiLevel.number )
        {
        return guiLevel;
        }
      }
    throw new ArrayIndexOutOfBoundsException(
        "Invalid gui level " + number
        );
    }
  }
