/*
 * Matches rows whose caption starts with a given text, ignoring case by lowercasing both sides;
 * the caption shows the text followed by "...".
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;

import org.apache.commons.collections.OrderedMap;

/**
 * Filter which matches caption texts (case insensitive).
 */
public class NameStartsWithFilter extends SelectFilter {
	
	private String startText;
	

	/**
	 * Constructor.
	 * @param startText text which must be the start of the caption (case insensitive)
	 */
	public NameStartsWithFilter( String startText ) {
		super( startText,
				new LocalizedString( null, startText + "..." ),
				startText.toLowerCase() );
		// Stored in lower case for matching, while the name keeps the original case.
		this.startText = startText.toLowerCase();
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
		return listRow.getCaption().toLowerCase().startsWith( startText );
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		if( other == this ) {
			return true;
		}
		
		if( other instanceof NameStartsWithFilter ) {
			// Two different NameStartsWithFilter instances never combine, whatever their texts.
			return false;
		}
		
		return true;
	}

}
