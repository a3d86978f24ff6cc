/*
 * Contract for a message that pairs an envelope, a subject and an ordered list of parts with
 * folder, schedule, timestamp, sent, read, owner and type state. reply, replyAll and forward
 * derive a new Mail from this one, and save persists it; in SimpleMail that goes through a
 * PersistentMail wrapper.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.DateTime;

import java.io.IOException;

/**
 * A mail. I may be the base of an SMS or other document types.
 */
public interface Mail extends MailId {
	
	// mail type
	public static final byte TYPE_ANY     = 0;
  public static final byte TYPE_MAIL    = 1;
  public static final byte TYPE_SMS     = 2;
  public static final byte TYPE_BANNER  = 3;

	
	public String getMailId();
	public void setMailId( String mailId );

	public MailEnvelope getEnvelope();
	public void setEnvelope( MailEnvelope envelope );
	
	public String getSubject();
	public void setSubject( String subject );
	
	public MailPart[] getMailParts();
	public void addPart( MailPart part );
	
	public DateTime getScheduled();
	public void setScheduled( DateTime scheduled );
	
	public String getFolder();
	public void setFolder( String folder );
	
	public void save() throws DatastoreException, ApplicationException;
	
	public void setTimestamp( DateTime timestamp );
	public DateTime getTimestamp();
	
	public void setSent( boolean sent );
	public boolean getSent();
  
  public void setRead( boolean read );
  public boolean getRead();

  public User getCurrentOwner();
  public void setCurrentOwner( User user );
  
  /**
   * Returns one of the TYPE_ constants; MailReference flags a mail as SMS when this equals
   * TYPE_SMS, and AbstractMail gives replies to an SMS an empty subject.
   */
  public byte getMailType();
  
  public Mail reply( MailRecipient replyer ) throws IOException;
  public Mail replyAll( MailRecipient replyer ) throws IOException;
  public Mail forward( MailRecipient forwarder ) throws IOException;
  
  public Application getApplication();

  }
