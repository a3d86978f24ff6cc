/*
 * Handles the commands of the view navigation bar, dispatched by name through
 * BaseGuiAction.doPerform. It moves back or forward in the user's view history, closes the current
 * view, shows the intro, and jumps to an open window chosen by number.
 */
package com.cyteto.bsm.webgui.action;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.impl.WindowTag;

public class Action_ViewNavigation extends BaseGuiAction {
  
  public void doBack(InteractiveGuiEntity viewNavi) throws GuiActionException {
    viewNavi.getUserApplication().getGuiHistoryManager().backwards();
  }


  public void doForward(InteractiveGuiEntity viewNavi) throws GuiActionException {
    viewNavi.getUserApplication().getGuiHistoryManager().forward();
  }


  public void doCloseWindow(InteractiveGuiEntity viewNavi) throws GuiActionException {
    Application application = viewNavi.getApplication();
    application.close(application.getCurrentView());
  }


  public void doIntro(InteractiveGuiEntity viewNavi) throws GuiActionException {
    viewNavi.getUserApplication().showIntro();
  }

  
  public void doGotoWindow(InteractiveGuiEntity viewNavi) throws GuiActionException {
    InteractiveGuiEntity.EntityParameters input = viewNavi.getUserInput();
    // windowSelect must hold a decimal integer; a null or non-numeric value makes Integer.parseInt
    // throw NumberFormatException, which doPerform wraps in a GuiActionException.
    String window = input.asString("windowSelect");
    OpenViews history = viewNavi.getUserApplication().getGuiHistoryManager();
    WindowTag selected = 
        history.get( 
            Integer.parseInt(window), 
            true);
    // The window is fetched and shown through the same history object, so the jump works only on
    // windows that history knows about.
    history.show(selected);
  }


}
