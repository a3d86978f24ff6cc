package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.document.Value;

/**
 * Callback interface to receive an answer.
 */
public interface InputListener {

  /**
   * Receives the value read from the dialog view.
   */
  void afterInput( Value value );

}
