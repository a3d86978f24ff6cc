/*
 * Stores values placed on rectangular areas of a cell grid, so that no two stored areas share a
 * cell. The sorted map holds each area and its value in row order of top-left corners. A second
 * map indexes every covered cell by a text key, so a point lookup finds its area directly. Changes
 * must go through put, remove or clear so both maps stay in step and the cached bounds are reset;
 * bounds are then recomputed lazily by the next getter call.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Grid <T> {

	private SortedMap <Geometry, T> cells;
	/**
	 * Cached bounds: null means stale. They are filled together by calculateSize and cleared
	 * together by invalidateSize.
	 */
	private Integer minX;
	private Integer maxX;
	private Integer minY;
	private Integer maxY;
	private Integer width;
	private Integer height;
	/**
	 * Keys look like "3x4" for the cell at x=3, y=4, each mapped to the area covering it.
	 */
	private Map <String, Geometry> overlaps;
	
	public Grid () {
		this (false);
	}
	
	/**
	 * With synced set, both maps are wrapped in synchronized views.
	 */
	public Grid (boolean synced) {
		if (synced) {
			cells = Collections.synchronizedSortedMap (new TreeMap <Geometry, T> ());
			overlaps = Collections.synchronizedMap (new HashMap <String, Geometry> ());
		} else {
			cells = new TreeMap <Geometry, T> ();
			overlaps = new HashMap <String, Geometry> ();
		}
	}
	
	
	/**
	 * Any stored area touching a cell of the new one is removed whole, including its cells outside
	 * the new area, before the new area is indexed. A zero-size area is stored but indexed on no
	 * cell, so only get(Geometry) finds it.
	 */
	public void put (Geometry geometry, T data) {
		if (geometry == null) {
			throw new NullPointerException ("Geometry may not be null");
		}
		// delete contents below
		int y0 = geometry.getY ();
		int x0 = geometry.getX ();
		for (int y1 = 0; y1 < geometry.getH (); y1 ++) {
			for (int x1 = 0; x1 < geometry.getW (); x1 ++) {
				remove (x0 + x1, y0 + y1);
			}
		}
		invalidateSize ();
		cells.put (geometry, data);
		y0 = geometry.getY ();
		x0 = geometry.getX ();
		for (int y1 = 0; y1 < geometry.getH (); y1 ++) {
			for (int x1 = 0; x1 < geometry.getW (); x1 ++) {
				overlaps.put ((x0 + x1) + "x" + (y0 + y1), geometry);
			}
		}
	}
	
	
	/**
	 * Returns the stored area covering the cell, or null.
	 */
	public Geometry getKey (int x, int y) {
		return overlaps.get (x + "x" + y);
	}
	
	
	public T get (int x, int y) {
		Geometry geometry = getKey (x, y);
		if (geometry == null) {
			return null;
		} else {
			return cells.get (geometry);
		}
	}
	
	
	public T get (Geometry geometry) {
		return cells.get (geometry);
	}
	
	/**
	 * Collects each distinct stored area that covers any cell of the given area.
	 */
	public Set <Geometry> getOverlap (Geometry geometry) {
		HashSet <Geometry> result = new HashSet <Geometry> ();
		int y0 = geometry.getY ();
		int x0 = geometry.getX ();
		for (int y1 = 0; y1 < geometry.getH (); y1 ++) {
			for (int x1 = 0; x1 < geometry.getW (); x1 ++) {
				Geometry overlap = getKey (x0 + x1, y0 + y1);
				if (overlap != null) {
					result.add (overlap);
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * Clears index entries over the argument's own area, so pass the stored key, as getKey returns
	 * it, to clear exactly its cells. cells.remove then matches by top-left position.
	 */
	public T remove (Geometry geometry) {
		invalidateSize ();
		// delete contents below
		int y0 = geometry.getY ();
		int x0 = geometry.getX ();
		for (int y1 = 0; y1 < geometry.getH (); y1 ++) {
			for (int x1 = 0; x1 < geometry.getW (); x1 ++) {
				overlaps.remove ((x0 + x1) + "x" + (y0 + y1));
			}
		}
		return cells.remove (geometry);
	}
	
	public T remove (int x, int y) {
		Geometry geometry = getKey (x, y);
		if (geometry == null) {
			return null;
		} else {
			return remove (geometry);
		}
	}
	
	/**
	 * Removes the entries from cells and clears their cell index entries in overlaps.
	 */
	public List <Geometry> removeAll (T data) {
		invalidateSize ();
		List <Geometry> removed = CollectionUtils.removeAll (cells, data);
		// Each returned geometry goes through remove so its cells also leave the overlap index.
		for (Geometry geometry : removed) {
			remove (geometry);
		}
		return removed;
	}

	
	public List <Geometry> findAll (T data) {
		return CollectionUtils.findAll (cells, data);
	}

	
	/**
	 * Live view of the map: changing it directly skips the overlap index and the cached bounds.
	 */
	public Set <Geometry> keySet () {
		return cells.keySet ();
	}
	
	public Set <Map.Entry <Geometry, T>> entrySet () {
		return cells.entrySet ();
	}
	
	
	/**
	 * Returns 0 for an empty grid, since calculateSize then leaves every bound null.
	 */
	public int getMinX () {
		if (minX == null) {
			calculateSize ();
		}
		if (minX == null) {
			return 0;
		} else {
			return minX;
		}
	}

	public int getMaxX () {
		if (maxX == null) {
			calculateSize ();
		}
		if (maxX == null) {
			return 0;
		} else {
			return maxX;
		}
	}

	public int getMinY () {
		if (minY == null) {
			calculateSize ();
		}
		if (minY == null) {
			return 0;
		} else {
			return minY;
		}
	}
	
	public int getMaxY () {
		if (maxY == null) {
			calculateSize ();
		}
		if (maxY == null) {
			return 0;
		} else {
			return maxY;
		}
	}
	
	
	/**
	 * Width runs from minX to the right edge of the areas wider than zero.
	 */
	public int getWidth () {
		if (cells.size () == 0) {
			return 0;
		}
		if (width == null) {
			calculateSize ();
		}
		return width;
	}
	
	
	public int getHeight () {
		if (cells.size () == 0) {
			return 0;
		}
		if (height == null) {
			calculateSize ();
		}
		return height;
	}
	
	
	private void invalidateSize () {
		minX = null;
		maxX = null;
		minY = null;
		maxY = null;
		width = null;
		height = null;
	}
	
	
	/**
	 * Expects all bounds to be null on entry, as invalidateSize leaves them, because each is
	 * seeded from the first area. Max values are inclusive right and bottom cells, and a
	 * zero-width area keeps x as its right edge. Example: areas 2x1+0+0 and 3x1+4+0 give minX 0,
	 * maxX 6 and width 6-0+1=7.
	 */
	private void calculateSize () {
		// minX, maxX, minY, maxY
		Integer maxXNoNull = null;
		Integer maxYNoNull = null;
		for (Geometry geometry : keySet ()) {
			int w = geometry.getW ();
			int h = geometry.getH ();
			int x1 = geometry.getX ();
			int x2 = geometry.getX () + w;
			if (w > 0) {
				x2 --;
			}
			int y1 = geometry.getY ();
			int y2 = geometry.getY () + h;
			if (h > 0) {
				y2 --;
			}
			if (minX == null) {
				minX = new Integer (x1);
			} else if (x1 < minX.intValue ()) {
				minX = new Integer (x1);
			}
			if (maxX == null) {
				maxX = new Integer (x2);
			} else if (w > 0) {
				if (x2 > maxX.intValue ()) {
					maxX = new Integer (x2);
				}
			}
			if (minY == null) {
				minY = new Integer (y1);
			} else if (y1 < minY.intValue ()) {
				minY = new Integer (y1);
			}
			if (maxY == null) {
				maxY = new Integer (y2);
			} else if (h > 0) {
				if (y2 > maxY.intValue ()) {
					maxY = new Integer (y2);
				}
			}
			// sub grids with w=h=0 do not count in calculating maxX and maxY:
			if (w > 0) {
				if (maxXNoNull == null) {
					maxXNoNull = new Integer (x2);
				} else if (x2 > maxXNoNull.intValue ()) {
					maxXNoNull = new Integer (x2);
				}
			}
			if (h > 0) {
				if (maxYNoNull == null) {
					maxYNoNull = new Integer (y2);
				} else if (y2 > maxYNoNull.intValue ()) {
					maxYNoNull = new Integer (y2);
				}
			}
		}
		
		if ((maxXNoNull == null) || (minX == null)) {
			width = new Integer (0);
		} else {
			width = new Integer (maxXNoNull.intValue () - minX.intValue () + 1);
		}
		if ((maxYNoNull == null) || (minY == null)) {
			height = new Integer (0);
		} else {
			height = new Integer (maxYNoNull.intValue () - minY.intValue () + 1);
		}
		
	}
	
	public void clear () {
		cells.clear ();
		overlaps.clear ();
		invalidateSize ();
	}
	
	public Collection <T> values () {
		return cells.values ();
	}
		
	public String toString () {
		return cells.toString ();
	}
	
}
