/*
 * Supplies the "Show all" entry: a filter named "clear" with sort key 0 that lets every row pass,
 * never has children and returns false from combineWith for any other filter.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;

import org.apache.commons.collections.OrderedMap;

/**
 * Filter that passes always.
 */
public class ClearFilter extends SelectFilter {

	public ClearFilter() {
		super( "clear",
				new LocalizedString( "System", "Show all" ),
					0 );
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	protected OrderedMap loadChildren( ListLoader loader ) {
		return null;
	}

	@Override
	public boolean passes( ListRow listRow ) {
		return true;
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		return false;
	}

}
