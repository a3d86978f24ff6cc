/*
 * Provides twenty light, pastel colors: brightness 0.9 gives full HSB brightness with low
 * saturation. reload does nothing.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.application.components.ServerComponent;

public class NiceBackgroundColors extends NiceColorFactory implements ServerComponent {


  public NiceBackgroundColors() {
    super( 0.9, 20 );
  }


  @Override
  public void reload() {
  }
  
  
}
