package com.cyteto.v20.util;

import java.util.Comparator;
import java.util.Date;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Map from date to value that also keeps a logical start and end, which may be wider than the
 * stored keys.
 */
public interface DateList<E> extends SortedMap<Date, E> {
  
  public E put( Date date, E value );
  public E get( Date date );
  public E get( DateTime date );
  
  public Date getFirst();
  public Date getLast();
  
  /**
   Get all values between start and end.
   */
  public DateList<E> getAll( Date start, Date end );
  
  /**
   Sum values between start and end.
  */
  public double sum( Date start, Date end );
  
  /**
   * Logical bounds; these may lie outside getFirst and getLast.
   */
  public Date getStart();
  public void setStart( Date date );
  public Date getEnd();
  public void setEnd( Date date );
  
  /**
   Place all values from dateList into this instance and adjust
   the internal start and end date accordingly.
   */
  public void addAll( DateList<E> dateList );
  
  /**
   True if start and end are included in this list. True as well if
   the period between start and end is logically part of the list
   without actually being contained as keys in the map.
  */
  public boolean includes( Date start, Date end );
  
  /**
   True if the date logically lies between the start and end of the list.
   */
  public boolean includes( Date date );
  
  /**
   Combine subsequent date + same value into time ranges. List must
   be sorted for this method to work correctly.
   */
  public SortedSet<TimePeriod> createTimePeriods( Comparator<E> equals );
}
