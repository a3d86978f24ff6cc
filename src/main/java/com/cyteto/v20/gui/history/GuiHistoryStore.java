/*
 * Declares an empty interface with no methods or constants.
 */
package com.cyteto.v20.gui.history;

public interface GuiHistoryStore {
  
}
