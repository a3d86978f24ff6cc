/*
 * Contract for a named address book that lists MailRecipient entries for an Application and
 * exposes a flag about internal recipients.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;

import java.util.List;

public interface Addressbook {
  public String getName();
  public List<MailRecipient> getEntries( Application application );
  public boolean getInternalRecipients();
}
