/*
 * Stores a sparse bit set as a hash map whose keys are the indexes of set bits. A cleared bit has
 * no entry, so memory grows with the number of set bits rather than with the highest index.
 * Inserting or removing a bit rebuilds the map with the later indexes shifted.
 */
package com.cyteto.v20.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap. No bit size limitation.
 * 
 */
public class BitMap {

	private static final Object FLAG = new Object() {
		public String toString() {
			return "T";
		}
	};


	private Map<Integer, Object> map = new HashMap<>();


	public BitMap() {
	}


	public boolean get( int index ) {
		return map.get( index ) != null;
	}


	public void set( int index, boolean value ) {
		if( value ) {
			map.put( index, FLAG );
		} else {
			map.remove( index );
		}
	}


	/**
	 * Bits at or above index move up by one; bits {1,3} after insertBit(2, true) become {1,2,4}.
	 */
	public void insertBit( int index, boolean value ) {

		if( !map.isEmpty() ) {

			HashMap<Integer, Object> newMap = new HashMap<>();
			for( Integer current : map.keySet() ) {
				if( current < index ) {
					newMap.put( current, FLAG );
				} else {
					newMap.put( current + 1, FLAG );
				}
			}
			if( value ) {
				newMap.put( index, FLAG );
			}
			map = newMap;
		} else if( value ) {
			map.put( index, FLAG );
		}
	}


	/**
	 * Drops the bit at index and shifts higher bits down by one; bits {1,2,4} after removeBit(2)
	 * become {1,3}.
	 */
	public void removeBit( int index ) {

		if( !map.isEmpty() ) {

			HashMap<Integer, Object> newMap = new HashMap<>();
			for( Integer current : map.keySet() ) {
				if( current < index ) {
					newMap.put( current, FLAG );
				} else if( current > index ) {
					newMap.put( current - 1, FLAG );
				}
			}
			map = newMap;
		}
	}


	public int cardinality() {
		return map.size();
	}


	/**
	 * Builds the complement within bits 0 to totalBits-1; set bits at or beyond totalBits are not
	 * carried over.
	 */
	public BitMap revert( int totalBits ) {

		BitMap reverse = new BitMap();

		for( int i = 0; i < totalBits; i++ ) {
			if( !get( i ) ) {
				reverse.set( i, true );
			}
		}

		return reverse;
	}


	public String toString() {
		return map.toString();
	}

}
