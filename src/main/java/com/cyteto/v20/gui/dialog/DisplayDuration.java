package com.cyteto.v20.gui.dialog;

/**
 * Defines how long a {@link Message} is displayed.
 */
public enum DisplayDuration {

  SHORT,
  LONG,
  TRANSACTION,
  MANUAL;

  public boolean needsAjax() {
    // Only the timed durations need Ajax; TRANSACTION and MANUAL do not.
    return( this == SHORT || this == LONG );
  }

}
