package com.cyteto.v20.webtest.gui4.script;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotates <code>enum</code> values with a short description.
 * 
 *
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface Description {

  /**
   * The description of this value.
   * 
   * @return The description of this value, as short text
   */
  String value();
  
}
