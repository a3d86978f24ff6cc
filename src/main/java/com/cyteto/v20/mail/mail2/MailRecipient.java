/*
 * Contract for one mail address: internal flag, e-mail address, User, a persistent Value form and
 * a caption through a Translator.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;

public interface MailRecipient {
	
	
	public boolean isInternal();
	public String getEMailAddress();
	public User getUser();
	/**
	 * Overload taking a MailRecipient, not Object; AbstractMail.replyImpl calls it to leave the
	 * replyer out of reply-all lists.
	 */
	public boolean equals( MailRecipient other );
	
	public Value getPersistentAddress();
	
	public String getCaption( Translator translator );
	}
