/*
 * List-backed MailEnvelope: To, CC and BCC each live in their own ArrayList, while the sender and
 * reply-to are plain fields, and the sender is set at construction. Adding appends in order
 * without checking for null or duplicates, and each getter returns a fresh array.
 */
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleMailEnvelope implements MailEnvelope {
  
  private List<MailRecipient> recipients = new ArrayList<>();
  private List<MailRecipient> ccs = new ArrayList<>();
  private List<MailRecipient> bccs = new ArrayList<>();
  private MailRecipient sender;
  private MailRecipient replyTo;

  public SimpleMailEnvelope( MailRecipient sender ) {
    this.sender = sender;
    }
  
  /**
   * Copies into an array sized to the list, so an empty list yields an empty array, never null;
   * the loops in replyImpl rely on this.
   */
  public MailRecipient[] getRecipients() {
    return recipients.toArray( new MailRecipient[ recipients.size() ] );
    }

  public void addRecipient( MailRecipient recipient ) {
    recipients.add( recipient );
    }

  public MailRecipient[] getCC() {
    return ccs.toArray( new MailRecipient[ ccs.size() ] );
    }

  public void addCC( MailRecipient cc ) {
    ccs.add( cc );
    }

  public MailRecipient[] getBCC() {
    return bccs.toArray( new MailRecipient[ bccs.size() ] );
    }

  public void addBCC( MailRecipient bcc ) {
    bccs.add( bcc );
    }

  public MailRecipient getReplyTo() {
    return replyTo;
    }
  
  public void setReplyTo( MailRecipient replyTo ) {
    this.replyTo = replyTo;
    }
  
  public MailRecipient getSender() {
    return sender;
    }

  public void setSender( MailRecipient sender ) {
    this.sender = sender;
    }
  
  /**
   * Empties the To list only; CC, BCC, sender and reply-to are kept.
   */
  public void clearRecipients() {
    recipients.clear();
    }
  
  /**
   * Builds five lines in a newline StringList: sender, reply-to and the three lists, each rendered
   * by string concatenation, so an unset sender prints "From: null".
   */
  public String toString() {
    StringList result = new StringList( "\n" );
    result.add( "From: " + getSender() );
    result.add( "Reply to: " + getReplyTo() );
    result.add( "To: " + Arrays.asList( getRecipients() ) );
    result.add( "Cc: " + Arrays.asList( getCC() ) );
    result.add( "Bcc: " + Arrays.asList( getBCC() ) );
    return result.toString();
    }
  }
