/*
 * Runtime-retained annotation for methods only, so reflection can read its required string value
 * at runtime.
 */
package com.cyteto.bsm.api.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Api method annotation for function mapping.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiMethod {
  
  public String value();

}
