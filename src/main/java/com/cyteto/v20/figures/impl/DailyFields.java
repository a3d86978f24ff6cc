package com.cyteto.v20.figures.impl;

/**
 * Stored field names of a daily figure; they mirror DailyAccFields and must match the keys used in
 * its data.
 */
public interface DailyFields {

    public final String FIELD_FIGURE_TYPE = "FigureType";
    public final String FIELD_FIGURE_SOURCE = "FigureSource";
    public final String FIELD_DOCUMENT_TYPE = "DocumentType";
    public final String FIELD_DOCUMENT_ID = "DocumentId";
    public final String FIELD_FLAT = "Flat";
    public final String FIELD_VALUE = "Value";
    public final String FIELD_TIMESTAMP = "Timestamp";
    public final String FIELD_DATE = "Date";

}
