/*
 * Holds a user-facing message together with its severity and how long it stays on screen, and
 * hands it to an application or view for display. Every constructor chains into the three-argument
 * one; plain strings are wrapped as untranslated text, and unspecified values default to Info
 * severity and MANUAL duration.
 */
package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;

/**
 * Dialog-like message to user.
 */
public class Message {

  /**
   * Only delegates; the application decides where and how the message appears.
   */
  public static void show( Application application, Message message ) {
    application.show( message );
  }
  
  
  public static void show( View view, Message message ) {
    view.show( message );
  }

  
  private LocalizeableObject message;


  public Message( String message ) {
    this( Loc.untranslated( message ) );
  }
  
  
  /**
   * Severity falls back to Info here, while duration is taken from the caller.
   */
  public Message( String message, DisplayDuration displayDuration ) {
    this( Severity.Info, Loc.untranslated( message ), displayDuration );
  }
  
  
  public Message( Severity severity, String message, DisplayDuration displayDuration ) {
    this( severity, Loc.untranslated( message ), displayDuration );
  }
  
  
  public Message( LocalizeableObject message ) {
    this( Severity.Info, message, DisplayDuration.MANUAL );
  }


  public Message( Severity severity, LocalizeableObject message ) {
    this( severity, message, DisplayDuration.MANUAL );
  }


  public Message( Severity severity, String message ) {
    this( severity, Loc.untranslated( message ), DisplayDuration.MANUAL );
  }


  public Message( Severity severity, LocalizeableObject message, DisplayDuration displayDuration ) {
    setSeverity( severity );
    setMessage( message );
    setDisplayDuration( displayDuration );
  }


  /**
   * Replies from actions get SHORT duration, one of the two durations for which needsAjax() is
   * true.
   */
  public Message( ActionReply actionReply ) {
    this( actionReply.getSeverity(), actionReply.getMessage(), DisplayDuration.SHORT );
  }


  public LocalizeableObject getMessage() {
    return message;
  }

  
  /**
   * Translates first, then turns each line break into an HTML break, so "a\nb" becomes "a<br>b".
   */
  public String getHtmlMessage( Translator translator ) {
    return message.toString( translator ).replace( "\n", "<br>" );
  }
  
  
  public void setMessage( LocalizeableObject message ) {
    this.message = message;
  }

  private Severity severity = Severity.Info;

  
  /**
   * Gets translated severity name.
   */
  public LocalizeableObject getSeverityName() {
    // Looks the severity's name up in the "Severity" category, so the label follows the user's
    // language rather than the raw name.
    return Loc.local( "Severity", severity.getName() );
  }
  
  
  public Severity getSeverity() {
    return severity;
  }
  

  public void setSeverity( Severity severity ) {
    this.severity = severity;    
  }

  
  private DisplayDuration displayDuration = DisplayDuration.MANUAL;

  
  public DisplayDuration getDisplayDuration() {
    return displayDuration;
  }
  
  
  public void setDisplayDuration( DisplayDuration displayDuration ) {
    this.displayDuration = displayDuration;
  }
  
  
  /**
   * Uses the message's own toString without a translator, so it needs a message to be set.
   */
  public String toString() {
    return message.toString();
  }

  
}
