/*
 * Menu action that loads the user's personal settings document and shows it, or shows any
 * exception raised while loading or showing.
 */
package com.cyteto.v20.userpref.gui;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.userpref.PersonalSettings;

public class ShowPersonalSettings extends GeneralAction {

  public ShowPersonalSettings() {
    super();
  }

  public void perform(Object source) {
    try {
      Document doc = PersonalSettings.load(application, true);
      application.show(doc);
    } catch (Exception e) {
      application.show(e);
    }
  }
}
