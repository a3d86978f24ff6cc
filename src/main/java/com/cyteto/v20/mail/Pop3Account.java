/*
 * Login credentials for one mailbox on a given POP3 server.
 */
package com.cyteto.v20.mail;

public interface Pop3Account {
  
  public Pop3Server getPop3Server();
  
  public String getUser();
  
  public String getPassword();
  
}
