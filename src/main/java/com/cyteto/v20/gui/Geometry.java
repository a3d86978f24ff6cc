/*
 * Holds a rectangle of width and height at an x,y position in whole cells, and converts it to and
 * from text of the form WxH+X+Y, where each offset may carry + or -. No method changes an instance
 * after construction; every move, resize or merge returns a new Geometry. compareTo orders by row,
 * then column, and looks only at the position. So in a sorted map, two geometries with the same
 * top-left corner count as one key.
 */
package com.cyteto.v20.gui;

public class Geometry implements Comparable <Geometry> {

	public enum Move { NONE, NEXT, NEWLINE };
	
	private int x;
	private int y;
	private int w;
	private int h;
	
	/**
	 * Default is a 1x1 cell at 0,0.
	 */
	public Geometry () {
		this (1, 1, 0, 0);
	}
	
	/**
	 * Arguments are size first, then position. A negative size throws
	 * ArrayIndexOutOfBoundsException, but negative positions are allowed.
	 */
	public Geometry (int w, int h, int x, int y) {
		this.w = w;
		this.h = h;
		this.x = x;
		this.y = y;
		if  (w < 0 || h < 0) {
			throw new ArrayIndexOutOfBoundsException ("Negative values for w or h are not allowed. Your values w="+w+" h="+h);
		}		
	}
	
	/**
	 * The position is taken relative to origin, and origin's own width and height are ignored.
	 */
	public Geometry (Geometry origin, int w, int h, int x, int y) {
		this (w, h, origin.x + x, origin.y + y);
	}
	
	public Geometry (Geometry geometry) {
		this (geometry.w, geometry.h, geometry.x, geometry.y);
	}
	
	public Geometry (Geometry origin, Geometry geometry) {
		this (origin, geometry.w, geometry.h, geometry.x, geometry.y);
	}
	
	public Geometry (String input) {
		this ((Geometry) null, input);
	}
	
	/**
	 * Offsets are added to origin's position when one is given. Example 50x10+30-40: the plus is
	 * at index 5 and the minus at 8, so the third branch takes them as the two signs, giving w=50,
	 * h=10, x+=30, y-=40. Any substring or number error is rethrown as NumberFormatException.
	 */
	public Geometry (Geometry origin, String input) {
		if (origin != null) {
			x = origin.x;
			y = origin.y;
		} else {
			x = 0;
			y = 0;
		}
		int times = input.indexOf ('x'); // w = [0..n]
		int plus1 = input.indexOf ('+'); // x = [0..n] or -x = [0..n]
		int plus2 = input.lastIndexOf ('+');
		int minus1 = input.indexOf ('-'); // y = [0..n] or -y = [0..n]
		int minus2 = input.lastIndexOf ('-');
		// input is of the form:
		// wxh+x+y
		// wxh+x-y
		// wxh-x-y
		// wxh-x+y
		//
		// sign1 and sign2 now contain (index of) plus or minus before and after x: +x+y or +x-y or -x-y or -x+y
		int sign1 = -1;
		int sign2 = -1;
		boolean sign1Plus = true;
		boolean sign2Plus = true;
		if (plus1 != -1 && plus2 != -1 && plus1 != plus2) {
			sign1 = plus1;
			sign2 = plus2;
			sign1Plus = true;
			sign2Plus = true;
		} else if (minus1 != -1 && minus2 != -1 && minus1 != minus2) {
			sign1 = minus1;
			sign2 = minus2;
			sign1Plus = false;
			sign2Plus = false;
		} else if (plus1 != -1 && minus1 != -1 && plus1 < minus1) {
			// x>0, y<0, e.g. 50x10+30-40
			sign1 = plus1;
			sign2 = minus2;
			sign1Plus = true;
			sign2Plus = false;
		} else if (minus1 != -1 && plus1 != -1 && minus1 < plus1) {
			// x<0, y>0, e.g. 50x10-30+40
			sign1 = minus1;
			sign2 = plus2;
			sign1Plus = false;
			sign2Plus = true;
		} else {
			throw new NumberFormatException (input + " is not a correct geometry format: WxH+X+Y (also WxH-X-Y ...)");
		}
		try {
			w = Integer.parseInt (input.substring (0, times));
			h = Integer.parseInt (input.substring (times+1, sign1));
			
			if (sign1Plus) {
				x += Integer.parseInt (input.substring (sign1+1, sign2));
			} else {
				x -= Integer.parseInt (input.substring (sign1+1, sign2));
			}

			if (sign2Plus) {
				y += Integer.parseInt (input.substring (sign2+1));
			} else { // always leading -
				y -= Integer.parseInt (input.substring (sign2+1));
			}
		} catch (Exception ex) {
			throw new NumberFormatException (input + " is not a correct geometry format: WxH+X+Y (also WxH-X-Y ...)");
		}
		if  (w < 0 || h < 0) {
			throw new ArrayIndexOutOfBoundsException ("Negative values for w or h are not allowed. Your values w="+w+" h="+h);
		}
	}
	
	public int getW () { return w; }
	public int getH () { return h; }
	public int getX () { return x; }
	public int getY () { return y; }
	
