/*
 * Static helpers for the mail module: they classify recipient strings, resolve a user into a
 * MailRecipient, tidy mail bodies and subjects, derive an identifier for a javax.mail message,
 * build a user's signature, and run the reply, forward, mark-read and delete actions from the
 * servlet UI. Each action follows the same pattern: change and persist the PersistentMail, tell
 * the BsmMailer singleton about it, then show or refresh something. Datastore and application
 * errors become captioned messages for the user instead of being thrown. Recipient and signature
 * lookups both go through the application's DirectoryService.
 */
package com.cyteto.v20.mail.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.actor.ItemTemplateContext;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.MailerConfig;
import com.cyteto.v20.mail.MailerView;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.velocity.Template;

public class MailUtils {
  
  
  /**
   * Marker at the start of a body line that belongs only in the email form of the text;
   * prepareText either drops such lines or keeps them without the marker.
   */
  public static final String EMAIL_ONLY = "$eml$";
  
  
  
  // TODO Machen wir lieber ein RE !!!
  public static boolean isEmail( String recipient ) {
    // After trimming and lower-casing, only a mailto: prefix or an @ anywhere counts, so "
    // MAILTO:info " and "a@b" both give true, a plain user name gives false, and null gives false.
    if( recipient == null )
      return false;
    recipient = recipient.trim().toLowerCase();
    if( recipient.startsWith("mailto:") )
      return true;
    if( recipient.indexOf('@')!=-1 )
      return true;
    return false;
  }
  
  
  
  /**
   * Shortcut that uses the user of the current application session.
   */
  public static MailRecipient getRecipient( Application application ) {
    return getRecipient( application, application.getUser() );
  }
  
  
  
  public static MailRecipient getRecipient( Application application, User user ) {
    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
    // remapUser looks up the directory entity document for the user; when one exists the recipient
    // is tied to that entity through a document link, otherwise it is built from the bare user and
    // the access manager.
    Document entityDocument = directoryService.remapUser( user );
    if( entityDocument != null ) {
      return new EntityBasedInternalRecipient( application.getClientId(),
        directoryService, application.getAccessManager(),
        entityDocument.createDocumentLink() );
    }
    else {
      // Konnte Person nicht mappen.
      return new InternalMailRecpient( application.getAccessManager(), user );
    }
  }
  
  
  
  
  /**
   * Converts windows style linefeeds (\r\n) to \n
   * Removes lines tagged with $eml$.
   * If the last parameter is <code>true</code> those lines are
   * appended after removing the $eml$ tag.
   */
  public static String prepareText( String text, boolean email ) {
    // A null text passes through as null rather than as an empty string.
    if( text == null )
      return null;
    StringList result = new StringList( "\n" );
    // BufferedReader ends a line at \n, \r or \r\n, so Windows line ends disappear when the lines
    // are split here; for example "a\r\n$eml$b\nc" keeps a, b, c when email is true and a, c when
    // it is false.
    BufferedReader reader = new BufferedReader( new StringReader( text ) );
    try {
      String line = reader.readLine();
      while( line != null ) {
        // A marked line is kept only for email, and then only the text after the marker.
        if( line.startsWith( EMAIL_ONLY ) ) {
          if( email )
            result.add( StringUtils.after( line, EMAIL_ONLY ) );
        }
        else
          result.add( line );
        line = reader.readLine();
      }
    } catch( IOException e ) {
    }
    return result.toString();
  }
  
  
  
  /**
   * \n werden zu Spaces
   */
  public static String cleanSubject( String subject ) {
    // A null subject becomes an empty string, so callers can use the result directly.
    if( subject == null )
      return "";
    // TODO Alle whitespaces nehmen !
    return StringUtils.replace( subject, "\n", " " );
  }
  
  
  
  public static String getMessageId( Message message ) {
    try {
      // The header value is used whenever it is present; only if it is absent or unreadable is a
      // substitute id assembled below.
      String[] headers = message.getHeader( "Message-Id" );
      if( headers != null && headers.length>0 )
       return headers[0];
    } catch( MessagingException ex ) {
      BsmLogger.logger.fatal( "Error reading message id", ex );
    }
    // The fallback id concatenates the sent time in milliseconds, the first From address and the
    // subject with no separator; a missing date or sender is skipped, and any part whose read
    // throws is logged and left out.
    String id = "";
    Date sentDate = null;
    try {
      sentDate = message.getSentDate();
    } catch( MessagingException ex ) {
      BsmLogger.logger.fatal( "Error reading message sent date", ex );
    }
    if( sentDate != null )
      id += sentDate.getTime();
    Address[] from = null;
    try {
      from = message.getFrom();
    } catch( MessagingException ex ) {
      BsmLogger.logger.fatal( "Error reading message sender", ex );
    }
    if( from != null && from.length > 0 )
      id += from[0].toString();
    try {
      id += message.getSubject();
    } catch( MessagingException ex ) {
      BsmLogger.logger.fatal( "Error reading message subject", ex );
    }
    return id;
  }
  
  
  
  public static String createSignature( Application application ) {
    // Uses the session user, so the User overload does the work.
    return createSignature( application, application.getUser() );
  }
  
  
  
  public static String createSignature( Application application, MailRecipient sender ) {
    // A recipient with no linked user has no signature, and null is returned.
    User user = sender.getUser();
    if( user != null )
      return createSignature( application, user );
    else
      return null;
  }
  
  
  
