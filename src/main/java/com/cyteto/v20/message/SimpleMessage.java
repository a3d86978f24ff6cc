/*
 * Plain in-memory message that keeps its text, key and priority exactly as given, plus an id and a
 * date that are set later.
 */
package com.cyteto.v20.message;

import com.cyteto.v20.util.StringUtils;

import java.util.Date;

public class SimpleMessage implements Message { 

  
  private String
    id,
    text,
    key;
  
  
  private int priority;
  
  
  private Date date;
  
  
  
  public SimpleMessage( String text, String key, int priority ) {
    this.text = text;
    this.key = key;
    this.priority = priority;
  }
  
  
  
  @Override
  public Message duplicate() {
    // The copy carries only the text, key and priority, and its id and date stay null until set;
    // subclasses that inherit this method also get a plain SimpleMessage back.
    return new SimpleMessage( text, key, priority );
  }
  
  
  @Override
  public void setId( String id ) {
    this.id = id;
  }
  
  
  
  @Override
  public String getId() {
    return id;
  }
  
  
  
  @Override
  public String getText() {
    return text;
  }
  
  
  
  public void setText( String text ) {
    this.text = text;
  }
  
  
  
  @Override
  public String getKey() {
    return key;
  }
  
  
  
  @Override
  public int getPriority() {
    return priority;
  }


  
  @Override
  public Date getDate() {
    return date;
  }
  
  
  
  @Override
  public void setDate( Date date ) {
    this.date = date;
  }
  
  

  @Override
  public boolean equals( Object o ) {
    // Equality uses only the text, key and priority, so a queued copy with its own id and date
    // still equals the original.
    if( !( o instanceof Message ) ) return false;
    Message message = (Message) o;
    return StringUtils.equal( text, message.getText(), false, false, false )
      && StringUtils.equal( key, message.getKey(), false, false, false )
      && priority == message.getPriority()
    ;
  }
  
  
  
  @Override
  public String toString() {
    return "Date=" + date + ", Id=" + id + ", Text=" + text + ", Key="
        + key + ", Priority=" + priority;
  }
  
  
  
}
