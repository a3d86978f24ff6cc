package com.cyteto.v20.log.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The class CompoundLog groups zero to many Logs, and also
 * implements the Log interface. So a CompoundLog log can be
 * passed as a log, and it forwards the message to all objects
 * of type Log that have been registered with it.
 * <p> 
 * 
 */

public class CompoundLog extends AbstractLog
{
  /**
   * Receivers in insertion order. Duplicates and nulls are kept as given, so a log added twice
   * receives every message twice.
   */
  private List<Log> logs;

  {
    logs = new ArrayList<Log>();
  }

  public CompoundLog(LocalTime localTime, LocalizeableObject name, Log log1, Log log2)
  {
    super(localTime, name);
    // Both constructor logs are added unconditionally, even when null. A null entry fails only
    // when the first message is forwarded.
    add(log1);
    add(log2);
  }

  public CompoundLog(Application application, Log log1, Log log2)
  {
    this(application.getLocalTime(), null, log1, log2);
  }

  /**
   * Adds a log to which all messages get forwarded
   * @param log The log to add
   */
  public void add(Log log)
  {
    logs.add(log);
  }

  public List<Log> getLogs()
  {
    // Returns the live list, so changes made by callers affect forwarding.
    return logs;
  }
  
  /** 
   * @see com.cyteto.v20.log.Log#log( com.cyteto.v20.log.LogMessage )
   */
  public void log(LogMessage logmessage)
  {
    // Stamps the time once, before forwarding, so all receivers see the same timestamp. A time
    // that is already set is left as it is.
    if( logmessage.getTime() == null )
    {
      if( localTime != null )
      {
        logmessage.setTime( localTime.now().getTime() );
      }
      else
      {
        logmessage.setTime(new Date());
      }
    }
    
    for( Log log : logs )
    {
      // All receivers get the same message instance, not copies. Changes one receiver makes are
      // visible to the ones after it.
      log.log( logmessage );
    }
  }

  /** 
   * @see com.cyteto.v20.log.Log#getMessages()
   */
  public Iterator<LogMessage> getMessages()
  {
    // Messages are only forwarded, never stored, so every query returns an empty iterator.
    return Collections.EMPTY_LIST.iterator();
  }

  /** 
   * @see com.cyteto.v20.log.Log#getMessages( byte )
   */
  public Iterator<LogMessage> getMessages(byte level)
  {
    return Collections.EMPTY_LIST.iterator();
  }

  public Iterator<LogMessage> getMessages(LogLevel level)
  {
    return Collections.EMPTY_LIST.iterator();
  }

}
