/*
 * In-memory message queue backed by a list queue. It stores a stamped copy of each sent message
 * and passes reading, iteration and removal straight to that queue.
 */
package com.cyteto.v20.message;

import com.cyteto.v20.util.collections.ArrayListQueue;
import com.cyteto.v20.util.collections.Queue;

import java.util.Date;
import java.util.Iterator;

public class SimpleMessageQueue extends AbstractMessageQueue {

  private Queue<Message> queue = new ArrayListQueue<Message>();
  
  
  
  @Override
  public void send( Message message ) throws MessagingException {
    // The caller's message is left unchanged, and the copy gets the send time and a fresh id, so
    // sending one object twice stores two messages with different ids.
    message = message.duplicate();
    message.setDate( new Date() );
    message.setId( createId() );
    queue.put( message );
  }
  
  
  
  @Override
  public int size() throws MessagingException {
    return queue.size();
  }
  
  
  
  @Override
  public Message receive() throws MessagingException {
    return queue.get();
  }
  

  
  @Override
  public Message peek() throws MessagingException {
    return queue.peek();
  }
  
  
  
  @Override
  public Iterator<Message> iterator() throws MessagingException {
    return queue.iterator();
  }
  
 
  
  @Override
  public void remove( Message message ) throws MessagingException {
    queue.remove( message );
  }
  
  
  
}
