/*
 * Thin facade over ServletApplication for actions that change or query the desktop: showing the
 * intro, reading the current view's caption and document, counting and switching open views,
 * closing all views, and opening mail views. The static mailer and newSMS overloads work with any
 * Application, and the instance methods delegate to them with the stored application.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

/**
 * There are many actions a user can do which manipulate the state of the desktop.
 * To avoid heavily overloading Desktop with methods, function from the desktop are
 * called through a separate controller, which may also provide methods as API for 
 * special applications or the outer world.
 * 
 *
 */
public class DesktopController implements ApplicationComponent {
  
  private ServletApplication application;


  public DesktopController( ServletApplication application ) {
    this.application = application;
  }
  
  
  public void showIntro() {
    application.showIntro();
  }
  
  
  public String viewName() {
    return application.getCurrentView().getCaption( false );
  }
  
  
  /**
   * Returns null when the current view has no document; documentType handles that case the same
   * way.
   */
  public String documentName() {
    Document document = application.getCurrentView().getDocument();
    return document != null ? document.getDisplayName() : null;
  }
  
  
  public String documentType() {
    Document document = application.getCurrentView().getDocument();
    return document != null ? document.getType() : null;
  }
  
  
  public void closeAll() {
    application.getGuiHistoryManager().closeAll( true );
  }
  
  
  public int windows() {
    return application.getViews().size();
  }
  
  
  /**
   * The index refers to the list from application.getViews(), whose size windows() reports.
   */
  public void window( int index ) throws ApplicationException {
    application.showView( application.getViews().get( index ) );
  }
  
  
  public void mailer() {
    mailer( application );
  }
  
  
  public static void mailer( Application application ) {
    mailer( application, true );
  }
  
  
  /**
   * With showLatest true the default mail view is created; with false an explicit null mail is
   * passed to the other overload.
   */
  public static void mailer( Application application, boolean showLatest ) {
    View view = null;
    if( showLatest ) {
      view = MailViewCreator.createMailView( application );
    } else {
      view = MailViewCreator.createMailView( application, 
          (PersistentMail)null );
    }
    application.show( view );
  }
  
  
  public void newSMS() {
    newSMS( application );
  }
  
  
  /**
   * Creates a new persistent mail of TYPE_MAIL in the "DRAFTS" folder and opens a mail view on its
   * document.
   */
  public static void newSMS( Application application ) {
    PersistentMail sms = PersistentMail.createNew( application, 
        Mail.TYPE_MAIL, "DRAFTS" );
    View view = MailViewCreator.createMailView( application, 
        sms.getDocument() );
    application.show( view );
  }

}
