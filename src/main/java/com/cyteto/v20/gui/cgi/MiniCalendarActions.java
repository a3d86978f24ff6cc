/*
 * Callback contract with one method, which receives a selected DateTime.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.util.DateTime;

public interface MiniCalendarActions {
  
  void selectDate( DateTime date );
  
  
}
