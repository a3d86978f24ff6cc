package com.cyteto.v20.util.transform;

import java.util.Collection;

/**
 * A transformer maps objects of type S to objects of type T one at a time or in bulk.
 */
public interface Transformer<S, T> {
  /**
   * Transform a "source" object to a "target" object.
   * 
   * @param source
   * @return
   */
  public T transform( S source );

  /**
   * Transform a collection of "source" objects to "target" objects.
   * 
   * @param source
   * @param target
   * @return Target collection, as a convenience.
   */
  public Collection<T> transformAll( Collection<S> source, Collection<T> target );
}
