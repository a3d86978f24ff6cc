/*
 * Set that, when the garbage collector finalizes it, hands each remaining element to unregister,
 * which subclasses implement.
 */
package com.cyteto.v20.util;

import java.util.HashSet;
import java.util.Iterator;

public abstract class RegisteredSet<V> extends HashSet<V> {

	private static final long serialVersionUID = 1L;

	@Override
	protected void finalize() throws Throwable {

		Iterator i = iterator();
		while ( i.hasNext() ) {

			Object element = i.next();
			unregister( element );

		}

		super.finalize();

	}

	abstract public void unregister( Object element );

}
