/*
 * Holds the rows of a form section together with its caption and layout settings. Rows are stored
 * under their insertion index as the string keys "0", "1" and so on, and the linked map keeps that
 * order.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.pojo.Exclude;
import com.cyteto.v20.pojo.FieldName;

import java.util.LinkedHashMap;

public class FieldSet extends LinkedHashMap< String, Row > implements CellElement
{
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Counter for the next row key; it only grows, so keys stay unique.
   */
  @Exclude
  private int rowIndex = 0;
  

  @FieldName("_caption")
  public String caption;
  

  @FieldName("_xtype")
  public String xtype = "fieldset";
  
  
  @FieldName ( "_colspan" )
  public Integer colspan;
  
  
  @FieldName ( "_rowspan" )
  public Integer rowspan;
  
  
  @FieldName ( "_border" )
  public Boolean border;
  
  
  @FieldName ( "_collapsible" )
  public Boolean collapsible;
  
  
  @FieldName ( "_padding" )
  public Integer padding;
  
  
  @FieldName ( "_desc" )
  public Label description;
  
  
  @FieldName ( "_collapsed" )
  public Boolean collapsed;
  
  
  @FieldName ( "_stateful" )
  public Boolean stateful;
  
  
  public void addRow( Row rowJson )
  {
    put( "" + rowIndex, rowJson );
    ++rowIndex;
  }
  

  /**
   * Creates an empty Row, stores it under the next index and returns it for filling.
   */
  public Row addRow()
  {
    Row row = new Row();
    addRow( row );
    return row;
  }
  
  
  @Override
  public void setRowspan( int rowspan )
  {
    this.rowspan = rowspan;
  }
  
  
  @Override
  public void setColspan( int colspan )
  {
    this.colspan = colspan;
  }


}
