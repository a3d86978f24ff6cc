/*
 * Shows a log as a list of messages with a filter panel above it. The constructor points a
 * LogDatastoreFacade at the view's MemoryLog, so the list is filled by running a Query for
 * "LogMessage" documents. update() stores the query result in the "Messages" field and then
 * rebuilds the whole layout. The Filter button calls filter(), which builds a fresh query from the
 * "Value_" and "Filter_" fields and calls update() again. Columns and filter fields come from a
 * LogViewConfig, or from a default set of six columns when none is given.
 */
package com.cyteto.v20.log.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.action.MicroCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.util.LogDatastoreFacade;

import java.util.ArrayList;
import java.util.List;

/** The LogView slightly extended with filters and search string */
public class ExtendedLogView
  extends LogView
{
  
  /**
   * Query target for every update(); it is built once, over the MemoryLog that the LogView
   * constructor set up.
   */
  private Datastore datastore;

  private LogViewConfig config;
  
  /**
   * Replaced as a whole by filter(), never modified in place, so conditions from earlier filters
   * do not carry over.
   */
  private Query query;

  public ExtendedLogView( Application application, Log newLog, boolean closeButton, LogViewConfig config )
  {
    super( application, newLog );
    // Starts with no conditions, so the first display lists every message.
    this.query = Query.create( false, "LogMessage" );
    
    this.config = config == null ? createDefaultConfig() : config;
    

    DocumentPoolConfig documentpoolconfig = DocumentPoolConfig.getInstance();
    // super.log is only set after the super constructor has run append(), so the facade must be
    // built here, after that call.
    this.datastore = new LogDatastoreFacade( application, super.log, documentpoolconfig );
    
    // The field starts as an empty read-only list, so rows cannot be edited from the view, and
    // update() fills it from the query.
    ValueList valuelist = new ValueList();
    this.getDocument().addValue( "Messages", new Value(valuelist) );
    this.getDocument().setProperty( 
        "Messages", 
        FieldProperty.ForceReadOnlyList, 
        true );

    this.getDocument().setProperty(
        "Messages", 
        "AllowedDocumentType", 
        "Log.LogMessage" );
    
    CollectionField ac = new CollectionField( this.getDocument(), "Messages" );
    ac.setStyle( ListStyle.List );
    
    update();
  }
  
  /**
   * Builds the default columns in display order: Timestamp, LevelName, Message, Exception,
   * ExceptionMessage and StackTrace. LevelName gets the LogLevel value-based formats, so levels
   * are drawn according to the visual configuration.
   */
  private LogViewConfig createDefaultConfig()
  {
    LogViewConfig config = new LogViewConfig( application );
    
    addColumn( config, "Timestamp" );
    LogValueConfig levelcolumn = addColumn( config, "LevelName" );
    
    VisualConfig visual = VisualConfig.getInstance( this.application );
    ValueBasedFormats vbf = LogLevel.createValueBasedFormats( visual );
    
    levelcolumn.setValueBasedFormats( vbf );
    
    addColumn( config, "Message" );
    addColumn( config, "Exception" );
    addColumn( config, "ExceptionMessage" );
    addColumn( config, "StackTrace" );
    
    
    return config;
  }
  
  
  /**
   * The caption is the localized name of the value name; the config is returned so the caller can
   * tune it further.
   */
  private LogValueConfig addColumn(LogViewConfig config, String valuename)
  {
    LogValueConfig lvc = new LogValueConfig( valuename, Loc.name( valuename ) );
    config.addValueConfig( lvc );
    return lvc;
  }

  /**
   * Creates one VALUE column per value config, in config order, using its name, caption, sort
   * order and formats.
   */
  private ColumnConfig createColumnConfig()
  {
    SimpleColumnConfig columnconfig = new SimpleColumnConfig(this.application);
    
    for( LogValueConfig lvc : this.config.getValueConfigs() )
    {
      ListColumn lc = new ListColumn(
        lvc.getName(), 
        lvc.getCaption(), 
        lvc.getSortOrder(), 
        null, 
        lvc.getValueBasedFormats(), 
        ColumnType.VALUE, 
        null, 
        false, 
        null, 
        null);
      columnconfig.add(lc);
    }
    
    return columnconfig;
  }
  
  private void update()
  {
    Document document = this.getDocument();
    
    // Runs the query again on each call, so the list reflects the current filter and the current
    // log contents.
    document.set(  
        "Messages", 
        this.datastore.query( this.query ).getCollection() );

    // Removes the previous components; without this each update would add a second copy of the
    // layout.
    this.clear();
    
    Geometry g = new Geometry();
    
    TableComponent filtertable = addTable( "FilterTable", g );
    filtertable.setComponentSpacing( 2 );
    g = g.newLine();
    Geometry fg = new Geometry();
    TableComponent logvaluetable = null;
    Geometry lvg = new Geometry();
    
    // The inner table exists exactly when one of the two blocks below can use it, so neither block
    // ever receives a null table.
    if( J.notEmpty( this.config.getValueConfigs() ) || this.config.getShowLogLevelFilter() )
    {
      logvaluetable = addTable( "LogValueTable", fg, filtertable );
      fg = fg.newLine();
      addLabel( lvg, Loc.system( "Filter" ), logvaluetable ).setBold( true );
      lvg = lvg.newLine();
    }
    
    if( this.config.getShowLogLevelFilter() )
    {
     addLabel( lvg, Loc.system("LogLevel"), logvaluetable );
     lvg = lvg.next();
     TableComponent leveltable = addTable( "LogLevelTable", lvg, logvaluetable );
     leveltable.setComponentSpacing( 3 );
     lvg = lvg.newLine();
     
     Geometry llg = new Geometry(); 
     // Adds one label and checkbox per level. A "Filter_" field is added, defaulting to true, only
     // when it is missing, so the user's choices survive each rebuild.
     for( LogLevel ll : LogLevel.all() )
     {
       addLabel( llg, ll.getName(), leveltable );
       String fieldname = "Filter_" + ll.getName();
       if( !document.has( fieldname ) )
       {
         document.addValue( fieldname, new Value( true ) );
       }
       
       addField( llg.move( 0, 1 ), fieldname, leveltable );
       llg = llg.next();
     }
     
    }
    
    if( J.notEmpty( this.config.getValueConfigs() ) )
    {
      // Only configs with showFilter get a "Value_" input field; filter() reads the same names, so
      // the two loops must stay in step.
      for( LogValueConfig lv : this.config.getValueConfigs() )
      {
        if( lv.getShowFilter() )
        {
          addLabel( lvg, lv.getCaption(), logvaluetable );
          addField( lvg.move(1, 0), "Value_" + lv.getName(), logvaluetable );
          lvg = lvg.newLine();
        }
      }
    }


    MicroCallback fb = new  MicroCallback( this )
    {
      @Override
      public void callback()
      {
        ExtendedLogView.this.filter();
      }
    };
    
    addButton( fg.next(), Loc.system( "Filter" ), null, null, fb, filtertable.getName() );


    // In the gui5 branch the messages field sits in its own table beside an empty label; the other
    // branch places it straight on the main grid.
    if( application.gui5() )
    {
      TableComponent messagetable = addTable( "MessageTable", g );
      messagetable.setComponentSpacing( 2 );
      g = g.newLine();
      Geometry mg = new Geometry();
      addLabel( mg, "", messagetable );
      mg = mg.next();
      FieldComponent messagesfield = addField( mg, "Messages", messagetable );
      ColumnConfig columnconfig = createColumnConfig();
      messagesfield.setColumnConfig( columnconfig );
      
    }
    else
    {
      FieldComponent messagesfield = addField( g, "Messages" );
      
      ColumnConfig columnconfig = createColumnConfig();
  
      messagesfield.setColumnConfig( columnconfig );
    }
    
    redisplay();
  }
  

  /**
   * Each filter that is shown and not empty adds a case-insensitive condition, for example Message
   * LIKE the typed text. All such conditions are added to the same query.
   */
  protected void filter()
  {
    this.query = Query.create( false, "LogMessage" );

    query.setCaseSensitive( false );

    if( J.notEmpty( this.config.getValueConfigs() ) )
    {
      for( LogValueConfig lv : this.config.getValueConfigs() )
      {
        if( lv.getShowFilter() )
        {
          Value value = this.getDocument().get( "Value_" + lv.getName() );
          if( !value.isNull() )
          {
            query.add( Query.exp( lv.getName(), "LIKE", value ) );
          }
        }
      }
    }
    
    // Level conditions are built only when the document has the field named in this check. Each
    // checked level becomes Level = its ordinal, and these are joined with OR: with DEBUG and
    // ERROR checked, only those two levels match.
    if( this.getDocument().has( "Filter_" + LogLevel.INFO ) )
    {
      List<QueryExpression> levels = new ArrayList<QueryExpression>();
      
      for( LogLevel ll : LogLevel.all() )
      {
        String fieldname = "Filter_" + ll.getName();
        if( this.getDocument().booleanValue( fieldname ) )
        {
          levels.add( Query.exp( "Level", "=", new Value(ll.getOrdinal()) ) );
        }
      }
      
      query.add( Query.or( levels ) );
    }
    
    // Reruns the new query and rebuilds the layout with the filtered list.
    update();
  }
  
 
}
