/*
 * Base result whose finish() hook does nothing unless a subclass overrides it.
 */
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.consolidator.Result;

public abstract class AbstractResult implements Result {

  public void finish() {

  }

}
