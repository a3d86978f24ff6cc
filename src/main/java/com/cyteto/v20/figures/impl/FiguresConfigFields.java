/*
 * Field-name strings for figures configuration records, matching the data keys FiguresConfigImpl
 * uses.
 */
package com.cyteto.v20.figures.impl;

public interface FiguresConfigFields {

  String FIELD_NAME = "Name";
  String FIELD_MAX_AGE_IN_VIEWS = "MaxAgeInViews";
  String FIELD_MAX_AGE_IN_REPORTS = "MaxAgeInReports";
  String FIELD_RECALCULATE_IF_OLDER = "RecalculateIfOlder";

}
