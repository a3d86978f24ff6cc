/*
 * Holds a fixed piece of HTML and prints it unchanged, with no escaping or URL rewriting, followed
 * by a line break whenever it is shown.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import org.apache.velocity.VelocityContext;

public class HTMLPane extends PaneImpl {

  protected StringBuffer html;
  
  public HTMLPane( String html ) {
    this.html = new StringBuffer( html );
  }
  
  
  @Override
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
    guiRuntime.getOut().println( html );
  }

}