  public static String createSignature( Application application, User user ) {
    // Entweder Signatur aus dem Directory Service
    // oder Default Signatur
    // Diese geht durch Velocity
    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
    String defaultSignatureProp = directoryService.getProperty( user.getClientId(), user,
        "DefaultSignature" );
    // The DefaultSignature property picks the source: an absent property is treated as 0, so users
    // with no setting get their personal Signature property, and only those with a true value get
    // the configured default.
    boolean defaultSignature = Value.toBoolean( ( defaultSignatureProp == null ) ? "0" : defaultSignatureProp );
    String signature = null;
    if( defaultSignature ) {
      // The default signature text is a Velocity template merged against the user's directory
      // entity, so it can include per-user fields.
      MailerConfig mailerConfig = application.getComponentOfType( MailerConfig.class );
      if( mailerConfig != null )
        signature = mailerConfig.getDefaultSignature();
      if( signature != null ) {
        VelocityComponent velocityComponent = application
            .getComponentOfType( VelocityComponent.class );
        Template template = null;
        try {
          template = velocityComponent.getTemplate(
            new StringTemplateAdapter( "DefaultMailSignature", signature ) );
          StringWriter writer = new StringWriter();
          Document userEntity = directoryService.remapUser( user );
          TemplateContext context = new ItemTemplateContext( userEntity );
          template.merge( context, writer );
          signature = writer.toString();
        } catch( Exception ex ) {
          application.log( ex, "Error merging signature template" );
        }
      }
    } else
      signature = directoryService.getProperty( user.getClientId(), user, "Signature" );
    return signature;
  }
  

  
  public static void reply( PersistentMail mail, ServletApplication application ) {
    try {
      // The original mail is marked read and saved, and BsmMailer is told of the save, before the
      // reply is built; the reply's sender is the current session user, and the new mail's
      // document is then shown.
      mail.setRead( true );
      mail.save();
      BsmMailer.getInstance().wasSaved( application, mail );
      PersistentMail replyMail = new PersistentMail(
        mail.reply( MailUtils.getRecipient( application ) ), application );
      application.show( replyMail.getDocument() );
    } catch( DataNotFoundException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Document not found in datastore" ) );
    } catch( DatastoreException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Error deleting the document" ) + ": " + ex.getMessage() );
    } catch( ApplicationException ex ) {
      application.showMessage( application.getCaption( "Error",
        "Error deleting the document" ) + ": " + ex.getOriginalException().getMessage() );
    } catch( IOException ex ) {
      application.show( ex );
    }
  }

  
  
  public static void forward( PersistentMail mail, ServletApplication application ) {
    try {
      // Same sequence as reply, except that the new mail comes from mail.forward.
      mail.setRead( true );
      mail.save();
      BsmMailer.getInstance().wasSaved( application, mail );
      PersistentMail forwardMail = new PersistentMail( mail.forward(
          MailUtils.getRecipient( application ) ), application );
      application.show( forwardMail.getDocument() );
    } catch( DataNotFoundException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Document not found in datastore" ) );
    } catch( DatastoreException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Error deleting the document" ) + ": " + ex.getMessage() );
    } catch( ApplicationException ex ) {
      application.showMessage( application.getCaption( "Error",
        "Error deleting the document" ) + ": " + ex.getOriginalException().getMessage() );
    } catch( IOException ex ) {
      application.show( ex );
    }
  }

  
  
  public static void markRead( PersistentMail mail, ServletApplication application ) {
    try {
      mail.setRead( true );
      mail.save();
      BsmMailer.getInstance().wasSaved( application, mail );
      // After the save, the mail list view, if this application has one open, is reloaded and
      // redrawn so the read flag appears at once.
      MailerView mailerView = MailViewCreator.findMailerView( application );
      if( mailerView != null ) {
        mailerView.reload();
        mailerView.redisplay();
      }
    } catch( DataNotFoundException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Document not found in datastore" ) );
    } catch( DatastoreException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Error deleting the document" ) + ": " + ex.getMessage() );
    } catch( ApplicationException ex ) {
      application.showMessage( application.getCaption( "Error",
        "Error deleting the document" ) + ": " + ex.getOriginalException().getMessage() );
    }
  }

  
  
  public static void delete( PersistentMail mail, ServletApplication application ) {
    try {
      // Deletion goes through the default archive manager, and BsmMailer is told only after it
      // succeeds; the mail view is then refreshed as in markRead.
      mail.delete( ArchiveManagerContainer.DEFAULT );
      BsmMailer.getInstance().wasDeleted( application, mail );
      MailerView mailerView = MailViewCreator.findMailerView( application );
      if( mailerView != null ) {
        mailerView.reload();
        mailerView.redisplay();
      }
    } catch( AccessException ex ) {
      // A missing right is reported without logging, unlike the datastore errors below.
      application
          .showMessage( application
              .getCaption( "Error",
                  "No sufficient right to delete this document or one of its dependant documents" ) );
    } catch( DataNotFoundException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Document not found in datastore" ) );
    } catch( DatastoreException ex ) {
      application.log( ex );
      application.showMessage( application.getCaption( "Error",
          "Error deleting the document" ) + ": " + ex.getMessage() );
    } catch( ApplicationException ex ) {
      application.showMessage( application.getCaption( "Error",
        "Error deleting the document" ) + ": " + ex.getOriginalException().getMessage() );
    }
  }

  
}
