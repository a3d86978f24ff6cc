/*
 * Login form that asks for a login and password for each client still unauthenticated in a
 * MultiClientAuthentication and passes successful logins back to it. update rebuilds the whole
 * form from the current list. actionPerformed tries each login, then either runs the callback once
 * every client is authenticated or rebuilds the form for the clients that remain. The callback
 * must be set before a submit in which all clients succeed.
 */
package com.cyteto.v20.multiclient.report;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;
import java.util.Date;

public class MultiClientLoginView extends View implements ExtendedActionListener {

 private MultiClientAuthentication multiClientAuthentication;

 private Callback callback;

 public MultiClientLoginView(Application application, MultiClientAuthentication multiClientAuthentication) {
  super(application);
  this.multiClientAuthentication = multiClientAuthentication;
  update();
 }

 /**
  * Clears both the backing document and the components first, so a rebuild after a failed attempt
  * shows only the clients still unauthenticated, each with empty fields named Login_<id> and
  * Password_<id> that actionPerformed reads back.
  */
 private void update() {
  getDocument().clear();

  clear();
  Geometry g = new Geometry();
  addLabel(g, Phrase.pleaseEnter(Loc.name("Login")));
  g = g.newLine();
  addLabel(g, Loc.name("Client"));
  g = g.next();
  addLabel(g, Loc.name("Login"));
  g = g.next();
  addLabel(g, Loc.name("Password"));
  g = g.newLine();

  for (String clientId : multiClientAuthentication.getUnauthenticatedClients()) {
   addLabel(g, clientId);
   g = g.next();
   getDocument().addValue("Login_" + clientId, "");
   addField(g, "Login_" + clientId);
   g = g.next();
   getDocument().addValue("Password_" + clientId, "");
   getDocument().setProperty("Password_" + clientId, "Secret", true);
   FieldComponent fc = addField(g, "Password_" + clientId);
   fc.setSecret(true);
   g = g.newLine();
  }

  addButton(g, "Login", null, null, "actionEvent:Login");

  setActionListener(this);

  redisplay();
 }

 @Override
 public void actionPerformed(ActionEvent actionEvent) throws Exception {
  if (actionEvent.getActionCommand().equals("Login")) {
   boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();
   PasswordManager passwordManager = PasswordManager.getInstance();
   StringList messages = new StringList("<br>");
   // getUnauthenticatedClients returns a new list, so add can change the map inside this loop
   // without disturbing the iteration; the has check skips clients registered after the form was
   // built, since they have no fields until the next update.
   for (String clientId : multiClientAuthentication.getUnauthenticatedClients()) {
    if (this.getDocument().has("Login_" + clientId)) {
     String login = this.getDocument().stringValue("Login_" + clientId);
     String password = this.getDocument().stringValue("Password_" + clientId);
     String address = application.getRemoteAddress();
     Date time = application.now().getTime();

     // A null user means the login failed; each failure is collected and shown in a single bubble,
     // joined with <br>, after all clients have been tried.
     User user = passwordManager.login(login, password, clientId, loginCaseSensitive, address, time).getUser();
     if (user != null) {
      Application clientApplication = new UserApplication(user);
      ClientAuthentication clientAuthentication = new ClientAuthentication(clientId, login, password, loginCaseSensitive);
      multiClientAuthentication.add(clientAuthentication, clientApplication);
     } else {
      messages.add(Loc.name("Client").toString(application) + " " + clientId + " : " + application.getCaption("Password", "Authentication failed"));
     }
    }
   }

   if (!messages.isEmpty()) {
    application.bubble(messages.toString());
   }
   if (multiClientAuthentication.allAuthenticated()) {
    callback.callback();
   } else {
    update();
   }
  }
 }

 public void setCallback(Callback callback) {
  this.callback = callback;
 }
}
