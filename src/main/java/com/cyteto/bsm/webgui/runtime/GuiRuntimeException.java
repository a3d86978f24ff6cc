/*
 * Wraps either a localized message or a root cause, and passes null for the other to the base
 * exception.
 */
package com.cyteto.bsm.webgui.runtime;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class GuiRuntimeException extends BaseException {
  
    public GuiRuntimeException(LocalizedString localizedMessage) {
      super(null, localizedMessage);
    }

    public GuiRuntimeException(Throwable rootCause) {
      super(rootCause, null);
    }

}
