/*
 * Anything that can report the id of a mail; Mail extends it.
 */
package com.cyteto.v20.mail.mail2;

public interface MailId {

  public String getMailId();

  }
