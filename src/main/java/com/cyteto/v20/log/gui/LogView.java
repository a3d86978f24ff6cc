/*
 * Base view that owns the MemoryLog it displays. The append methods either adopt a given MemoryLog
 * as the view's log or copy messages into the view's log. Older-style logs are first converted
 * into a new MemoryLog. clearLog empties the log together with the list of action indexes.
 */
package com.cyteto.v20.log.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class LogView
  extends View
{
  public enum Type
  {
    Simple, Extended
  }

  /**
   * Both constructors overwrite this default with limitTo, and the short constructor passes 0.
   */
  protected int showMoreLimit = 5;
  
  protected List<String> allActionsIndexes = new ArrayList<String>();

  protected boolean closeButton;
  
  protected MemoryLog log;

  public int getShowMoreLimit()
  {
    return showMoreLimit;
  }

  public void setShowMoreLimit(int showMoreLimit)
  {
    this.showMoreLimit = showMoreLimit;
  }

  /** Creates the LogView based on the given log, with a show-more limit of 0 and no close button */
  public LogView( Application application, Log newLog )
  {
    this( application, newLog, 0, false );
  }

  public LogView( Application application, Log newLog, int limitTo, boolean closeButton )
  {
    super( application );
    
    this.showMoreLimit = limitTo;
    this.closeButton = closeButton;
    this.setRef( new UidRef() );
    this.append( newLog, closeButton );
  }

  public void append( Log addlog, boolean closeButton )
  {
    if ( this.log == null )
    {
      // The first MemoryLog passed in is used directly rather than copied, so later messages
      // logged to it also reach this view. Any other log has its messages copied into a new
      // MemoryLog.
      if ( addlog instanceof MemoryLog )
      {
        this.log = (MemoryLog) addlog;
      }
      else
      {
        this.log = new MemoryLog( this.application );
        this.log.logAll( addlog );
      }
    }
    else
    {
      // Once a log exists, every further log is copied into it through logAll.
      this.log.logAll( addlog );
    }
  }

  public MemoryLog getLog()
  {
    return this.log;
  }

  
  public void append( com.cyteto.v20.util.Log addlog )
  {
    MemoryLog newLog = new MemoryLog( this.application );
    LogUtils.old2new( addlog, newLog );
    this.append( newLog, this.closeButton );
  }

  public void append( LogMessage addmessage )
  {
    // Creates the log on first use, so a single message can be appended before any log has been
    // set.
    if ( this.log == null )
    {
      this.log = new MemoryLog( this.application );
    }
    this.log.log( addmessage );
  }

  protected void clearLog()
  {
    this.log.clear();
    this.allActionsIndexes.clear();
  }

}
