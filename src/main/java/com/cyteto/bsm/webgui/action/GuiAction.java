package com.cyteto.bsm.webgui.action;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;

/**
 * This is conceptually a controller for a single GUI entity.
 * 
 * Instance is shared between all traces. Information lives in GUI entity.
 * 
 * Must not make anything user specific (browser) dependent.
 */
public interface GuiAction {
  
  
  /**
   * Runs the command on the entity; the parameter is optional extra data and may be null.
   */
  public void doPerform(GuiEntity entity, String command, String commandParameter) throws GuiActionException;
  

}
