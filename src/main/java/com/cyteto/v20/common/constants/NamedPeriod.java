/*
 * Enumerates named relative time periods, such as this year, last quarter or the last ninety days,
 * as a hand-written type-safe enumeration with no default. Every constant is numbered in
 * declaration order. VALS, the table behind forName, getAll, all and the published server
 * collection, holds only 33 of the 35 constants, and not in that order. readResolve therefore
 * searches by ordinal and handles the two constants outside the table explicitly. forName also
 * accepts names spelled with "Quartal" in place of "Quarter".
 */
package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class NamedPeriod implements Comparable, Serializable, ProgrammingConstants {

	
	// NAMING
	public static final String COLLECTION_NAME = "NamedPeriod";
	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}
	
	
	
	// INSTANCES
	private static int nextOrdinal = 0;
	/**
	 * Declaration order fixes the numbers: THIS_YEAR is 0, YESTERDAY 30, LAST_NINETY_DAYS 31,
	 * NEXT_NINETY_DAYS 32, LAST_SIXTY_DAYS 33 and LAST_24_HOURS 34.
	 */
	private final int ordinal = nextOrdinal ++;
	private final String name;
	
	private NamedPeriod( String name ) {
		this.name = name;
	}
	
	@Override
	public String getName() { 
		return name; 
	}
		
	@Override
	public String toString() {
		return getName();
	}
	
	
	
	// VALUES
	
		
	@Override
	public int compareTo( Object object ) {
		return ordinal - ( (NamedPeriod) object ).ordinal;
	}

		
	public static final NamedPeriod THIS_YEAR = new NamedPeriod( "ThisYear" );
		
	public static final NamedPeriod THIS_YEAR_UNTIL_LAST_MONTH_END = new NamedPeriod( "ThisYearUntilLastMonthEnd" );
		
	public static final NamedPeriod THIS_HALFYEAR = new NamedPeriod( "ThisHalfyear" );
		
	public static final NamedPeriod THIS_QUARTER = new NamedPeriod( "ThisQuarter" );
		
	public static final NamedPeriod THIS_MONTH = new NamedPeriod( "ThisMonth" );
		
	/**
	 * Stored names can differ from field names: THIS_CALENDAR_MONTH and THIS_CALENDAR_WEEK go by
	 * "ActualCalendarMonth" and "ActualCalendarWeek", and forName only knows the stored names.
	 */
	public static final NamedPeriod THIS_CALENDAR_MONTH = new NamedPeriod( "ActualCalendarMonth" );
		
	public static final NamedPeriod THIS_WEEK = new NamedPeriod( "ThisWeek" );
		
	public static final NamedPeriod THIS_CALENDAR_WEEK = new NamedPeriod( "ActualCalendarWeek" );
		
	public static final NamedPeriod LAST_YEAR = new NamedPeriod( "LastYear" );
		
	public static final NamedPeriod LAST_HALFYEAR = new NamedPeriod( "LastHalfyear" );
		
	public static final NamedPeriod LAST_QUARTER = new NamedPeriod( "LastQuarter" );
		
	public static final NamedPeriod LAST_MONTH = new NamedPeriod( "LastMonth" );
		
	public static final NamedPeriod LAST_WEEK = new NamedPeriod( "LastWeek" );
		
	public static final NamedPeriod NEXT_YEAR = new NamedPeriod( "NextYear" );
		
	public static final NamedPeriod NEXT_HALFYEAR = new NamedPeriod( "NextHalfyear" );
		
	public static final NamedPeriod NEXT_QUARTER = new NamedPeriod( "NextQuarter" );
		
	public static final NamedPeriod NEXT_MONTH = new NamedPeriod( "NextMonth" );
		
	public static final NamedPeriod NEXT_THREE_MONTHS = new NamedPeriod( "NextThreeMonths" );
		
	public static final NamedPeriod NEXT_SIX_MONTHS = new NamedPeriod( "NextSixMonths" );
		
	public static final NamedPeriod NEXT_WEEK = new NamedPeriod( "NextWeek" );
		
	public static final NamedPeriod LAST_CALENDAR_YEAR = new NamedPeriod( "LastCalendarYear" );
		
	public static final NamedPeriod LAST_CALENDAR_MONTH = new NamedPeriod( "LastCalendarMonth" );
		
	public static final NamedPeriod LAST_CALENDAR_WEEK = new NamedPeriod( "LastCalendarWeek" );
		
	public static final NamedPeriod NEXT_CALENDAR_YEAR = new NamedPeriod( "NextCalendarYear" );
		
	public static final NamedPeriod NEXT_CALENDAR_MONTH = new NamedPeriod( "NextCalendarMonth" );
		
	public static final NamedPeriod NEXT_CALENDAR_WEEK = new NamedPeriod( "NextCalendarWeek" );
		
	public static final NamedPeriod UNTIL_NOW = new NamedPeriod( "UntilNow" );
		
	public static final NamedPeriod FROM_NOW = new NamedPeriod( "FromNow" );
		
	public static final NamedPeriod UNTIL_YESTERDAY = new NamedPeriod( "UntilYesterday" );
		
	public static final NamedPeriod TODAY = new NamedPeriod( "Today" );
		
	public static final NamedPeriod YESTERDAY = new NamedPeriod( "Yesterday" );
		
	public static final NamedPeriod LAST_NINETY_DAYS = new NamedPeriod( "LastNinetyDays" );
		
	public static final NamedPeriod NEXT_NINETY_DAYS = new NamedPeriod( "NextNinetyDays" );
		
	public static final NamedPeriod LAST_SIXTY_DAYS = new NamedPeriod( "LastSixtyDays" );
		
	public static final NamedPeriod LAST_24_HOURS = new NamedPeriod( "Last24Hours" );
	
	
	public static final NamedPeriod DEFAULT = null;
	/**
	 * LAST_SIXTY_DAYS and LAST_24_HOURS sit at indexes 26 and 27, before UNTIL_NOW, and the two
	 * ninety-day constants are absent, so getAll, all, forName and the server collection never
	 * yield them.
	 */
	private static final NamedPeriod[] VALS = new NamedPeriod[] {
		THIS_YEAR,
		THIS_YEAR_UNTIL_LAST_MONTH_END,
		THIS_HALFYEAR,
		THIS_QUARTER,
		THIS_MONTH,
		THIS_CALENDAR_MONTH,
		THIS_WEEK,
		THIS_CALENDAR_WEEK,
		LAST_YEAR,
		LAST_HALFYEAR,
		LAST_QUARTER,
		LAST_MONTH,
		LAST_WEEK,
		NEXT_YEAR,
		NEXT_HALFYEAR,
		NEXT_QUARTER,
		NEXT_MONTH,
		NEXT_THREE_MONTHS,
		NEXT_SIX_MONTHS,
		NEXT_WEEK,
		LAST_CALENDAR_YEAR,
		LAST_CALENDAR_MONTH,
		LAST_CALENDAR_WEEK,
		NEXT_CALENDAR_YEAR,
		NEXT_CALENDAR_MONTH,
		NEXT_CALENDAR_WEEK,
		LAST_SIXTY_DAYS,
		LAST_24_HOURS,
		UNTIL_NOW,
		FROM_NOW,
		UNTIL_YESTERDAY,
		TODAY,
		YESTERDAY,
	};
	private Object readResolve() throws ObjectStreamException {
		// VALS is not in declaration order, so match on the ordinal instead of indexing
		for ( int i=0; i<VALS.length; i++ ) {
			// A deserialized LAST_SIXTY_DAYS carries ordinal 33 and is found at index 26; indexing
			// VALS[33] directly would run past the 33-entry table.
			if ( VALS[i].ordinal == ordinal ) {
				return VALS[i];
			}
		}
		// The two ninety-day constants have ordinals 31 and 32 but no table entry, so they are
		// matched here one by one.
		if ( ordinal == LAST_NINETY_DAYS.ordinal ) {
			return LAST_NINETY_DAYS;
		}
		if ( ordinal == NEXT_NINETY_DAYS.ordinal ) {
			return NEXT_NINETY_DAYS;
		}
		// An ordinal matching no constant, such as one taken by an instance from the public
		// constructor, keeps the deserialized object itself.
		return this;
	}

	public static NamedPeriod forName( String name ) throws ClassNotFoundException {
		for ( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		// Runs only after the exact search fails: "LastQuartal" becomes "LastQuarter" and returns
		// LAST_QUARTER; the replacement leaves no "Quartal", so the recursion stops after one
		// level. A null name throws NullPointerException here.
		if ( name.contains( "Quartal" ) ) {
			return forName( name.replace( "Quartal", "Quarter" ) );
		}

		throw new ClassNotFoundException( "Invalid NamedPeriod name: '" + name + "'" );
	}
	
	public NamedPeriod create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	
	// PROGRAMMING CONSTANTS
	
	
	public NamedPeriod( ServerCollectionManager serverCollectionManager ) {
		name = null;
		// Registers the names of the 33 table entries, in VALS order, as values of the NamedPeriod
		// collection; the ninety-day periods are not among them.
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (NamedPeriod) i.next() ).getName() ) );
		}	
	}
	
	
	@Override
	public void reload() {
		
	}
	
	@Override
	public List getAll() {
		// Fixed-size view backed by VALS, 33 entries, not a copy.
		return Arrays.asList( VALS );
	}
	
	public static NamedPeriod[] all() {
		return VALS;
	}
	
	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}
	
		
	@Override
	public void start() {
		// nothing to do
	}
	
	
	@Override
	public void stop() {
		// nothing to do
	}
	
		
	public int getOrder() {
		return Integer.MIN_VALUE;
	}
	
}
