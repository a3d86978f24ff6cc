package com.cyteto.v20.log.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ordered list of value configs, which ExtendedLogView turns into columns and filter
 * fields, plus a flag for the level filter row. Configs for Level or LevelName get level formats
 * when they are added.
 */
public class LogViewConfig
{
  private boolean showLogLevelFilter = true;

  private Application application;

  public LogViewConfig( Application application )
  {
    this.application = application;
  }

  private List<LogValueConfig> valueConfigs = new ArrayList<LogValueConfig>();

  public boolean getShowLogLevelFilter()
  {
    return showLogLevelFilter;
  }

  public void setShowLogLevelFilter( boolean showLogLevelFilter )
  {
    this.showLogLevelFilter = showLogLevelFilter;
  }

  public List<LogValueConfig> getValueConfigs()
  {
    return valueConfigs;
  }

  public void addValueConfig( LogValueConfig logValueConfig )
  {
    // Replaces any formats already set on a Level or LevelName config with formats built from the
    // current VisualConfig.
    if ( logValueConfig.getName().equals( "Level" )
      || logValueConfig.getName().equals( "LevelName" ) )
    {
      VisualConfig visual = VisualConfig.getInstance( this.application );
      logValueConfig.setValueBasedFormats( LogLevel.createValueBasedFormats(
        visual ) );
    }
    valueConfigs.add( logValueConfig );
  }

  public void add( String... valuenames )
  {
    for ( String valuename : valuenames )
    {
      this.addValueConfig( new LogValueConfig( valuename, Loc.name( valuename ) ) );
    }
  }

  /**
   * Searches in list order and returns the first config with a matching name, or null when there
   * is none.
   */
  public LogValueConfig get( String valuename )
  {
    for ( LogValueConfig lvc : this.valueConfigs )
    {
      if ( J.equal( lvc.getName(), valuename ) )
      {
        return lvc;
      }
    }
    
    return null;
  }

}
