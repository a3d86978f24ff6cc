/*
 * Matches rows whose whole caption fits a regular expression; the pattern is compiled on first use
 * and cached.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;

import java.util.regex.Pattern;

import org.apache.commons.collections.OrderedMap;

/**
 * Filter which matches caption texts for a regular expression.
 */
public class RegexFilter extends SelectFilter {
	
	private String regex;
	private Pattern pattern;

	/**
	 * Constructor.
	 * @param name
	 * @param caption
	 * @param regex regex
	 * @param sortKey sort key
	 */
	public RegexFilter( String name,
			LocalizedString caption,
			String regex,
			Comparable sortKey ) {
		super( name, caption, sortKey );
		this.regex = regex;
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
		// matches() needs the entire caption to fit, e.g. "A" does not match "Apple" while "A.*"
		// does.
		return getPattern().matcher( listRow.getCaption() ).matches();
	}

	private Pattern getPattern() {
		if( pattern == null ) {
			// Compiled on the first passes call, so an invalid regex raises PatternSyntaxException
			// there rather than in the constructor.
			pattern = Pattern.compile( regex );
		}
		return pattern;
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		if( other == this ) {
			return true;
		}
		if( other instanceof RegexFilter ) {
			// Two different RegexFilter instances never combine.
			return false;
		} else {
			return true;
		}
	}

}
