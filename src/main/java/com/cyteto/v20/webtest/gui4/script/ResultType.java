/*
 * Possible outcomes of a step; only Ok makes Result.isOk return true.
 */
package com.cyteto.v20.webtest.gui4.script;

@SuppressWarnings( "javadoc" )
public enum ResultType {
  @Description( "Test step performed correctly" ) Ok,
  @Description( "Test step threw an exception" ) Exception,
  @Description( "Test step failed meeting expectations" ) Failed
}
