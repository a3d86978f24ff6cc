package com.cyteto.v20.log.base;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.util.LogEntry;

import java.util.Date;

/**
 * A concrete LogMessage that only passes its constructor arguments on to LogMessage.
 */
public class SimpleLogMessage
  extends LogMessage
{
  /**
   * A fixed serial version. Changes to the serialized form must stay compatible or bump this
   * value.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param level
   * @param message
   */
  public SimpleLogMessage(LogLevel level, LocalizeableObject message)
  {
    super(level, message);
  }

  /**
   * @param level
   * @param message
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, String icon)
  {
    super(level, message, icon);
  }

  /**
   * @param level
   * @param message
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, String[] icon)
  {
    super(level, message, icon);
  }

  /**
   * @param level
   * @param message
   * @param exception
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, Throwable exception)
  {
    super(level, message, exception);
  }

  /**
   * 
   * @param level
   * @param message
   * @param exception
   * @param icons
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, Throwable exception, String[] icons)
  {
    super(level, message, exception, icons);
  }
  
  /**
   * @param level
   * @param message
   * @param exception
   * @param icon
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, Throwable exception, String icon)
  {
    super(level, message, exception, icon);
  }

  /**
   * @param level
   * @param message
   * @param time
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, Date time)
  {
    super(level, message, time);
  }

  /**
   * @param level
   * @param message
   * @param time
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, Date time, String[] icons)
  {
    super(level, message, time, icons);
  }

  /**
   * @param level
   * @param message
   * @param time
   */
  public SimpleLogMessage(LogLevel level,
    LocalizeableObject message, Date time, String icon)
  {
    super(level, message, time, icon);
  }

  public SimpleLogMessage(LogEntry logentry)
  {
    // Converts an old-style LogEntry. Its type is mapped to a LogLevel, and its message, exception
    // and icons are carried over unchanged.
    this(LogUtils.newLevel(logentry.getType()), 
      logentry.getMessage(), 
      logentry.getException(),
      logentry.getIcons());
  }

  /**
   * Constructs a SimpleLogMessage based on a BsmException.
   * The message names the class of the exception.
   * @param level Log level of the log message
   * @param bsmex
   */
  public SimpleLogMessage(LogLevel level, BsmException bsmex)
  {
    // The text is the exception's class name under the key "ExceptionType". The exception itself
    // is attached for its stack trace.
    this(level, new LocalizedString("ExceptionType", bsmex.getClass().getName()), bsmex);
  }

}
