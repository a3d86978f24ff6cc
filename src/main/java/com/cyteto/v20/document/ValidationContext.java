package com.cyteto.v20.document;

/**
 * Context for validating document values.
 */
public
interface ValidationContext {

  /**
   * Specifies if the null value acceptable for a specified field.
   * 
   * @param field Name of the field.
   * @return true, if null values are accepted for that field.
   */
  public
  boolean getNullAllowed( String field );

}
