package com.cyteto.v20.chart;

/**
 * This class contains references to cells in a spread sheet.
 * For the coordinates there are relative and absolute values.
 * So the same object may contain references to
 *
 * <ul>
 *   <li> the relative position within the worksheet
 *   <li> the absolute position within the spread sheet
 *   <li> the worksheet name
 * </ul>
 *
 * One of the possible representations is chosen as the internal
 * representation. The others can be computed when needed. Currently the
 * external representation is always the internal representation.
 */
public class Address {


  /**
   * Only one coordinate pair is meaningful at a time: x,y when relative is false,
   * relativeX,relativeY when it is true. The other pair stays 0 unless toRelative leaves x,y set
   * on its result.
   */
  private String worksheet;
  private int x = 0;
  private int y = 0;
  private int relativeX = 0;
  private int relativeY = 0;
  private boolean relative = false;


  public Address() {
    worksheet = "default";
    relative = false;
  }


  /**
   * Depending on relative, the pair is stored either as offsets or as absolute coordinates, and
   * the other pair stays 0.
   */
  public Address( int x, int y, boolean relative ) {
    worksheet = "default";
    if ( relative ) {
      relativeX = x;
      relativeY = y;
    } else {
      this.x = x;
      this.y = y;
    }
    this.relative = relative;
  }


  /**
   * @param x Represents absolute x in this worksheet, 
   *          if relative is set to false
   * @param y Represents absolute y in this worksheet, 
   *          if relative is set to false
   */
  public Address( String worksheet, int x, int y, boolean relative ) {
    this.worksheet = worksheet;
    if ( relative ) {
      relativeX = x;
      relativeY = y;
    } else {
      this.x = x;
      this.y = y;
    }
    this.relative = relative;
  }


  public Address(Address source) {
    this.worksheet = source.worksheet;
    x = source.x;
    y = source.y;
    relativeX = source.relativeX;
    relativeY = source.relativeY;
    relative = source.relative;
  }


  /**
   * Constructs a new address on the source's worksheet, using (x,y) 
   * depending on the source's relative flag:
   * <ul>
   * <li> If relative=false, x,y is used as the absolute address
   * <li> If relative=true, x,y is used as the relative address
   * </ul>
   */
  public Address(Address source, int x, int y) {
    // The unused pair is reset to 0 here, so this address never carries over the source's other
    // coordinates.
    this.worksheet = source.worksheet;
    if ( source.relative ) {
      this.x = 0;
      this.y = 0;
      relativeX = x;
      relativeY = y;
    } else {
      this.x = x;
      this.y = y;
      relativeX = 0;
      relativeY = 0;
    }
    this.relative = source.relative;
  }


  /**
   * Computes the absolute x address. For a relative address the given 
   * current x is added, otherwise it is not used
   */
  public int getX(int x) {
    if ( relative ) {
      return x + relativeX;
    } else {
      return this.x;
    }
  }


  /**
   * Computes the absolute y address. For a relative address the given 
   * current y is added, otherwise it is not used
   */
  public int getY(int y) {
    if ( relative ) {
      return y + relativeY;
    } else {
      return this.y;
    }
  }


  /**
   * Only the current address's absolute x,y are read. If currentAddress is itself relative those
   * are usually 0, so the offsets come back unchanged.
   */
  public Address toAbsolute(Address currentAddress) {
    Address result = new Address( this );
    if ( ! relative ) {
      return result;
    }
    // Example: offsets (2,-1) from current (4,6) give absolute (6,5).
    result.x = this.relativeX + currentAddress.x;
    result.y = this.relativeY + currentAddress.y;
    result.relativeX = 0;
    result.relativeY = 0;
    result.relative = false;
    return result;
  }


  /**
   * The absolute x,y are kept on the result, so it carries both pairs. Example: (6,5) against
   * current (4,6) gives offsets (2,-1).
   */
  public Address toRelative(Address currentAddress) {
    Address result = new Address( this );
    if ( relative ) {
      return result;
    }
    result.relativeX = x - currentAddress.x;
    result.relativeY = y - currentAddress.y;
    result.relative = true;
    return result;
  }


  /**
   * The absolute x offset. Might be 0, if the x address is a relative one
   */
  public int getX() {
    return x;
  }
  
  
  /**
   * The absolute y offset. Might be 0, if the y address is a relative one
   */
  public int getY() {
    return y;
  }


  public String getWorksheet() {
    return worksheet;
  }


  public boolean isRelative() {
  	return relative;
  }
	

  /**
   * Returns a new address where y has been decremented by n units
   */
  public Address up( final int n ) {
  	// Only the absolute y is changed. On a relative address relativeY stays as it is, so getY(int)
  	// still returns the old position.
  	final Address address = new Address( this );
  	address.y -= n;
  	return address;
  }
  
  
  /**
   * Returns a new address where y has been incremented by n units
   */
  public Address down( final int n ) {
  	final Address address = new Address( this );
  	address.y += n;
  	return address;
  }


  /**
   * Returns a new address where x has been decremented by n units
   */
  public Address left( final int n ) {
  	// Only the absolute x is changed. relativeX stays as it is.
  	final Address address = new Address( this );
  	address.x -= n;
  	return address;
  }
  
  
  /**
   * Returns a new address where x has been incremented by n units
   */
  public Address right( final int n ) {
  	final Address address = new Address( this );
  	address.x += n;
  	return address;
  }
  
  
  /**
   * A relative address prints its absolute x,y, which may be 0, and not its offsets.
   */
  public String toString() {
    return worksheet + ":" + x + ":" + y + ( relative ? " (relative)" : "" );
  }
  
  
}
