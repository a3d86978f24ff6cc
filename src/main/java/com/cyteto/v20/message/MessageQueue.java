/*
 * Operations of a message queue: sending, receiving or peeking at the head, iteration and removal,
 * plus key filtering and bounded queries that each return a list.
 */
package com.cyteto.v20.message;

import gnu.regexp.REException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface MessageQueue {

  
  public void send( Message message ) throws MessagingException;

  
  public int size() throws MessagingException;
  
  
  public Message receive() throws MessagingException;


  public Message peek() throws MessagingException;
  
  
  public Iterator<Message> iterator() throws MessagingException;
  
  
  public void remove( Message message ) throws MessagingException;
  

  /**
   * The pattern is matched against each message's key.
   */
  public List<Message> filter( String regexp ) throws REException, MessagingException;
  
  
  public List<Message> query( Date dateFrom, Date dateTo, String key, int priorityMin, int priorityMax, byte sort ) throws MessagingException;
  
  
}
