package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.text.Collator;

/**
 *
 Comparable containing a list of key parts, e.g. for sorting
 by multiple criteria.
 */
public abstract class CompoundComparable
implements Comparable<CompoundComparable>, CompoundObject, Serializable {

  // static ------------------------------------------------------------------
  private static final long serialVersionUID = 1L;
  /**
   * Sentinel bounds: compareTo places MINIMUM before and MAXIMUM after any other key, compared by
   * identity only.
   */
  public static final SimpleCompoundComparable MINIMUM = new SimpleCompoundComparable();
  public static final SimpleCompoundComparable MAXIMUM = new SimpleCompoundComparable();

  // Comparable interface
  // -----------------------------------------------------------------
  public int compareTo( CompoundComparable other ) {

    // Identity check first, so MINIMUM compared with itself gives 0 and not -1.
    if( this == other ) return 0;
    // Both sides are checked for the sentinels before any part is compared.
    if( this == MINIMUM ) return -1;
    if( this == MAXIMUM ) return 1;
    if( other == MINIMUM ) return 1;
    if( other == MAXIMUM ) return -1;

    int count = size();
    int otherCount = other.size();

    for( int i=0; i<count; i++ ) {

      // This key has more parts than other, so the longer key sorts after the shorter one in the
      // direction of the extra part.
      if( i > otherCount - 1 ) {
        return asc( 1, getAscending(i) );
      }

      Comparable comparable = getComparable( i );
      Comparable otherComparable = other.getComparable( i );

      int compare = 0;
      // A null part sorts before any non-null part; two nulls are equal at this position.
      if( comparable == null ) {
        if( otherComparable == null ) compare = 0;
          else compare = -1;
      }
      else if( otherComparable == null ) {
        compare = 1;
      }
      else if( collator != null ) {
        // When we have a Value object, apply Collator only on Value of
        // type 0; other objects are always compared with the Collator.
        boolean useCollator = ! (
          comparable instanceof Value ?
            ((Value) comparable).getType() != Value.STRING : false );
        // The collator is used only when both strings are non-null; otherwise the natural
        // compareTo decides.
        String comparableString = comparable.toString();
        String otherComparableString = otherComparable.toString();
        if( useCollator &&
          comparableString != null && otherComparableString != null ) {
          compare = collator.compare( comparableString, otherComparableString );
        }
        else {
          compare = comparable.compareTo( otherComparable );
        }
      }
      else {
        compare = comparable.compareTo( otherComparable );
      }

      // The first differing part decides, flipped when that part is descending.
      if( compare != 0 ) return asc( compare, getAscending(i) );
    }

    // Other key is longer with an equal prefix: this key sorts first, using the direction of
    // other's first extra part.
    if( otherCount > count ) return asc( -1, other.getAscending(count) );

    return 0;
  }

  private int asc( int result, boolean ascending ) {
    // Example: result 1 with ascending false gives -1.
    return ascending ? result : -1 * result;
  }

  public abstract boolean getAscending( int i );

  // Object overrides --------------------------------------------------------
  public boolean equals( Object o ) {
    // Equality follows compareTo, so the collator and the sentinels affect it.
    if( !( o instanceof CompoundComparable ) ) return false;
    return compareTo( (CompoundComparable) o ) == 0;
  }

  /**
   Hashcode build from the keys
   */
  public int hashCode() {

    // Joins the part hash codes with ':' so that, for example, parts 1,23 and 12,3 give different
    // strings; null parts add an empty segment.
    StringBuffer result = new StringBuffer();

    for( int i=0; i<size(); i++ ) {
      if( i > 0 ) result.append( ':' );
      Object key = get( i );
      if( key != null ) result.append( ""+key.hashCode() );
    }

    return result.toString().hashCode();
  }

  // abstract ----------------------------------------------------------------

  /** Get the argument to be compared at position(0-based)
   * @param i index (0-based)
   * @return argument to be compared
   */
  public abstract Comparable getComparable( int i );

  // Collator ----------------------------------------------------------------
  private transient Collator collator = null;

  /** Get Collator for localized comparison of string parts
   * @return the collator
   */
  public Collator getCollator() { return collator; }

  /** Set Collator for localized comparison of string parts
   * @param collator Collator to use
   */
  public void setCollator( Collator collator ) { this.collator = collator; }
}
