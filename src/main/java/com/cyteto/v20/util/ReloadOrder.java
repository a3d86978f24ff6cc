/*
 * Comparator that orders component adapters for start, reload and stop: reloadable adapters come
 * before others, and reloadables are sorted by ascending getOrder. Ties between reloadables, and
 * any pair of non-reloadables, are ordered by hash code. Every result is -1, 0 or 1.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.components.impl.ReloadableComponentAdapter;

import java.util.Comparator;

import org.picocontainer.ComponentAdapter;

public class ReloadOrder implements Comparator<ComponentAdapter> {

	@Override
	public int compare( ComponentAdapter o1, ComponentAdapter o2 ) {

		// The identity check gives 0 for the same adapter without unwrapping it.
		if (o1 == o2) {
			return 0;
		}
		
		ReloadableComponentAdapter r1 =
				PicoUtils.unwrapReloadable( o1 );
		ReloadableComponentAdapter r2 =
				PicoUtils.unwrapReloadable( o2 );

		if ( r1 == null )
			if ( r2 == null )
				return normalize(o1.hashCode() - o2.hashCode());
			else
				return 1;
		else
			if ( r2 == null )
				return -1;
			else {
				
				int order = r1.getOrder() - r2.getOrder();
				if (order == 0) {
					
					// Hash codes break ties; distinct adapters with equal order and hash code
					// compare as 0, and a TreeSet keeps only one of them.
					order = r1.hashCode() - r2.hashCode();
					
				}

				return normalize(order);
				
			}
		
	}
	
	private int normalize(int order) {
		
		if (order < 0) {
			return -1;
		} else
			if (order > 0) {
				return 1;
			} else {
				return 0;
			}
		
	}

}
