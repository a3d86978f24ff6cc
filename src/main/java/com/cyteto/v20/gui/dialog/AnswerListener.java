package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.BSM;

/**
 * Callback interface to receive the answer to a question.
 */
public interface AnswerListener {

  /**
   * Called with the Answer that matches the button the user pressed.
   */
  void afterAnswer( BSM.Answer answer );

}
