/*
 * Names the eight keys HalfYearlyAccImpl passes to its named data when reading, writing or
 * clearing each value.
 */
package com.cyteto.v20.figures.impl;

public interface HalfYearlyAccFields {

  String FIELD_FIGURE_TYPE = "FigureType";

  String FIELD_FIGURE_SOURCE = "FigureSource";

  String FIELD_DOCUMENT_TYPE = "DocumentType";

  String FIELD_DOCUMENT_ID = "DocumentId";

  String FIELD_FLAT = "Flat";

  String FIELD_VALUE = "Value";

  String FIELD_TIMESTAMP = "Timestamp";

  String FIELD_DATE = "Date";

}
