package com.cyteto.v20.util.collections;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List for many reads and few writes: reads take no lock, every write copies the backing array.
 *
 * @param <E>
 */
public class FastReadList<E> extends CopyOnWriteArrayList<E> {

	private static final long serialVersionUID = 1L;

}
