/*
 * Connection settings of a POP3 server, plus download size limit and post-download action.
 */
package com.cyteto.v20.mail;

public interface Pop3Server {
  
  public String getServer();
  
  public int getPort();
  
  public boolean getSsl();
  
  public Integer getSizeLimit(); 
  
  public int getAfterDownloadAction();
  
}
