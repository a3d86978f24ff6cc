/*
 * Declares the same eight field-name constants, with identical string values, as
 * HalfYearlyAccFields, from FigureType through Date.
 */
package com.cyteto.v20.figures.impl;

public interface HalfYearlyFields {

  String FIELD_FIGURE_TYPE = "FigureType";

  String FIELD_FIGURE_SOURCE = "FigureSource";

  String FIELD_DOCUMENT_TYPE = "DocumentType";

  String FIELD_DOCUMENT_ID = "DocumentId";

  String FIELD_FLAT = "Flat";

  String FIELD_VALUE = "Value";

  String FIELD_TIMESTAMP = "Timestamp";

  String FIELD_DATE = "Date";

}
