/*
 * Declares six plain enum constants, with no fields or methods.
 */
package com.cyteto.v20.flow.constants;

public enum SyncAction {

  NONE,
  UPDATE,
  CREATE,
  DELETE,
  ERROR,
  MARK_SOURCE

}
