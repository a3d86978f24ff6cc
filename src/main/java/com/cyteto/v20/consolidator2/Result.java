/*
 * Marker type with no members for whatever a request accumulates during a loop.
 */
package com.cyteto.v20.consolidator2;

public interface Result {
  
}
