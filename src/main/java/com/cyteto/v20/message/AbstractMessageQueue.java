/*
 * Base class for message queues that supplies id generation and implements filter and query by
 * walking the subclass's iterator, so a subclass only has to provide storage. query keeps the
 * messages that fall inside the given date, key and priority bounds, then sorts them with the
 * inner comparator.
 */
package com.cyteto.v20.message;

import com.cyteto.v20.util.StringUtils;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractMessageQueue implements MessageQueue, MessageConstants {
  
  
  /**
   * Shared by all queue instances and guarded by the class lock in createId.
   */
  private static int counter;

  
  protected synchronized String createId() {
    synchronized( AbstractMessageQueue.class ) {
      // An id is the current millis plus a counter that runs from 1 to 10000 and then wraps: after
      // 10000 the next increment gives 10001, which is reset to 0. This keeps ids created within
      // the same millisecond distinct.
      counter++;
      if( counter > 10000 )
        counter = 0;
      return System.currentTimeMillis() + ":" + counter;
    }
  }

  
  @Override
  public List<Message> filter( String regexp ) throws REException, MessagingException {
    RE re = new RE( regexp );
    List<Message> result = new ArrayList<Message>();
    Iterator i = iterator();
    while( i.hasNext() ) {
      Message message = (Message) i.next();
      String key = message.getKey();
      // A null key is tested as an empty string.
      if( key == null )
        key = "";
      if( re.isMatch( key ) )
        result.add( message );
    }
    return result;
  }
  
  
  
  @Override
  public List<Message> query( Date dateFrom, Date dateTo, String key, int priorityMin,
      int priorityMax, byte sort ) throws MessagingException {
    List<Message> list = new ArrayList<Message>();
    Iterator i = iterator();
    while( i.hasNext() ) {
      Message message = (Message) i.next();
      // A null date or key bound means no limit on it; the priority limits are inclusive and
      // always applied.
      if(
          (dateFrom!=null && message.getDate().before( dateFrom ))
          || (dateTo!=null && message.getDate().after( dateTo ))
          || (key!=null && !StringUtils.equal( key, message.getKey(), false, false, false ))
          || (message.getPriority() < priorityMin)
          || (message.getPriority() > priorityMax)
          ) {
        continue;
      }
      list.add( message );
    }
    Collections.sort( list, new MessageComparator( sort ) );
    return list;
  }
  
  
  
  private class MessageComparator implements Comparator<Message> {
    
    private byte sort; 
    
    public MessageComparator( byte sort ) {
      this.sort = sort;
    }
    
    @Override
    public int compare( Message m1, Message m2 ) {
      // SORT_DATE orders oldest first; any other value puts higher priority first and breaks ties
      // by date, so priorities 5, 1, 5 sort to the older 5, the newer 5, then 1.
      if( sort == SORT_DATE )
        return Long.compare( m1.getDate().getTime(), m2.getDate().getTime() );
      int priorityDiff = m2.getPriority() - m1.getPriority();
      if( priorityDiff != 0 )
        return priorityDiff;
      return Long.compare( m1.getDate().getTime(), m2.getDate().getTime() );
    }
    
  }
  
  
  
  
}
