/*
 * Declares two yes/no tests per date: included and filler.
 */
package com.cyteto.v20.util;

import java.util.Date;

public interface DateIncluded {
  
  public boolean isIncluded( Date time );
  
  public boolean isFiller( Date time );
}
