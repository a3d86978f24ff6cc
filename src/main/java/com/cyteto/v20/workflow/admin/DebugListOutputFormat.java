/*
 * Names the three forms a debug listing can take: count, list or CSV.
 */
package com.cyteto.v20.workflow.admin;

public enum DebugListOutputFormat {
  COUNT, LIST, CSV;
}
