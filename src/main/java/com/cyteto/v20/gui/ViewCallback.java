/*
 * Callback that receives a callback type together with the view concerned.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.gui.constants.ViewCallbackType;

public interface ViewCallback {
    void callBack( ViewCallbackType callbackType, View view );
}
