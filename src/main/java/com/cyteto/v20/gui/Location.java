package com.cyteto.v20.gui;

import com.cyteto.v20.util.StringUtils;

import java.util.StringTokenizer;

/** A location on screen (a button, a link). Can be converted to a String and back
*/

public class Location {
	
	private int x;
	private int y;
	private String tab;
	private String table;
	private Integer hashCode;
	
	/**
	 * The hash code is cached, which is possible because no field changes after construction.
	 */
	public Location (int x, int y, String table, String tab) {
		this.x = x;
		this.y = y;
		this.table = table;
		this.tab = tab;
	}
	
	public Location (Geometry geometry, String table, String tab) {
		this.x = geometry.getX ();
		this.y = geometry.getY ();
		this.table = table;
		this.tab = tab;
	}
	
	/** Constructor from string, that was returned by toString ()
	*/
	public Location (String location) {
		StringTokenizer tokens = new StringTokenizer (location); 
		String xy = tokens.nextToken (); // assume no white space in tab name
		int plus = xy.lastIndexOf ("+");
		this.x = Integer.parseInt (xy.substring (1, plus));
		this.y = Integer.parseInt (xy.substring (plus + 1));
		table = tokens.nextToken ().substring (1);
		table = table.substring (0, table.length () - 1);
		if (tokens.hasMoreTokens ()) {
			tab = tokens.nextToken ().substring (1);
			tab = tab.substring (0, tab.length () - 1);
		}
	}
	
	/** for round tripping, i.e. toString () -> Location (String)
	*/
	public String toString () {
		// Always writes '+' even for negative values, so "+-3+4" is produced and parsed back,
		// since the split uses the last '+'.
		String result = "+"+x+"+"+y+" \""+table+"\"";
		if (tab != null) {
			result += " \""+tab+"\"";
		}
		return result;
	}
	
	public int getX () { return x; }
	public int getY () { return y; }
	public String getTable () { return table; }
	public String getTab () { return tab; }
	
	public boolean equals (Object o) {
		if (!(o instanceof Location)) {
			return false;
		}
		Location other = (Location) o;
		return
			x == other.x &&
			y == other.y &&
			StringUtils.equal (table, other.table, true, true, false) &&
			StringUtils.equal (tab, other.tab, true, true, false)
		;
	}
	
	public int hashCode () {
		if (hashCode == null) {
			hashCode = toString ().hashCode ();
		}
		return hashCode;
	}
	
}
