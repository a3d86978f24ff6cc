/*
 * A MailRecipient that also yields a DocumentLink to a stored document.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.document.DocumentLink;

public interface EntityBasedMailRecipient extends MailRecipient {
  public DocumentLink getEntityLink();
}
