package com.cyteto.v20.gui.history;

/**
 * The ActionType should be used for persisting and unpersisting.
 */
public enum ActionType {
  
  /**
   * The enum name is written into persisted entries, so renaming a constant orphans stored
   * history.
   */
  OPENDOC,
  MENUACTION,
  NOT_AVAILABLE
  
}
