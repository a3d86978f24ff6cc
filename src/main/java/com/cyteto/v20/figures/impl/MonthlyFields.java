/*
 * Holds the key strings that MonthlyImpl passes to its named data store, one for each of the eight
 * fields of a monthly figure.
 */
package com.cyteto.v20.figures.impl;

public interface MonthlyFields
{
  public static final String FIELD_FIGURE_TYPE = "FigureType";
  public static final String FIELD_FIGURE_SOURCE = "FigureSource";
  public static final String FIELD_DOCUMENT_TYPE = "DocumentType";
  public static final String FIELD_DOCUMENT_ID = "DocumentId";
  public static final String FIELD_FLAT = "Flat";
  public static final String FIELD_VALUE = "Value";
  public static final String FIELD_TIMESTAMP = "Timestamp";
  public static final String FIELD_DATE = "Date";

}
