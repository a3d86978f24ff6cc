/*
 * Field names under which WeeklyImpl stores its eight values in its NamedDataSupport; they match
 * WeeklyAccFields name for name, so both record kinds use the same keys.
 */
package com.cyteto.v20.figures.impl;

public interface WeeklyFields {

    public static final String FIELD_FIGURE_TYPE = "FigureType";
    public static final String FIELD_FIGURE_SOURCE = "FigureSource";
    public static final String FIELD_DOCUMENT_TYPE = "DocumentType";
    public static final String FIELD_DOCUMENT_ID = "DocumentId";
    public static final String FIELD_FLAT = "Flat";
    public static final String FIELD_VALUE = "Value";
    public static final String FIELD_TIMESTAMP = "Timestamp";
    public static final String FIELD_DATE = "Date";

}
