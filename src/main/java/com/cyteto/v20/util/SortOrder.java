/*
 * Fixed set of three sort orders (UNSORTED, ASCENDING, DESCENDING), each given an ordinal from a
 * static counter as it is built, in declaration order. Comparison uses these ordinals, readResolve
 * maps a deserialized copy back to its shared instance through VALS, and forName and from turn
 * text or a Sort value into an order.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.gui.layouts.Sort;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SortOrder implements Comparable, Serializable {

  private final String name;

  private static int nextOrdinal = 0;

  /**
   * The counter is declared above the constants, so it is already 0 when UNSORTED is built; the
   * orders then get 0, 1 and 2.
   */
  private final int ordinal =
      SortOrder.nextOrdinal++;


  private SortOrder(String name) {
    this.name = name; 
  }


  public String getName() {
    return name;
  }


  public String toString() {
    return getName();
  }


  @Override
  public int compareTo(Object o) {
    return ordinal - ((SortOrder)o).ordinal;
  }


  public static final SortOrder UNSORTED = new SortOrder("UNSORTED");

  public static final SortOrder ASCENDING = new SortOrder("ASCENDING");

  public static final SortOrder DESCENDING = new SortOrder("DESCENDING");


  private Object readResolve()
      throws ObjectStreamException {
    // VALS lists the orders in the same sequence as their ordinals, so indexing by ordinal returns
    // the shared instance.
    return VALS[ordinal];
  }


  private static final SortOrder[] VALS = {
    UNSORTED,
    ASCENDING,
    DESCENDING
  };


  public static SortOrder forName(String n)
      throws ClassNotFoundException {

    // Input is trimmed and upper-cased first, so " asc " matches ASC; a blank string gives
    // UNSORTED, and null throws on trim.
    n = n.trim().toUpperCase();
    if (n.equals("ASC")) {
      return ASCENDING;
    } else if (n.equals("DESC")) {
      return DESCENDING;
    } else if (n.length() == 0) {
      return UNSORTED;
    }

    for (int i = 0; i < VALS.length; i++) {
      if (VALS[i].name.equals(n)) {
        return VALS[i];
      }
    }
    throw new ClassNotFoundException(
        "Invalid sort order name: '" + n + "'");
  }


  /**
   * Anything other than Sort.ASC or Sort.DESC, null included, gives UNSORTED.
   */
  public static SortOrder from(Sort sorting) {
    if (sorting == Sort.ASC) {
      return ASCENDING;
    } else if (sorting == Sort.DESC) {
      return DESCENDING;
    } else {
      return UNSORTED;
    }
  }

}
