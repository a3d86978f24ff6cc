package com.cyteto.v20.bean.util;

import com.cyteto.v20.J;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a set of field names to drop. Any name not in the set is kept.
 */
public class Filter {

  /** The names of the fields that are removed from the output. */
  public Set<String> removed;

  /** The default constructor. */
  public Filter() {

    this.removed = new HashSet<String>();

  }

  /** The constructor with removed fields. */
  public Filter( String... removedFields ) {

    this();

    // J.iterable wraps the varargs array for iteration.
    for ( String field : J.iterable( removedFields ) ) {
      addRemovedField( field );
    }

  }

  /** This method adds the name of a field that shall be removed from
   * the output. */
  public void addRemovedField( String name ) {

    this.removed.add( name );

  }

  /** This method returns true, if the property should remain in the result. */
  public boolean contains( String propertyName ) {

    return !this.removed.contains( propertyName );

  }

}