	public Geometry move (int x, int y) {
		return new Geometry (w, h, this.x + x, this.y + y);
	}
	
	/**
	 * Applies the moves left to right, each to the result of the one before.
	 */
	public Geometry move (Move... moves) {
		Geometry g = this;
		for (Move move : moves) {
			g = g.move (move);
		}
		return g;
	}
	
	/**
	 * NEXT steps one unit right, unlike next(), which steps by the width. NEWLINE goes to x=0 one
	 * height lower. Anything else yields a copy.
	 */
	public Geometry move (Move move) {
		if (move == Move.NEXT) {
			return move (1, 0);
		} else if (move == Move.NEWLINE) {
			return newLine ();
		} else {
			return move (0, 0);
		}
	}
	
	public Geometry moveTo (int x, int y) {
		return new Geometry (w, h, x, y);
	}
	
	public Geometry cr () {
		return new Geometry (w, h, 0, y);
	}
	
	/**
	 * Steps down by this geometry's own height and keeps x.
	 */
	public Geometry lf () {
		return new Geometry (w, h, x, y + h);
	}
	
	public Geometry newLine () {
		return cr ().lf ();
	}
	
	public Geometry scale (int x, int y) {
		return new Geometry (
			w * x,
			h * y,
			this.x,
			this.y
		);
	}
	
	public Geometry resize (int w, int h) {
		return new Geometry (
			w,
			h,
			x,
			y
		);
	}
	
	/**
	 * Scales size and position, then shifts: 2x1+3+4 mapped with (10, 20, 5, 0) gives 20x20+35+80.
	 */
	public Geometry map (int xFactor, int yFactor, int xShift, int yShift) {
		return new Geometry (
			w * xFactor,
			h * yFactor,
			xShift + x * xFactor,
			yShift + y * yFactor
		);
	}
	
	/**
	 * Writes the same format the String constructor reads, e.g. w=3, h=2, x=-1, y=4 gives 3x2-1+4.
	 */
	public String toString () {
		StringBuffer result = new StringBuffer ();
		result.append (w + "x" + h);
		result.append (x < 0 ? '-' : '+');
		result.append ("" + Math.abs (x));
		result.append (y < 0 ? '-' : '+');
		result.append ("" + Math.abs (y));
		return result.toString ();
	}
	
	public boolean equals (Object obj) {
		if (!(obj instanceof Geometry)) {
			return false;
		}
		Geometry geometry = (Geometry) obj;
		return
			x == geometry.getX () &&
			y == geometry.getY () &&
			w == geometry.getW () &&
			h == geometry.getH ()
		;
	}
	
	/**
	 * The text holds all four fields, so geometries that are equal hash the same.
	 */
	public int hashCode () {
		return toString ().hashCode ();
	}
	
	public Geometry next () {
		return move (w, 0);
	}
	
	public Geometry prev () {
		return move (- w, 0);
	}
	
	/**
	 * Returns the bounding box of both: 2x2+0+0 with 1x1+3+3 gives 4x4+0+0.
	 */
	public Geometry add (Geometry geometry) {
		int xMin = x < geometry.x ? x : geometry.x;
		int yMin = y < geometry.y ? y : geometry.y;
		int xMax = x + w > geometry.x + geometry.w ? x + w : geometry.x + geometry.w;
		int yMax = y + h > geometry.y + geometry.h ? y + h : geometry.y + geometry.h;
		return new Geometry (
			xMax - xMin,
			yMax - yMin,
			xMin,
			yMin
		);
	}
	
	/**
	 * Rows first, then columns; width and height take no part.
	 */
	public int compareTo (Geometry geometry) {
		if (y != geometry.getY ()) {
			return y - geometry.getY ();
		}
		return x - geometry.getX ();
	}
	
	/**
	 * The cell range is inclusive, x to x+w-1, so a zero-width or zero-height geometry contains no
	 * point.
	 */
	public boolean overlaps (int x, int y) {
		return
			x >= this.x &&
			x <= (this.x + w - 1) &&
			y >= this.y &&
			y <= (this.y + h - 1);
	}
	
	/**
	 * True when any corner cell of either rectangle lies inside the other one.
	 */
	public boolean overlaps (Geometry geometry) {
		// einer mit dem eckpunkt im anderen liegt
		return 
			geometry.overlaps (x, y) || // oben links (dieser geometry)
			geometry.overlaps (x + w - 1, y) || // oben rechts
			geometry.overlaps (x, y + h - 1) || // unten links
			geometry.overlaps (x + w - 1, y + h - 1) || // unten rechts
			overlaps (geometry.getX (), geometry.getY ()) ||
			overlaps (geometry.getX () + geometry.getW () - 1, geometry.getY ()) ||
			overlaps (geometry.getX (), geometry.getY () + geometry.getH () - 1) ||
			overlaps (geometry.getX () + geometry.getW () - 1, geometry.getY () + geometry.getH () - 1);
	}
	
	public static String errorMessage (String geometry) {
		return "Error parsing geometry: '" + geometry + "'. Syntax is: WxH+X+Y ";
	}
	
	public Geometry home () {
		return moveTo (0, 0);
	}
	
}
