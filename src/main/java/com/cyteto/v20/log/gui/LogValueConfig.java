/*
 * Holds the settings of one log value shown by ExtendedLogView: the value name, caption, width,
 * sort order, whether a filter field is shown, and value-based formats. The defaults are width 0,
 * unsorted, filter shown and no formats. Two factories preset the Index column (width 20,
 * ascending) and the Message column (width 700).
 */
package com.cyteto.v20.log.gui;

import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SortOrder;

public class LogValueConfig
{
  private String name;
  
  private LocalizeableObject caption;
  
  public LogValueConfig( String name, LocalizeableObject caption )
  {
    this.setName( name );
    this.setCaption( caption );
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public LocalizeableObject getCaption()
  {
    return caption;
  }

  public void setCaption(LocalizeableObject caption)
  {
    this.caption = caption;
  }
  
  private int width = 0;
  
  public int getWidth()
  {
    return width;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  private SortOrder sortOrder = SortOrder.UNSORTED;
  
  public SortOrder getSortOrder()
  {
    return sortOrder;
  }

  public void setSortOrder(SortOrder sortOrder)
  {
    this.sortOrder = sortOrder;
  }

  /**
   * ExtendedLogView reads this both to decide whether to show a "Value_" field and whether to add
   * a LIKE condition for it.
   */
  private boolean showFilter = true;
  
  public boolean getShowFilter()
  {
    return showFilter;
  }

  public void setShowFilter(boolean showFilter)
  {
    this.showFilter = showFilter;
  }
  
  public static LogValueConfig createIndexValue()
  {
    LogValueConfig lvc = new LogValueConfig( "Index", Loc.name( "Index" ) );
    lvc.setWidth( 20 );
    lvc.setSortOrder( SortOrder.ASCENDING );
    return lvc;
  }
  
  public static LogValueConfig createMessageValue()
  {
    LogValueConfig lvc = new LogValueConfig( "Message", Loc.name( "Message" ) );
    lvc.setWidth( 700 );
    return lvc;
  }
  
  /**
   * Null unless it is set; LogViewConfig sets it for the names Level and LevelName.
   */
  private ValueBasedFormats valueBasedFormats;
  
  public void setValueBasedFormats( ValueBasedFormats valueBasedFormats )
  {
    this.valueBasedFormats = valueBasedFormats;
  }
  
  public ValueBasedFormats getValueBasedFormats()
  {
    return this.valueBasedFormats;
  }
}
