package com.cyteto.bsm.api.rest.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for API documentation using a simple string or HTML.
 * 
 * @see ApiMethod
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiNote {

  /**
   * Documentation text, plain or HTML, read at runtime.
   */
  public String value();

}
