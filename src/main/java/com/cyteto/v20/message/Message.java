/*
 * Contract for a queued message: text, key and priority, plus the id and date that
 * SimpleMessageQueue stamps on the copy it makes with duplicate.
 */
package com.cyteto.v20.message;

import java.util.Date;

public interface Message {

  public void setId( String id );
  
  public String getId();
  
  public String getText();
  
  public String getKey();

  public Date getDate();
  
  public void setDate( Date date );
  
  public int getPriority();
  
  public Message duplicate();


  public boolean equals( Object object );
  
  
}
