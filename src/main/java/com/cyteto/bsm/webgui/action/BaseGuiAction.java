/*
 * Dispatches a command string by reflection to a public method in the subclass. The method name is
 * "do" plus the command with its first letter in upper case, and it must take one
 * InteractiveGuiEntity. Any failure is wrapped in a GuiActionException.
 */
package com.cyteto.bsm.webgui.action;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;

import java.lang.reflect.Method;

public abstract class BaseGuiAction implements GuiAction {

  
  protected static final String METHOD_PREFIX = "do";
  
  /**
   * Holds the parameter of the latest doPerform call and is read by handlers such as doTool.
   */
  protected String commandParameter = null;
  
  
  @Override
  public void doPerform(
      GuiEntity entity, 
      String command,
      String commandParameter) 
      throws GuiActionException {
    this.commandParameter = commandParameter;
    try {
      // For example, command "back" resolves to doBack(InteractiveGuiEntity); an empty command
      // fails in substring, and a missing method throws NoSuchMethodException, and both are
      // wrapped below.
      Method m = getClass().getMethod(
          METHOD_PREFIX + 
            command.substring(0, 1).toUpperCase() + // First char upper case
            command.substring(1),
          InteractiveGuiEntity.class);
      // If the entity is not an InteractiveGuiEntity, invoke throws IllegalArgumentException;
      // exceptions thrown by the handler arrive wrapped in InvocationTargetException.
      m.invoke(this, entity);
    }
    catch (Exception e) {
      throw new GuiActionException(e);
    }
  }
  
  
  protected void handleException(Exception e) throws GuiActionException {
    throw new GuiActionException(e);
  }
  
  

}
