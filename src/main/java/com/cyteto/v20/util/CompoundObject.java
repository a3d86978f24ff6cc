/*
 * Exposes a sequence of parts by its count and by index from zero.
 */
package com.cyteto.v20.util;

public interface CompoundObject {
  public int size();
  public Object get( int i );
}
