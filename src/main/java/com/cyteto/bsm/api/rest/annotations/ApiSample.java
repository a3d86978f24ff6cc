/*
 * Runtime-retained annotation holding one required string, with no restriction on where it is
 * placed.
 */
package com.cyteto.bsm.api.rest.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * API sample as JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiSample {
  
  public String value();

}
