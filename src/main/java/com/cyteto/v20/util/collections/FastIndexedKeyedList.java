package com.cyteto.v20.util.collections;

import java.util.List;

/**
 * Indexed keyed list backed by fast read lists.
 *
 * @param <K>
 * @param <V>
 */
public class FastIndexedKeyedList<K, V> extends AbstractIndexedKeyedList<K, V> {

	@Override
	protected List<K> createKeyList() {
		// Backs both key and value lists with FastReadList.
		return new FastReadList<K>();
	}

	
	@Override
	protected List<V> createValueList() {
		return new FastReadList<V>();
	}
	
}
