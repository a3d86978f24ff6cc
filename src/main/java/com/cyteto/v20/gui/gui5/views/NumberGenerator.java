/*
 * Declares updating a number from new-value and custom documents, and resetting it.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;

public interface NumberGenerator {
  
  void updateNumber( Document newValues, Document custom );
  
  void reset();

}
