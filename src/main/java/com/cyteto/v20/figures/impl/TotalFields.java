/*
 * Names the seven keys under which a total figure's values are stored, matching the strings
 * TotalImpl uses; unlike QuarterlyFields it has no Date key.
 */
package com.cyteto.v20.figures.impl;

public interface TotalFields {

   public static final String FIELD_FIGURE_TYPE = "FigureType";      
   public static final String FIELD_FIGURE_SOURCE = "FigureSource";      
   public static final String FIELD_DOCUMENT_TYPE = "DocumentType";      
   public static final String FIELD_DOCUMENT_ID = "DocumentId";      
   public static final String FIELD_FLAT = "Flat";      
   public static final String FIELD_VALUE = "Value";      
   public static final String FIELD_TIMESTAMP = "Timestamp";      

}
