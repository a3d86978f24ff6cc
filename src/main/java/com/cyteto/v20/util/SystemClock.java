/*
 * Source of the current time in milliseconds that implementations can supply.
 */
package com.cyteto.v20.util;

public interface SystemClock {
  
  long currentTimeMillis();

}
