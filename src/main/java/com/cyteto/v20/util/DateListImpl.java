/*
 * Stores values in a TreeMap sorted by date and tracks two ranges. first and last are the smallest
 * and largest keys inserted; start and end are a logical period that callers may set and that each
 * put widens to cover its key. getAll and sum scan the keys against a closed range. addAll merges
 * another list through put and then takes in its period, and createTimePeriods joins runs of
 * neighbouring keys that have equal values.
 */
package com.cyteto.v20.util;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DateListImpl<E> extends TreeMap<Date, E> implements DateList<E> {

  private static final long serialVersionUID = 1L;

  // Bounds of the stored keys
  private Date first, last;
  // Bounds of the logical period
  private Date start, end;
  
  public DateListImpl() {
    super();
  }

  public DateListImpl( Date start, Date end ) {
    super();
    setStart( start );
    setEnd( end );
  }

  /**
   * Every insertion passes here, including those from getAll and addAll. Entries removed through
   * inherited TreeMap methods do not shrink the tracked bounds.
   */
  public E put( Date date, E value ) {
    // Remember first date in the map:
    first = DateUtils.getMin( first, date );
    last = DateUtils.getMax( last, date );
    start = DateUtils.getMin( start, date );
    end = DateUtils.getMax( end, date );

    return super.put( date, value );
  }

  public E get( Date date ) {
    return super.get( date );
  }
  
  public E get( DateTime date ) {
    return super.get( date.getTime() );
  }
  
  public Date getFirst() {
    return first;
  }

  public Date getLast() {
    return last;
  }

  /**
   * Copies the entries whose keys lie within [start, end], with both bounds inclusive; a null
   * bound leaves that side open. Example: keys Jan 1, 5 and 9 with start Jan 5 and no end keep Jan
   * 5 and Jan 9.
   */
  public DateList<E> getAll( Date start, Date end ) {
    DateList<E> result = new DateListImpl<>( start, end );
    Iterator i = keySet().iterator();
    while( i.hasNext() ) {
      Date date = (Date) i.next();
      if( ( start == null || ( start != null && !date.before( start ) ) )
        && ( end == null || ( end != null && !date.after( end ) ) ) ) {
        result.put( date, get( date ) );
      }
    }

    return result;
  }

  /**
   * Uses the same inclusive filter as getAll. Each value in range must be a non-null Number, or
   * the cast or unboxing throws.
   */
  public double sum( Date start, Date end ) {
    double result = 0.0;
    Iterator i = keySet().iterator();
    while( i.hasNext() ) {
      Date date = (Date) i.next();
      if( ( start == null || ( start != null && !date.before( start ) ) )
        && ( end == null || ( end != null && !date.after( end ) ) ) ) {
        result += ( (Number) get( date ) ).doubleValue();
      }

    }

    return result;
  }

  public Date getStart() { 
    return start; 
  }
  
  public void setStart( Date date ) { 
    start = date; 
  }

  public Date getEnd() { 
    return end; 
  }
  
  public void setEnd( Date date ) { 
    end = date; 
  }

  public void addAll( DateList<E> list ) {
    Iterator i = list.keySet().iterator();
    while( i.hasNext() ) {
      Date date = (Date) i.next();
      put( date, list.get( date ) );
    }
    // Now since we made sure, all elements in the list are part of our map,
    // we need to adjust the start and end of our map:
    start = DateUtils.getMin( start, list.getStart() );
    end = DateUtils.getMax( end, list.getEnd() );
  }
  
  public boolean includes( Date start, Date end ) {
    return includes( start ) && includes( end );
  }
  
  public boolean includes( Date date ) {
    if( start != null && end != null ) {
      return ! date.before( start ) && ! date.after( end );
    }
    return false;
  }
  
  public SortedSet<TimePeriod> createTimePeriods( Comparator<E> equals ) {

    SortedSet<TimePeriod> result = new TreeSet<TimePeriod>();

    TimePeriod currentPeriod = null;
    E lastValue = null;
    Iterator<Date> i = keySet().iterator();
    while( i.hasNext() ) {
      Date date = i.next();
      E value = get( date );

      if( currentPeriod == null ) {
        currentPeriod = new TimePeriod( date, date );
        result.add( currentPeriod );
      }
      else {
        if( DateUtils.sameDayOrNext( 
          currentPeriod.getEnd().getTime(), date ) &&
          equals.compare( lastValue, value ) == 0 ) {
          currentPeriod.setEnd( new DateTime( date ) );
        }
        else {
          currentPeriod = new TimePeriod( date, date );
          result.add( currentPeriod );
        }
      }

      // Each key is compared with the value of the key just before it, not with the first value of
      // the period.
      lastValue = value;
    }

    return result;
  }
}
