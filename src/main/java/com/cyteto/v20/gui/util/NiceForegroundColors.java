/*
 * Provides twenty mid-toned colors: brightness 0.5 gives HSB brightness and saturation of 4/9.
 * reload does nothing.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.application.components.ServerComponent;

public class NiceForegroundColors extends NiceColorFactory implements ServerComponent {


  public NiceForegroundColors() {
    super( 0.5, 20 );
  }


  @Override
  public void reload() {
  }
  
  
}
