/*
 * Bulk conversion calls the subclass's transform on each source element in iteration order,
 * appends each result to the given target and returns that target.
 */
package com.cyteto.v20.util.transform;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractTransformer<S, T> implements Transformer<S, T> {

  @Override
  public Collection<T> transformAll( Collection<S> source, Collection<T> target ) {

    Iterator<S> i = source.iterator();
    while ( i.hasNext() ) {
      target.add( transform( i.next() ) );
    }

    return target;
  }
}
