/*
 * In-memory Mail that keeps its parts in an ArrayList and all other state in plain fields.
 * Creating one always draws a fresh id from AbstractMail.newId. The copy constructor then keeps
 * that id when newMail is true or overwrites it with the original's when it is false, and copies
 * each part through the SimpleMailPart copy constructor. save wraps the object in a PersistentMail
 * and saves that.
 */
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleMail extends AbstractMail {

  private List<MailPart> mailParts = new ArrayList<>();
  private String mailId;
  private MailEnvelope envelope;
  private String subject;
  private DateTime scheduled;
  private String folder;
  private DateTime timestamp;
  
  /**
   * Stores the subject as given, without MailUtils.cleanSubject. The current owner is set to the
   * sender's User only when a sender exists and is left null otherwise.
   */
  public SimpleMail( Application application, MailEnvelope envelope, String subject, byte mailType ) {
    super( application );
    this.envelope = envelope;
    this.subject = subject;
    setMailId( newId( application ) );
    setMailType( mailType );
    if ( envelope.getSender() != null ) {
      setCurrentOwner( envelope.getSender().getUser() );
      }
    }
  
  public SimpleMail( Application application, Mail original, boolean newMail ) throws IOException {
    // The original's envelope object is stored without copying. For a SimpleMail original both
    // mails then share one envelope until setEnvelope replaces it, as AbstractMail.forward does.
    this( application, original.getEnvelope(), original.getSubject(), original.getMailType() );
    // With newMail false the copy keeps the original id, although newId has already used up one
    // generator value.
    if ( !newMail ) {
      setMailId( original.getMailId() );
      }
    // Overrides the owner that the delegated constructor took from the sender; a null owner on the
    // original falls back to the application's current user.
    currentOwner = original.getCurrentOwner();
    if ( currentOwner == null ) {
      currentOwner = application.getUser();
      }
    read = original.getRead();
    sent = original.getSent();
    timestamp = original.getTimestamp();
    folder = original.getFolder();
    // The schedule gets its own DateTime, while the timestamp object is shared with the original.
    scheduled = original.getScheduled() == null ? null : new DateTime( original.getScheduled() );
    mailType = original.getMailType();
    MailPart[] originalParts = original.getMailParts();
    for ( int i = 0; i < originalParts.length; i++ ) {
      // Parts are copied with a null indent, so their text is not quoted, and they keep their
      // order.
      addPart( new SimpleMailPart( originalParts[ i ], null, newMail, original, this ) );
      }
    }
  
  public String getMailId() {
    return mailId;
    }

  public void setMailId( String mailId ) {
    this.mailId = mailId;
    }

  public MailEnvelope getEnvelope() {
    return envelope;
    }

  public void setEnvelope( MailEnvelope envelope ) {
    this.envelope = envelope;
    }

  public String getSubject() {
    return subject;
    }

  public void setSubject( String subject ) {
    // Only this setter cleans the subject; both constructors store subjects unchanged.
    this.subject = MailUtils.cleanSubject( subject );
    }

  public MailPart[] getMailParts() {
    // Returns a new array on each call, so changing the array leaves the list alone; the parts
    // themselves are shared.
    return mailParts.toArray( new MailPart[ mailParts.size() ] );
    }

  public void addPart( MailPart part ) {
    mailParts.add( part );
    }

  public DateTime getScheduled() {
    return scheduled;
    }

  public void setScheduled( DateTime scheduled ) {
    this.scheduled = scheduled;
    }

  public String getFolder() {
    return folder;
    }

  public void setFolder( String folder ) {
    this.folder = folder;
    }

  public DateTime getTimestamp() {
    return timestamp;
    }

  public void setTimestamp( DateTime timestamp ) {
    this.timestamp = timestamp;
    }

  /**
   * Each call builds a new PersistentMail from the current state and saves it; DatastoreException
   * and ApplicationException pass through to the caller.
   */
  public void save() throws DatastoreException, ApplicationException {
    PersistentMail persistentMail = new PersistentMail( this, application );
    persistentMail.save();
    }
  
  /**
   * Although these fields are declared among the methods, their initializers run before any
   * constructor body, so sent and read start false until the copy constructor or a setter changes
   * them.
   */
  private boolean sent = false;

  public boolean getSent() {
    return sent;
    }
  
  public void setSent( boolean sent ) {
    this.sent = sent;
    }

  private boolean read = false;
  private User currentOwner;
  private byte mailType;
  
  public boolean getRead() {
    return read;
    }

  public void setRead( boolean read ) {
    this.read = read;
    }

  public User getCurrentOwner() {
    return currentOwner;
    }
  
  public void setCurrentOwner( User currentOwner ) {
    this.currentOwner = currentOwner;
    }
  
  public byte getMailType() {
    return mailType;
    }

  public void setMailType( byte mailType ) {
    this.mailType = mailType;
    }

  }
