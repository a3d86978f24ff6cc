/*
 * Names the eight keys under which YearlyAccImpl stores and reads its values; they are
 * capitalised, unlike the lower-camel names that the snapshot has() methods accept.
 */
package com.cyteto.v20.figures.impl;

public interface YearlyAccFields {


    public static final String FIELD_FIGURE_TYPE = "FigureType";
    public static final String FIELD_FIGURE_SOURCE = "FigureSource";
    public static final String FIELD_DOCUMENT_TYPE = "DocumentType";
    public static final String FIELD_DOCUMENT_ID = "DocumentId";
    public static final String FIELD_FLAT = "Flat";
    public static final String FIELD_VALUE = "Value";
    public static final String FIELD_TIMESTAMP = "Timestamp";
    public static final String FIELD_DATE = "Date";


}
