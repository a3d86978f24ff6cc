package com.cyteto.v20.document;

/**
 * A convenience interface to allow generic extraction of contained information.
 */

public interface ValueToObjectAdapter {
  // Basic method implemented by the adapters
  public Object getObject( Value value );
}
