/*
 * Keeps keys strongly and values through soft references, so entries may disappear when memory
 * runs low.
 */
package com.cyteto.v20.util.collections;

import org.apache.commons.collections.map.ReferenceMap;

public class SoftHashMap<K,V> extends ReferenceMap {

	private static final long serialVersionUID = 1L;

	
	public SoftHashMap() {
		super( ReferenceMap.HARD, ReferenceMap.SOFT );
	}
	
}
