package com.cyteto.v20.util.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Indexed keyed list backed by array lists.
 *
 * @param <K>
 * @param <V>
 */
public class ArrayIndexedKeyedList<K, V> extends AbstractIndexedKeyedList<K, V> {

	/**
	 * Backs both key and value lists with ArrayList.
	 */
	@Override
	protected List<K> createKeyList() {
		return new ArrayList<K>();
	}

	
	@Override
	protected List<V> createValueList() {
		return new ArrayList<V>();
	}
	
}
