package com.cyteto.bsm.webgui.tile;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.v20.gui.cgi.ServletApplication;

import java.util.Iterator;

/**
 * List of views opened by the user. Direct navigation between these views.
 */
public class ViewNavigation extends InteractiveGuiEntity {

  public ViewNavigation(ServletApplication application) {
    // Performing order 1 is handed to the application when the tag is registered.
    super(application, "view-navigation", ServletApplication.LATE_PERFORMER);
  }

  /**
   * Only the visible part of the loaded history stack is returned.
   */
  public Iterator getOpenWindows() {
    return getUserApplication().getGuiHistoryManager().visibleLoadedStack().iterator();
  }

}
