/*
 * Backend hooks for personal settings documents. Before an insert, the document is linked to the
 * current user through a Rights/User link keyed by the user id. Before either an insert or an
 * update, a document with a Watch1 field makes sure the timed action exists.
 */
package com.cyteto.v20.userpref.listener;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.watch.WatchUtils;

import java.awt.event.ActionEvent;

public class BackendListener_PersonalSettings extends
        DefaultTemplateActionListener {

  public void beforeInsert(ActionEvent action, Document document) {
    Application app = document.getApplication();

    /* define who we are */
    document.setValue("User", new DocumentLink("Rights", "User", new Value(
        (long) app.getUserId())));

    if (document.has("Watch1")) {
      WatchUtils.ensureTimedActionExists(app);
    }

  }

  public void beforeUpdate(ActionEvent action, Document document) {
    Application app = document.getApplication();
    if (document.has("Watch1")) {
      WatchUtils.ensureTimedActionExists(app);
    }
  }

}
