/*
 * Describes one form or grid field for the client, filled from a FieldDescription by the
 * four-argument constructor. The constructor picks the xtype first, and every later branch depends
 * on it. Number and money types get a unit and a format from createNumberFormat, and durations get
 * one sub-field per enabled unit. Strings get a length, lists and links get buttons and list
 * settings, and non-column fields get pixel sizes. It ends with cleanUp, which resets blank,
 * too-small or neutral values to null; the no-argument constructor leaves everything null, and
 * sub-fields built with it never pass through cleanUp.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ExtUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.List;

public class Field implements CellElement
{

  /**
   * Assigned first by the constructor (or by setXtype), because every later branch of the
   * constructor reads it.
   */
  @FieldName("xtype")
  private Xtype xtype;

  public String name;

  public String tooltip;

  public Boolean confirmable;

  public String stateId;

  public Integer height;

  public Integer width;

  public Integer dropDownWidth;

  public Integer colspan;

  public Integer rowspan;

  public String unit;

  public String format;

  /**
   * Sub-fields: for a DURATION field, one entry per enabled unit in the order hours, days, months;
   * addField appends to it and creates the list on first use.
   */
  public List< Field > fields;

  /**
   * Scale set on duration sub-fields, e.g. 3600.0 for the hours entry, or 1 / 8 = 0.125 for days
   * at 8 hours per day; cleanUp resets 0.0 and 1.0 to null.
   */
  public Double factor;

  public Integer maxLength;

  public String linkPrefix;

  public Boolean isLink;

  public Boolean navigateable;


  public String url;

  public String html;

  public String caption;

  public Boolean simple;

  public Boolean hasOpenAction;

  public Boolean sortableColumns;

  public Boolean selectable;

  public Boolean orderRows;

  /**
   * Count of empty rows offered for new entries; it stays null when the list is disabled for a
   * non-persistent document, and cleanUp resets values below 1.
   */
  public Integer newRows;
  
  public String groupField;

  public Boolean attached;

  public String groupHeaderTpl;

  /**
   * Lower-cased button names, filled by setButtons.
   */
  public List< String > buttons;

  /**
   * Cached by getExchange so the component lookup runs once per Field.
   */
  private MoneyExchange exchange;
  
  
  public Field()
  {
    
  }
  
  
  public Field( Application app, Document document, FieldDescription config, boolean forColumn )
  {
    
    xtype = Xtype.getXtype( config );

    name = config.getName();

    // Only lists and links carry a state id.
    if( xtype.isList() || xtype.isLink() )
    {
      stateId = config.getStateId();
    }

    // Money and numeric types share the format logic; for MONEY, createNumberFormat ignores the
    // configured format and takes the precision from the currency unit.
    if( xtype == Xtype.MONEY || xtype.isNumber() )
    {
      unit = config.getUnit();
      format = createNumberFormat( config, app );
      
    }

    if( xtype == Xtype.DURATION )
    {
      fields = new ArrayList<>();
      if( config.showHours() )
      {
        Field sub = new Field();
        sub.setXtype( Xtype.TIME );
        // Hours become a TIME sub-field with a factor of 3600.0.
        sub.factor = 3600.0;
        fields.add( sub );
      }
      
      if( config.showDays() )
      {
        Field sub = new Field();
        // With 8 hours per day the factor is 1 / 8 = 0.125; the fallback pattern keeps three
        // decimals when createNumberFormat yields none.
        double hoursPerDay = config.getHoursPerDay();
        sub.factor = 1.0 / hoursPerDay;
        sub.unit = app.getCaption( "Value.DurationFormat", "2" );
        sub.format = createNumberFormat( config, app );
        if ( sub.format == null ) sub.format = "#,##0.000";
        fields.add( sub );
      }
      
      if( config.showMonths() )
      {
        Field sub = new Field();
        // Hours per month come from the system property HoursPerMonth, 160.0 when unset, giving a
        // factor of 1 / 160 = 0.00625.
        double hoursPerMonth = app.getSystemProperty( "HoursPerMonth",
          new com.cyteto.v20.document.Value( 160.0 ) ).doubleValue();
        sub.factor = 1.0 / hoursPerMonth;
        sub.unit = app.getCaption( "Value.DurationFormat", "4" );
        sub.format = createNumberFormat( config, app );
        if ( sub.format == null ) sub.format= "#,##0.000";
        fields.add( sub );
      }
    }
    
    if( xtype.isString() )
    {
      this.maxLength = config.getSize();
    }
    
    if( xtype == Xtype.HREF )
    {
      this.linkPrefix = config.getLinkPrefix();
      this.isLink = config.isLink();
    }

    Buttons buttons = config.getButtons();

    // Links get buttons both as a column and as a field; lists get them only outside a column.
    if( xtype.isLink() || ( !forColumn && xtype.isList() ) )
    {

      setButtons( buttons );
      
    }
    
    // A link whose buttons turn goto off is marked as not navigable; cleanUp resets true, so only
    // false remains.
    if( xtype.isLink() && buttons != null && !buttons.getGoto() ) 
    {
      navigateable = false;
    }

    if( !forColumn && xtype.isList() )
    {
      ListConfig listConfig = config.getListConfig();

      caption = config.getCaption().toString( app );

      // A list whose default type is STRING is treated as simple.
      if( config.getDefaultType() == ValueType.STRING )
      {
        simple = true;
      }

      if( simple != null && simple )
      {
        // buttons may be null here, as above, so a simple list without a buttons config depends on
        // the value selection alone.
        if( ( buttons != null && buttons.getNew() ) || !config.hasValueSelection() )
        {
          newRows = 1;
        }
        if( listConfig.getOpenAction() != null )
        {
          hasOpenAction = true;
        }
      }
      else
      {
        // A non-simple list leaves newRows null when the document exists, is not yet persistent,
        // and the list config asks to be disabled in that state.
        if( document != null
          && !document.getChangeState().isPersistent()
          && listConfig.getDisableIfNotPersistent() )
        {
          // Do not set newRows
        }
        else
        {
          // Otherwise: Set number of new rows
          newRows = listConfig.getNewRows();
        }
      }

      groupField = listConfig.getGroupField();
      orderRows = listConfig.getOrderRows();
      sortableColumns = listConfig.getSortableColumns();
      height = listConfig.getHeight();
      width = listConfig.getWidth();
      attached = listConfig.getAttachedToView();
      groupHeaderTpl = listConfig.getGroupHeaderTemplate();
    }

    // Pixel sizes are computed only for standalone fields; sizes already taken from the list
    // config win, because each step runs only while its value is still null.
    if( !forColumn )
    {
      
      if( height == null )
      {
        Integer rows = config.getTextRows();
        // Only multi-line text gets a height; a single row keeps the default.
        if( rows != null && rows.intValue() > 1 )
        {
          height = ExtUtils.textRowsIntoPixels( rows );
        }
      }
      
      if( width == null )
      {

        Integer cols = config.getTextColumns();

        // Single-value selections take their width from the document's Width property for this
        // field, otherwise from the system property DefaultSelectionWidth, which is 200 when
        // unset.
        if( !xtype.isList() && config.hasValueSelection() )
        {

          com.cyteto.v20.document.Value widthValue = document.getProperty( name, "Width" );

          if( widthValue != null )
          {
            width = widthValue.intValue();
          }
          else
          {
            width = com.cyteto.v20.document.Value.toInt( System.getProperty( "DefaultSelectionWidth", "200" ) );
          }

        }
        else if( cols != null || xtype.isString() )
        {

          // A missing or one-column setting falls back to 50 columns; a resulting width under 200
          // pixels is dropped.
          if( cols == null || cols.intValue() <= 1 )
          {
            cols = 50;
          }
          
          width = ExtUtils.textColumnsIntoPixels( cols );
          if ( width.intValue() < 200 ) width = null;
        }

      }

      if( dropDownWidth == null )
      {

        // Drop-down width uses the same lookup with the DropDownWidth property and a default of
        // 300.
        if( !xtype.isList() && config.hasValueSelection() )
        {

          com.cyteto.v20.document.Value widthValue = document.getProperty( name, "DropDownWidth" );

          if( widthValue != null )
          {
            dropDownWidth = widthValue.intValue();
          }
          else
          {
            dropDownWidth = com.cyteto.v20.document.Value.toInt( System.getProperty( "DefaultDropDownWidth", "300" ) );
          }

        }
      }
    }

    tooltip = config.getTooltip();
    
    cleanUp();
    
  }
  
  
  /**
   * Resets to null every value that carries no information: blank strings, sizes under 16 pixels,
   * spans under 2, formats shorter than 2 characters, empty lists, factors of 0.0 or 1.0, and
   * false flags. sortableColumns, selectable and navigateable work the other way round: true is
   * reset and only false is kept. A false isLink also clears linkPrefix.
   */
  private void cleanUp()
  {

    if( tooltip != null && tooltip.trim().length() < 1 ) tooltip = null;
    
    if( confirmable != null && !confirmable ) confirmable = null;
    
    if( stateId != null && stateId.trim().length() < 1 ) stateId = null;
    
    if( height != null && height < 16 ) height = null;
    if( width != null && width < 16 ) width = null;
    if( dropDownWidth != null && dropDownWidth < 16 ) dropDownWidth = null;
    
    if( colspan != null && colspan < 2 ) colspan = null;
    if( rowspan != null && rowspan < 2 ) rowspan = null;
    
    if( unit != null && unit.trim().length() < 1 ) unit = null;
    if( format != null && format.trim().length() < 2 ) format = null;
    if( fields != null && fields.size() < 1 ) fields = null;
    if( factor != null && ( factor == 0.0 || factor == 1.0 ) ) factor = null;

    if( maxLength != null && maxLength < 1 ) maxLength = null;
    if( linkPrefix != null && linkPrefix.trim().length() < 1 ) linkPrefix = null;
    if( isLink != null && !isLink ) linkPrefix = null;
    if( url != null && url.trim().length() < 1 ) url = null;
    
    if( html != null && html.trim().length() < 1 ) html = null;
    if( caption != null && caption.trim().length() < 1 ) caption = null;
    if( simple != null && !simple ) simple = null;
    if( hasOpenAction != null && !hasOpenAction ) hasOpenAction = null;
    if( sortableColumns != null && sortableColumns ) sortableColumns = null;
    if( selectable != null && selectable ) selectable = null;
    if( orderRows != null && !orderRows ) orderRows = null;
    if( newRows != null && newRows < 1 ) newRows = null;
    if( groupField != null && groupField.trim().length() < 1 ) groupField = null;
    
    if( buttons != null && buttons.size() < 1 ) buttons = null;
    if( attached != null && !attached ) attached = null;
    if( navigateable != null && navigateable ) navigateable = null;

  }
  
  
  /**
   * Starts from the configured number format and precision, but MONEY replaces both: the pattern
   * becomes #,##0 and the precision comes from the exchange for the configured unit. A positive
   * precision appends a point and that many zeros unless the pattern already has a point. For
   * example, precision 2 with no format gives #,##0.00, while 0.0 stays 0.0. With no format and no
   * positive precision the result is null.
   */
  private String createNumberFormat( FieldDescription config, Application app )
  {

    String format = config.getNumberFormat();
    Integer precision = config.getPrecision();

    if( xtype == Xtype.MONEY )
    {
      format = "#,##0";
      precision = getExchange( app ).getPrecision( config.getUnit() );
    }

    if( precision != null && precision > 0 )
    {
      if( format == null ) format = "#,##0";
      if( format.indexOf( '.' ) == -1 )
      {
        format = format + ".";
        for( int i = 0; i < precision; ++i )
          format = format + "0";
      }
    }

    return format;

  }


  /**
   * Looks up the MoneyExchange component on first use and reuses it afterwards.
   */
  private MoneyExchange getExchange( Application application )
  {

    if ( exchange == null )
    {
      exchange = application.getComponentOfType( MoneyExchange.class );
    }

    return exchange;

  }

  

  /**
   * Sets the action buttons.
   * 
   * @param buttons The action buttons.
   */
  public void setButtons( Buttons buttons )
  {
    // Replaces any earlier list; each button adds its enum name in lower case.
    this.buttons = new ArrayList<>();
    for( com.cyteto.v20.gui.layouts.Button button : J.iterable( buttons ) )
    {
      this.buttons.add( button.name().toLowerCase() );
    }
  }

  
  
  public void setXtype( Xtype xtype )
  {
    this.xtype = xtype;
  }
  

  public Xtype getXtype()
  {
    return xtype;
  }
  
  
  
  
  /**
   * The field's inputType attribute. 
   * Use values like text/password/checkbox etc.
   */
  @Deprecated
  public String inputType;
  
  
  /**
   * Deprecated type holder; setType stores the enum constant's name, e.g. area.
   */
  @Deprecated
  @FieldName("type")
  private String type;
  
  

  @Deprecated
  public void setType( FieldType type )
  {
    this.type = type.name();
  }

  

  @Deprecated
  public String getType()
  {
    return type;
  }


  
  @Override
  public void setRowspan ( int rowspan )
  {
    this.rowspan = rowspan;
  }
  

  
  @Override
  public void setColspan( int colspan )
  {
    this.colspan = colspan;
  }

  
  public void setConfirmable( Boolean confirmable )
  {
    this.confirmable = confirmable;
  }
  

  public void setGridGroupHeaderTemplate( String groupHeaderTpl )
  {
    this.groupHeaderTpl = groupHeaderTpl;
  }


  /**
   * Appends a sub-field and creates the list on first use.
   */
  public void addField( Field field )
  {
    if( fields == null ) fields = new ArrayList<>();
    fields.add( field );
  }
  



}


// vim: ts=2:sw=2:expandtab
