/*
 * Gives the nine keys under which FreeImpl stores its properties in the named data; interface
 * constants are implicitly public static final.
 */
package com.cyteto.v20.figures.impl;

public interface FreeFields {


  final String FIELD_FIGURE_TYPE = "FigureType";
  final String FIELD_FIGURE_SOURCE = "FigureSource";
  final String FIELD_DOCUMENT_TYPE = "DocumentType";
  final String FIELD_DOCUMENT_ID = "DocumentId";
  final String FIELD_FLAT = "Flat";
  final String FIELD_VALUE = "Value";
  final String FIELD_TIMESTAMP = "Timestamp";
  final String FIELD_DATE = "Date";
  final String FIELD_DATE2 = "Date2";

}
