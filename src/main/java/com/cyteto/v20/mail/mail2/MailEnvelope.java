/*
 * Addressing of a mail: To, CC and BCC lists, a sender and a reply-to address.
 */
package com.cyteto.v20.mail.mail2;

public interface MailEnvelope {
	
	public MailRecipient[] getRecipients();
	public void addRecipient( MailRecipient recipient );
	
	public MailRecipient[] getCC();
	public void addCC( MailRecipient cc );
	
	public MailRecipient[] getBCC();
	public void addBCC( MailRecipient bcc );
	
	public MailRecipient getSender();
	public void setSender( MailRecipient sender );
	
	public void setReplyTo( MailRecipient replyTo );
	public MailRecipient getReplyTo();
	
	/**
	 * AbstractMail.forward calls this right after installing a new envelope that holds only the
	 * forwarder.
	 */
	public void clearRecipients();
	
	}
