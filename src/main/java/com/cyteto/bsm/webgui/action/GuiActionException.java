/*
 * Carries either a root cause or a localized message as a GuiRuntimeException; BaseGuiAction uses
 * the cause form for each failure it wraps.
 */
package com.cyteto.bsm.webgui.action;

import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.locale.LocalizedString;

public class GuiActionException extends GuiRuntimeException {

  
  public GuiActionException(Throwable rootCause) {
    super(rootCause);
  }

  
  public GuiActionException(LocalizedString localizedMessage) {
    super(localizedMessage);
  }

  
}
