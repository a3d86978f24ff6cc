package com.cyteto.v20.log.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;

/**
 * 
 * The class SimpleMemoryLog ships as a ready-to-use implementation of
 * the MemoryLog.
 * <p>
 * 
 */
public class SimpleMemoryLog
  extends MemoryLog
{

  /**
   * Each constructor only passes its arguments to MemoryLog. Storage and querying are all done in
   * MemoryLog.
   */
  public SimpleMemoryLog()
  {
    super();
  }

  /**
   * @param application
   */
  public SimpleMemoryLog(Application application)
  {
    super(application);
  }

  /**
   * @param localTime
   */
  public SimpleMemoryLog(LocalTime localTime)
  {
    super(localTime);
  }

  /**
   * The name is a LocalizedString here, not any LocalizeableObject.
   */
  public SimpleMemoryLog(Application application, LocalizedString name)
  {
    super(application, name);
  }

}
