/*
 * Opens the timed action behind the watch settings from a personal settings view. The user needs
 * at least read access to each of three menus, Administration, ApplicationConfig and TimedActions,
 * or a no-access message for the Administration menu is shown. Otherwise the timed action is
 * fetched or created, and it is shown only if the user holds update access to it.
 */
package com.cyteto.v20.userpref.listener;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.watch.WatchUtils;

import java.awt.event.ActionEvent;

public class FrontendListener_PersonalSettings
        extends DefaultViewActionListener {

  private static final long serialVersionUID = 1L;

  public void showTimedAction(ActionEvent action, View view) throws Exception {
    Application app = view.getApplication();
    MenuAccessManager menuAccess = app.getMenuAccessManager();
    // access level 1: read, 2: update
    if (menuAccess.getAccess("menu.Administration") < 1
            || menuAccess.getAccess("menu.ApplicationConfig") < 1
            || menuAccess.getAccess("menu.TimedActions") < 1) {
      app.showMessage(Phrase.noAccessTo(
              Loc.name("Menu").append(Loc.menu("Administration"))));
    } else {
      Document doc = WatchUtils.ensureTimedActionExists(app);
      // A null result and access below update level both lead to the same no-access message naming
      // WatchChecker.
      if (doc != null && doc.getAccess() >= 2) {
        app.show(doc);
      } else {
        app.showMessage(Phrase.noAccessTo(Loc.name("TimedAction"))
                .append("WatchChecker"));
      }
    }

  }

}
