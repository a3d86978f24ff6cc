/*
 * Names the eight fields under which WeeklyAccImpl stores its values in its NamedDataSupport;
 * these capitalised spellings differ from the lower-camel names the snapshots' has() accepts.
 */
package com.cyteto.v20.figures.impl;

public interface WeeklyAccFields {

    public static final String FIELD_FIGURE_TYPE = "FigureType";
    public static final String FIELD_FIGURE_SOURCE = "FigureSource";
    public static final String FIELD_DOCUMENT_TYPE = "DocumentType";
    public static final String FIELD_DOCUMENT_ID = "DocumentId";
    public static final String FIELD_FLAT = "Flat";
    public static final String FIELD_VALUE = "Value";
    public static final String FIELD_TIMESTAMP = "Timestamp";
    public static final String FIELD_DATE = "Date";

}
