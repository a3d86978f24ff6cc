/*
 * A view that starts runRav as soon as it is constructed.
 */
package com.cyteto.v20.controlling;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.rav.RavBasedView;

public class ControllerNavigatorView extends RavBasedView {

  public ControllerNavigatorView( Application application ) {
    super( application );
    runRav();
  }

}
