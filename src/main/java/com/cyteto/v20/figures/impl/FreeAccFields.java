/*
 * Field-name strings for a figure record: type, source, document type and id, flat, value,
 * timestamp and two dates. The first eight match the data keys DailyImpl uses.
 */
package com.cyteto.v20.figures.impl;

public interface FreeAccFields {

  String FIELD_FIGURE_TYPE = "FigureType";
  String FIELD_FIGURE_SOURCE = "FigureSource";
  String FIELD_DOCUMENT_TYPE = "DocumentType";
  String FIELD_DOCUMENT_ID = "DocumentId";
  String FIELD_FLAT = "Flat";
  String FIELD_VALUE = "Value";
  String FIELD_TIMESTAMP = "Timestamp";
  String FIELD_DATE = "Date";
  String FIELD_DATE2 = "Date2";

}
