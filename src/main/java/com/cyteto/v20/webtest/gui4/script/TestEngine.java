package com.cyteto.v20.webtest.gui4.script;

/**
 * A TestEngine performs the steps as they are written in a script.
 * 
 *
 */
public interface TestEngine {

  /**
   * Never expected to throw for a handled step; failures come back as a Result.
   */
  Result performStep( Step step );
  
}
