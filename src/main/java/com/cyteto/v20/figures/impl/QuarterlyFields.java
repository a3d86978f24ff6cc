/*
 * Names the eight keys under which a quarterly figure's values are stored; they are the same
 * strings QuarterlyImpl passes to its data store.
 */
package com.cyteto.v20.figures.impl;

public interface QuarterlyFields {

   public static final String FIELD_FIGURE_TYPE = "FigureType";      
   public static final String FIELD_FIGURE_SOURCE = "FigureSource";      
   public static final String FIELD_DOCUMENT_TYPE = "DocumentType";      
   public static final String FIELD_DOCUMENT_ID = "DocumentId";      
   public static final String FIELD_FLAT = "Flat";      
   public static final String FIELD_VALUE = "Value";      
   public static final String FIELD_TIMESTAMP = "Timestamp";      
   public static final String FIELD_DATE = "Date";      

}
