/*
 * Shows a password-change form and handles its buttons. The constructor lays the form out from a
 * RapidView file. It fills the message label with any expiry warning plus the minimum-character
 * rules from the user's PasswordManagerConfig, then shows itself. actionPerformed sends OK to the
 * PasswordManager and turns a rejected password into a log through PasswordUtils.createLog. The
 * login status flags for an expired password and for one running out soon are read and cleared
 * here; while the password is no longer valid, the view refuses Cancel and any close request other
 * than logout.
 */
package com.cyteto.v20.access.password.gui;

import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PasswordView
   extends View
   implements ExtendedActionListener,
              ApplicationComponent,
              InstantiatingComponent {

   /**
    * Does the actual change and supplies the per-user rules shown in the message and used for the
    * error texts.
    */
   private PasswordManager passwordManager;

   public PasswordView(Application application,
                       PasswordManager passwordManager) {

      super(application, new Gui5Ref(PasswordView.class));

      this.passwordManager = passwordManager;

      // Button commands reach actionPerformed because the view registers itself as its own
      // listener.
      setActionListener(this);

      setIcon("password");

      try{
         RapidView rapidView = new RapidView( application, this, "PasswordView.rav" );
         rapidView.install( this );

         // Starts empty, so without a warning the message begins with a blank line before the
         // rules.
         String message = "";
         if ( application.getLoginStatus().getPasswordNoLongerValid() ) {
            message = application.getCaption("Password", "Password is no longer valid, please change");
         } else if ( application.getLoginStatus().getPasswordWillRunOutSoon() ) {
            message = application.getCaption("Password", "Password will run out soon, please change");
         }


         PasswordManagerConfig config = passwordManager.getConfig(application.getUser());

         message +=
            "\n" + application.getCaption("Document", "PWMinLength")+ ": " + config.getPWMinLength() +
            "\n" + application.getCaption("Document", "PWMinDigits")+ ": " + config.getPWMinDigits() +
            "\n" + application.getCaption("Document", "PWMinSpace")+ ": " + config.getPWMinSpace() +
            "\n" + application.getCaption("Document", "PWMinSpecialChar")+ ": " + config.getPWMinSpecialChar() +
            "\n" + application.getCaption("Document", "PWMinLowerCase")+ ": " + config.getPWMinLowerCase() +
            "\n" + application.getCaption("Document", "PWMinUpperCase")+ ": " + config.getPWMinUpperCase();

         ((LabelComponent)get("Message")).setCaption( message );

            redisplay();

      } catch( IOException ex ){

         // If the layout file cannot be read, the error is only logged and the view is still shown
         // below, without the message.
         application.log( ex );

      }

      application.show(this);
   }

   public void actionPerformed(ActionEvent e)
      throws Exception{

      Document document = getDocument();

      // Commands other than OK and CANCEL are ignored.
      if(e.getActionCommand().equals("OK")) {
         String newPassword = document.getValue("NewPassword").stringValue();
         String retypeNewPassword = document.getValue("RetypeNewPassword").stringValue();

         // A null field counts as empty, so two blank fields compare equal and still reach
         // changePassword.
         if(newPassword == null) {
            newPassword = "";
         }

         if(retypeNewPassword == null) {
            retypeNewPassword = "";
         }

         if(newPassword.equals(retypeNewPassword)) {
            // changePassword fills this with the rules the new password broke; it is read only
            // when changePassword returns false.
            List<PasswordQuality> passwordProblems = new ArrayList<PasswordQuality>();

            if(!passwordManager.changePassword(
               application.getUser(),
               document.getValue("OldPassword").stringValue(),
               newPassword,
               passwordProblems,
               application.getLocalTime().now().getTime())) {
               MemoryLog log = PasswordUtils.createLog(passwordProblems, passwordManager.getConfig(application.getUser()), application);
               showLog(log);
            } else {
               // Clearing both flags is what lets Cancel and requestClose close the view again.
               application.getLoginStatus().setPasswordNoLongerValid(false);
               application.getLoginStatus().setPasswordWillRunOutSoon(false);

               application.close(this);
               application.showMessage(application.getCaption("Password changed"));
            }
         } else {
            showError("System", "New Passwords are different");
         }
      } else if(e.getActionCommand().equals("CANCEL")) {

         // With an expired password Cancel does nothing, so the user must change it or log out.
         if ( !application.getLoginStatus().getPasswordNoLongerValid() ) {

         application.close(this);

         }

      }
   }

   public boolean requestClose(boolean isLogout){

      // Returning false keeps the view open; a logout is let through so the session can still end.
      if ( application.getLoginStatus().getPasswordNoLongerValid() && !isLogout ) {

         return false;

      }

      return super.requestClose( isLogout );

   }

}
