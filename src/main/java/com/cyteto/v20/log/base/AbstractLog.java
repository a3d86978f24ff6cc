/*
 * Supplies the convenience methods of Log on top of one abstract log(LogMessage). Every level
 * shortcut and overload wraps its arguments in a LogMessage and passes it to that method, so a
 * subclass only decides what happens to a finished message. logAll replays another log's messages
 * through the same method. The class also keeps a name and a LocalTime, which subclasses in this
 * package read to stamp messages that have no time.
 */
package com.cyteto.v20.log.base;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;

import java.util.Iterator;

/**
 * The class AbstractLog simplifies the implementation of a Log<p>
 * 
 * Subclasses must implement the method
 *    public void log( LogMessage msg );
 */
public abstract class AbstractLog
  implements Log
{

  /**
   * May be null, as the no-argument constructor leaves it; CompoundLog and Log4JLog then stamp
   * untimed messages with new Date() instead.
   */
  protected LocalTime localTime;

  protected AbstractLog()
  {
    this(null, null);
  }

  public AbstractLog(LocalTime localTime, LocalizeableObject name)
  {
    this.localTime = localTime;
    this.name = name;
  }

  /** 
   * @see com.cyteto.v20.log.Log#logAll( com.cyteto.v20.log.Log )
   */
  public void logAll(Log log)
  {
    // Reads every message from the given log's iterator and sends each through this log's own
    // log(LogMessage), so subclass handling applies. A log whose getMessages returns an empty
    // iterator, as CompoundLog and Log4JLog do, adds nothing.
    Iterator<LogMessage> i = log.getMessages();

    while (i.hasNext())
    {
      LogMessage logmessage = i.next();
      log(logmessage);
    }
  }

  /** 
   * @see com.cyteto.v20.log.Log#log( com.cyteto.v20.log.LogMessage )
   */
  public abstract void log(LogMessage message);

  /** 
   * @see com.cyteto.v20.log.Log#log( com.cyteto.v20.common.constants.LogLevel, com.cyteto.v20.locale.LocalizeableObject )
   */
  public void log(LogLevel level, LocalizeableObject text)
  {
    LogMessage message = new LogMessage(level, text);

    log(message);
  }

  /** 
   * @see com.cyteto.v20.log.Log#log( com.cyteto.v20.common.constants.LogLevel, com.cyteto.v20.locale.LocalizeableObject, java.lang.Throwable )
   */
  public void log(LogLevel level, LocalizeableObject text, Throwable ex)
  {
    LogMessage message = new LogMessage(level, text, ex);

    log(message);
  }

  private LocalizeableObject name;

  /**
   * @see com.cyteto.v20.log.Log#getName()
   */
  public LocalizeableObject getName()
  {
    return name;
  }

  /**
   * @see com.cyteto.v20.log.Log#setName( com.cyteto.v20.locale.LocalizeableObject )
   */
  public void setName(LocalizeableObject name)
  {
    this.name = name;
  }

  public void debug(LocalizeableObject text)
  {
    log(LogLevel.DEBUG, text);
  }

  public void error(LocalizeableObject text)
  {
    log(LogLevel.ERROR, text);
  }

  public void error(LocalizeableObject text, Throwable ex)
  {
    log(LogLevel.ERROR, text, ex);
  }

  public void info(LocalizeableObject text)
  {
    log(LogLevel.INFO, text);
  }

  public void warn(LocalizeableObject text)
  {
    log(LogLevel.WARNING, text);
  }

  public void warn(LocalizeableObject text, Throwable ex)
  {
    log(LogLevel.WARNING, text, ex);
  }

  public void log(LogLevel level, Throwable t)
  {
    // A BsmException supplies its own localizable message object; any other Throwable has its
    // localized message text wrapped as untranslated. For example, an exception with text "x" is
    // logged as untranslated "x" at the given level.
    log(level, t instanceof BsmException
      ? ((BsmException)t).getMessageObject()
      : Loc.untranslated( t.getLocalizedMessage() ));
  }
  
  public void log(Throwable t)
  {
    // Picks the message text the same way as the method above, with the level fixed to ERROR.
    log(LogLevel.ERROR, 
        t instanceof BsmException
            ? ((BsmException)t).getMessageObject()
            : Loc.untranslated( t.getLocalizedMessage() ));
  }
  
  public void log(LogLevel level, LocalizeableObject text, String[] icon, Exception stacktrace)
  {
    // The LogMessage constructor takes the exception before the icons, the reverse of this
    // method's parameter order.
    LogMessage message = new LogMessage(level, text, stacktrace, icon);
    log(message);
  }

  public void log(LocalizeableObject text, Exception stacktrace)
  {
    LogMessage message = new LogMessage(LogLevel.ERROR, text, stacktrace);
    log(message);
  }

  public void log(LogLevel level, LocalizeableObject text, String[] icon)
  {
    LogMessage message = new LogMessage(level, text, icon);
    log(message);
  }

  public void log(LogLevel level, LocalizeableObject text, String icon)
  {
    LogMessage message = new LogMessage(level, text, icon);
    log(message);
  }

}
