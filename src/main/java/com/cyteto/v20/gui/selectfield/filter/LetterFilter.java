/*
 * Builds one child per distinct first letter of the row captions, each a NameStartsWithFilter; the
 * parent itself passes every row and combines with any filter.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Filter that classifies by first letter of the name.
 */
public class LetterFilter extends SelectFilter {
	
	public LetterFilter() {
		super( "letter",
				new LocalizedString( "System", "By name" ),
				0 );
	}

	@Override
	protected OrderedMap loadChildren( ListLoader loader ) {
		OrderedMap children = new ListOrderedMap();
		// The TreeSet sorts the letters and drops duplicates, so captions "apple", "Avocado" and
		// "berry" give children A and B in that order.
		SortedSet<Character> letters = new TreeSet<Character>();
		for( ListRow row : loader.getRows( -1 ) ) {
			String caption = row.getCaption();
			// Rows with an empty caption add no letter.
			if( ! StringUtils.isEmpty( caption ) ) {
				Character letter = Character.toUpperCase( caption.charAt( 0 ) );
				letters.add( letter );
			}
		}

		for( Character letter : letters ) {
			// Each child is named by its upper-case letter; NameStartsWithFilter lowercases it for
			// matching, so "A" also matches "apple".
			addChild( children, new NameStartsWithFilter( ""+letter ) );
		}
		return children;
	}

	/**
	 * Adds a child filter to the parent map.
	 * @param children parent map
	 * @param filter child filter
	 */
	private void addChild( OrderedMap children, SelectFilter filter ) {
		children.put( filter.getName(), filter );
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public boolean passes( ListRow listRow ) {
		return true;
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		return true;
	}

}
