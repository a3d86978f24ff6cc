/*
 * Splits rows into numeric ranges on one field. The Factory parses the limits from typeParams and
 * puts each row into the half-open interval that holds its value, captioned "from X" or "to X".
 * passes loads the row's linked document and tests low <= value < high. The sort key is the lower
 * bound, so FieldValueFilter lists intervals in ascending order and rows in the same interval
 * yield one child.
 */
package com.cyteto.v20.gui.selectfield.filter;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.collections.OrderedMap;

/**
 * Selects a intervals.
 */
public class IntervalFilter extends SelectFilter {
	
	private Application application;
	private String fieldName;
	private double low;
	private double high;

	/**
	 * Constructor.
	 * @param application application
	 * @param caption
	 * @param fieldName name of the field; may be empty for the root object
	 * @param low lower limit (inclusive)
	 * @param high upper limit (exclusive)
	 */
	public IntervalFilter( Application application,
			String caption,
			String fieldName,
			double low,
			double high ) {
		// The caption doubles as the filter name.
		super( caption,
				new LocalizedString( null, caption ),
					low );
		this.application = application;
		this.fieldName = fieldName;
		this.low = low;
		this.high = high;
	}
	
	@Override
	public boolean passes( ListRow listRow ) {
		Value value = listRow.getValue();
		try {
			Document document = application.load( value.documentLinkValue() );
			try {
				Value linkedValue = document.getLinkedValue( document, fieldName, false );
				double number = linkedValue.doubleValue();
				// The low bound is inclusive and the high bound exclusive, so a value equal to a
				// limit belongs to the interval that starts there.
				return number >= low && number < high;
			} catch( AccessException e ) {
				return false;
			}
		} catch( DataNotFoundException e ) {
			return false;
		}
	}

	@Override
	public boolean combineWith( SelectFilter other ) {
		if( other == this ) {
			return true;
		}
		
		if( other instanceof IntervalFilter ) {
			return ! ( (IntervalFilter) other ).fieldName.equals( fieldName );
		}
		
		return true;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	protected OrderedMap loadChildren( ListLoader loader ) {
		return null;
	}
	
	public static FilterFactory createFactory( Application application, String typeParams ) {
		return new Factory( application, typeParams );
	}
	
	private static class Factory implements FilterFactory {
		
		private Application application;
		/**
		 * Limits are sorted descending and mapped to their token text as written, so captions show
		 * the original spelling; equal values keep the last token.
		 */
		private SortedMap<Double,String> limitsReverse = new TreeMap<Double,String>( Collections.reverseOrder() );
		private Double lowest;
		private Double highest;

		public Factory( Application application, String typeParams ) {
			this.application = application;
			// Limits are separated by spaces or tabs.
			StringTokenizer tokens = new StringTokenizer( typeParams, " \t" );
			while( tokens.hasMoreTokens() ) {
				String token = tokens.nextToken();
				double limit = Value.toDouble( token );
				limitsReverse.put( limit, token );
				if( lowest == null || limit < lowest ) {
					lowest = limit;
				}
				if( highest == null || limit > highest ) {
					highest = limit;
				}
			}
		}
		
		@Override
		public Collection<SelectFilter> createFilter( ListRow row, String fieldName ) {
			Document document = row.loadAsDocument( application );
			double value = document.doubleValue( fieldName );
			double low = -Double.MAX_VALUE;
			double high = Double.MAX_VALUE;
			String category = null;
			// Walks the limits from highest down, and each limit above the value becomes the upper
			// bound until one is reached. With "10 20 50", 25 gives [20, 50) "from 20", 60 gives
			// [50, MAX_VALUE) and 5 finds no limit.
			for( Iterator<Double> i = limitsReverse.keySet().iterator(); i.hasNext(); ) {
				double limit = i.next();
				if( value >= limit ) {
					low = limit;
					category = new LocalizedString( "System", "from $0", limitsReverse.get( low ) )
						.toString( application );
					break;
				} else {
					high = limit;
				}
			}
			
			// A value below every limit gets the range up to the lowest limit, e.g. 5 with limits
			// 10 20 50 gives [-MAX_VALUE, 10) captioned "to 10".
			if( category == null ) {
				low = -Double.MAX_VALUE;
				category = new LocalizedString( "System", "to $0", limitsReverse.get( lowest ) )
					.toString( application );
			}
			
			Collection<SelectFilter> filters = new ArrayList<SelectFilter>();
			filters.add(
					new IntervalFilter(
							application,
							category,
							fieldName,
							low,
							high ) );
			return filters;
		}
	}


}
