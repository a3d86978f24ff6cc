/*
 * Plain enum with the three choices Below, Above and None.
 */
package com.cyteto.v20.report.base;

public enum ShowSum {
  Below,
  Above,
  None
}
