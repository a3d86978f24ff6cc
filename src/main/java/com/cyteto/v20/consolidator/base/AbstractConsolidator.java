/*
 * Base consolidator that hands iteration and finishing to a result object which the subclass
 * creates in init(), so init() must run before iterate(), finish() or getResult(); two
 * consolidators are equal when their keys are equal.
 */
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.consolidator.Consolidator;
import com.cyteto.v20.consolidator.Result;
import com.cyteto.v20.document.Document;

public abstract class AbstractConsolidator implements Consolidator {

  /**
   * Null until init() runs; each init() replaces it with a fresh result.
   */
  private AbstractResult result;

  @Override
  public void init() {

    result = createResult();

  }

  protected abstract AbstractResult createResult();


  @Override
  public boolean iterate( Document document, boolean accessControl ) {

    return result.iterate( document, accessControl );

  }


  @Override
  public void finish() {

    result.finish();

  }


  @Override
  public Result getResult() {

    return result;

  }


  public boolean equals( Consolidator consolidator ) {

    return getKey().equals( consolidator.getKey() );

  }

}
