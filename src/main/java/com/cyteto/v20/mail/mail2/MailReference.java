/*
 * Lightweight handle on a stored mail that keeps only its id, read flag, timestamp and whether it
 * is an SMS. It can be built from a Document, a PersistentMail or a Mail, each reducing its
 * DateTime to a java.util.Date and its type code to the SMS flag. Equality and hashing use the id
 * alone.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.DateTime;

import java.util.Date;

public class MailReference {
  
  private String id;
  private boolean read;
  private Date timestamp;
  private boolean isSMS;
  
  public MailReference( Document document ) {
    this( document.stringValue( "Id" ), 
        document.booleanValue( "Read" ),
        date( document.dateTimeValue( "Timestamp" ) ),
        document.intValue( "Type" ) == Mail.TYPE_SMS );
    }

  public MailReference( PersistentMail mail ) {
    this( mail.getMailId(), mail.getRead(), 
        date( mail.getTimestamp() ), mail.getMailType() == Mail.TYPE_SMS );
    }
  
  /**
   * Converts a DateTime to a Date and passes null through, so mails without a timestamp still
   * yield a reference.
   */
  private static Date date( DateTime timestamp ) {
    return timestamp == null ? null : timestamp.getTime();
    }

  public MailReference( Mail mail ) {
    this( mail.getMailId(), mail.getRead(), 
        date( mail.getTimestamp() ), mail.getMailType() == Mail.TYPE_SMS );
    }

  public MailReference( String id, boolean read, Date timestamp, boolean isSMS ) {
    this.id = id;
    this.read = read;
    this.timestamp = timestamp;
    this.isSMS = isSMS;
    }
  
  public String getId() {
    return id;
    }
  
  public boolean isRead() {
    return read;
    }
  
  /**
   * Compares ids only: two references with the same id but different read flags or timestamps are
   * equal, so a HashSet keeps just one of them.
   */
  public boolean equals( Object o ) {
    if ( o instanceof MailReference ) {
      return ( (MailReference)o ).getId().equals( id );
      }
    else {
      return false;
      }
    }
  
  public int hashCode() {
    return id.hashCode();
    }
  
  public Date getTimestamp() {
    return timestamp;
    }
  
  public DocumentLink createLink() {
    return createLink( id );
    }
  
  public boolean isSMS() {
    return isSMS;
    }
  
  public static DocumentLink createLink( String mailId ) {
    return new DocumentLink( "Mail", "Mail", new Value( mailId ) );
    }
  }
