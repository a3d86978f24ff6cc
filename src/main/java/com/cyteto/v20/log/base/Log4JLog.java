package com.cyteto.v20.log.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.util.LogUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Priority;

/**
 * The class Log4JLog implements a Log, which internally uses a log4j Logger. By
 * default, log identifies LogMessage objects by their LogLevel and converts
 * it into a log4j priority. However, it also can be configured to write out a
 * fixed pre-configured log priority, which is independent from the LogLevel
 * identified with the LogMessage to be logged.
 * <p>
 * 
 */

public class Log4JLog extends AbstractLog implements ApplicationComponent
{
  /**
   * All output goes to this logger. Nothing is kept for getMessages.
   */
  private Logger log4j;

  private Translator translator;

  /**
   * When non-null, this priority overrides the message level for every message.
   */
  private Priority fixedPriority;

  public Log4JLog(LocalTime localTime, BsmLogger category, Translator translator)
  {
    super(localTime, null);
    this.log4j = category.getLogger();
    this.translator = translator;
  }

  public Log4JLog(LocalTime localTime, Logger category, Translator translator)
  {
    super(localTime, null);
    this.log4j = category;
    this.translator = translator;
  }

  /**
   * @param category
   * @param fixedPriority
   */
  public Log4JLog(LocalTime localTime, String category, Priority fixedPriority, Translator translator)
  {
    super(localTime, null);
    // The logger is looked up by category name. Only this constructor sets a fixed priority.
    this.log4j = BSM.getLogger(category);
    this.translator = translator;
    this.fixedPriority = fixedPriority;
  }

  @Override
  public void log(LogMessage logmessage)
  {
    if (logmessage.getTime() == null)
    {
      if (localTime != null)
      {
        // Fills in a missing timestamp the same way CompoundLog does. The message object itself is
        // modified.
        logmessage.setTime(localTime.now().getTime());
      }
      else
      {
        logmessage.setTime(new Date());
      }
    }
   
    // Translation happens here, at log time, with this log's translator.
    String text = logmessage.getMessage().toString(this.translator);

    Priority p = this.fixedPriority;
    if (p == null)
    {
      // Without a fixed priority, the message level is mapped to a log4j priority.
      p = LogUtils.log4jPriority(logmessage.getLevel());
    }
    this.log4j.log(p, text, logmessage.getException());
  }

  @Override
  public Iterator<LogMessage> getMessages()
  {
    // Messages are handed to log4j and not kept, so all queries return empty iterators.
    return Collections.EMPTY_LIST.iterator();
  }

  @Override
  public Iterator<LogMessage> getMessages(byte level)
  {
    return Collections.EMPTY_LIST.iterator();
  }

  @Override
  public Iterator<LogMessage> getMessages(LogLevel level)
  {
    return Collections.EMPTY_LIST.iterator();
  }

}
