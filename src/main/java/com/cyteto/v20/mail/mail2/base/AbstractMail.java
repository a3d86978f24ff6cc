/*
 * Shared behavior for Mail implementations: id creation, building reply, reply-all and forward
 * drafts, and a text dump. Replies and forwards are new SimpleMail objects in the "DRAFTS" folder
 * with sent set to false. They are not saved here; the caller decides when to call save.
 */
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringList;

import java.io.IOException;

public abstract class AbstractMail implements Mail {
	
  /**
   * One generator shared by all mails through newId.
   */
  private static SimpleIdGenerator idGenerator = new SimpleIdGenerator();
  
  protected Application application;
  
  public AbstractMail( Application application ) {
    this.application = application;
    }
	
  /**
   * Joins the next generator value and the current user's name with "_", so 42 and admin give
   * "42_admin"; application.getUser() must not be null.
   */
  public static String newId( Application application ) {
    return idGenerator.newId() + "_" + application.getUser().getName();
    }
	
  public Mail reply( MailRecipient replyer ) throws IOException {
    return replyImpl( replyer, false );
    }
  
  public Mail replyAll( MailRecipient replyer ) throws IOException {
    return replyImpl( replyer, true );
    }
  
  /**
   * Builds the reply envelope with the replyer as sender and the original sender as first
   * recipient. For reply-all it adds the original To and CC entries except the replyer. BCC
   * entries never carry over, and duplicates are not filtered, so an original sender who is also
   * listed in To appears twice.
   */
  private Mail replyImpl( MailRecipient replyer, boolean replyAll ) throws IOException {
    MailEnvelope envelope = getEnvelope();
    MailEnvelope replyEnvelope = new SimpleMailEnvelope( replyer );
    replyEnvelope.addRecipient( envelope.getSender() );
    if ( replyAll ) {
      MailRecipient[] recipients = envelope.getRecipients();
      for ( int i = 0; i < recipients.length; i++ ) {
        MailRecipient recipient = recipients[ i  ];
        if ( ! recipient.equals( replyer ) ) {
          replyEnvelope.addRecipient( recipient );
          }
        }
      MailRecipient[] cc = envelope.getCC();
      for ( int i = 0; i < cc.length; i++ ) {
        MailRecipient recipient = cc[ i  ];
        if ( ! recipient.equals( replyer ) ) {
          replyEnvelope.addCC( recipient );
          }
        }
      }
    // SMS replies keep an empty subject. Other replies get the "re" caption plus ": " unless the
    // subject already starts with that caption and a colon. With caption Re, "Hello" becomes "Re:
    // Hello", while "Re: Hello" and "Re:Hello" stay as they are; a null subject stays null.
    String replySubject = "";
    if ( getMailType() != TYPE_SMS ) {
      replySubject = getSubject();
      if ( replySubject != null && ! replySubject.startsWith( application.getCaption( "Mail", "re" ) + ":" ) ) {
        replySubject = application.getCaption( "Mail", "re" ) + ": " + getSubject();
        }
      }
    // The subject goes through the SimpleMail constructor, which stores it as given and does not
    // run MailUtils.cleanSubject the way setSubject does.
    Mail reply = new SimpleMail( application, replyEnvelope, replySubject, getMailType() );
    reply.setFolder( "DRAFTS" );
    reply.setRead( getRead() );
    reply.setTimestamp( getTimestamp() );
    reply.setSent( false );
    // Only a mail that was sent gets the attribution line "<sender caption> <wrote caption> (<date
    // time>):", with the bracketed part left empty when there is no timestamp. The application
    // serves as the Translator for the sender's caption.
    if ( getSent() ) {
      String senderWrote = envelope.getSender().getCaption( application ) + " " + application.getCaption( "Mail", "wrote" );
      String date = getTimestamp() == null ? "" : "(" + getTimestamp().getDateTimeString() + ")";
      reply.addPart( new SimpleMailPart( senderWrote + " " + date + ":" ) );
      }
    MailPart[] mailParts = getMailParts();
    for ( int i = 0; i < mailParts.length; i++ ) {
      // Quoting is done by the SimpleMailPart copy constructor with the indent "> " for sent
      // mails; unsent mails, such as drafts, have their parts copied with no indent.
      reply.addPart( new SimpleMailPart( mailParts[ i ], getSent() ? "> " : null, true, this, reply ) );
      }
    // When MailUtils yields a signature for the replyer, it becomes a separate final part preceded
    // by two newlines.
    String signature = MailUtils.createSignature( application, replyer );
    if ( signature != null ) {
      reply.addPart( new SimpleMailPart( "\n\n" + signature ) );
      }
    return reply;
    }
	
  public Mail forward( MailRecipient forwarder ) throws IOException {
    // Copies this mail under a new id with an envelope of its own that holds only the forwarder, so
    // neither To, CC nor BCC of the original carry over.
    Mail forward = new SimpleMail( application, this, true );
    // Parts, read flag, timestamp, schedule and owner come from this mail through the SimpleMail
    // copy constructor; only the envelope, the sent flag and the folder are reset.
    forward.setEnvelope( new SimpleMailEnvelope( forwarder ) );
    forward.setSent( false );
    forward.setFolder( "DRAFTS" );
    // Uses the same caption-plus-colon test as replies. When a prefix is added, the result passes
    // through setSubject and so through MailUtils.cleanSubject; otherwise the subject is left
    // untouched.
    String subject = forward.getSubject();
    if ( subject != null && ! subject.startsWith( application.getCaption( "Mail", "fwd" ) + ":" ) ) {
      forward.setSubject( application.getCaption( "Mail", "fwd" ) + ": " + subject );
      }
    forward.getEnvelope().clearRecipients();
    String signature = MailUtils.createSignature( application, forwarder );
    if ( signature != null ) {
      forward.addPart( new SimpleMailPart( "\n\n" + signature ) );
      }
    return forward;
    }
  
  /**
   * Adds "Mail", the envelope's toString, the subject and each part's toString to a StringList
   * built with a newline separator.
   */
  public String toString() {
    StringList result = new StringList( "\n" );
    result.add( "Mail" );

    result.add( getEnvelope().toString() );

    result.add( getSubject() );
    
    MailPart[] mailParts = getMailParts();
    for ( int i = 0; i < mailParts.length; i++ ) {
      result.add( mailParts[ i ].toString() );
      }
    
    return result.toString();
    }

  public Application getApplication() {
    return application;
    }

  }
