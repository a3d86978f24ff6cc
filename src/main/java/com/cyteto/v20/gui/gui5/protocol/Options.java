/*
 * Builds the per-ref drop-down options sent with a reply. sendOptions walks the requested field
 * names of a view, reports unknown names as errors and calls setOptions for fields that have
 * options. setOptions registers a grid structure for the field's columns in the Structures passed
 * to the constructor. It then appends the option values to the list kept under the ref, which
 * getFieldsArray creates on first use.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.legacy.LegacyValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigCustom;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigString;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigUtil;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.views.EmptyView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.pojo.Exclude;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Represents a Json structure holding the 
 * options for the fields.
 * 
 *
 */
public class Options extends LinkedHashMap< Gui5Ref, OptionsForRef >
{
  private static final long serialVersionUID = 1L;
  
  
  @Exclude
  private Structures structure;
  
  
  public Options( Structures structure )
  {
    this.structure = structure;
  }
  
  
  /**
   * Sends the options for the given fields of the view
   * (all fields of the view if none are given).
   * 
   * @param application The application.
   * @param view        The view.
   * @param ref         The ref.
   * @param fields      The fields for which to send options.
   * @param reply       The reply object to add to. 
   */
  public static void sendOptions( 
    Application application, 
    Gui5EnabledView view,
    Gui5Ref ref,
    Iterable< String > fields,
    Reply reply )
  {
          
    Options optionsJson = reply.getOptions();
    
    // An EmptyView gets neither options nor problems.
    if ( !( view instanceof EmptyView ) )
    {
      
      if ( fields == null )
      {
        fields = view.getFieldNames();
      }
      
      for ( String name : fields )
      {
        if ( view.hasField( name ) )
        {        
          // Known fields without options are skipped without any report.
          if ( view.hasOptions( name ) )
          {
            DropDownOptions dropDownOptions = view.getDropDownOptions( name );
            optionsJson.setOptions( ref, application.getClientId(), name, application, dropDownOptions );
          }
        }
        else
        {
            // An unknown field name does not stop the loop; each one adds an Error problem to the
            // reply.
            Problem problem = new Problem();
            problem.ref = ref;
            problem.message = Phrase
              .notAvailable( Loc.name( "field" ).append( name ) )
              .toString( application );
            problem.setSeverity( Severity.Error );
            reply.addProblem( problem );
        }
        
      }
    
    }
 
    
  }
  
  
  
  
  
  
  /**
   * Returns the column setup for a field's options, or null if the view lacks the field. For
   * document-link values a caption column is inserted first, unless the config is a plain string
   * config.
   */
  private ColumnConfigCustom getColumns( Gui5EnabledView view, String name )
  {
 
    if ( view.hasField( name ) )
    {
      
      ColumnConfig config = ColumnConfigUtil.columnConfig( view, name, null );
      
      ColumnConfigCustom custom = ColumnConfigCustom.get( config );
      
      com.cyteto.v20.document.Value fieldValue = view.getFieldValue( name );
      
      if ( fieldValue != null && fieldValue.getType() == LegacyValueType.DOCUMENT_LINK )
      {
        if ( !( config instanceof ColumnConfigString ) )
        {
          custom.add( 0, ColumnConfigUtil.columnCaption( false ) );
        }
      }
      
      return custom;
      
    }
    
    return null;
    
  }
  
  
  /**
   * Helper function taking all the options
   * to create the field structure for an option.
   */
  
  private void setOptions( 
      
    Gui5Ref ref, 
    String clientId, 
    String fieldName, 
    Application application,
    DropDownOptions dropDownOptions 
    
  )
  {
    
    
    // The view is looked up again from the application; a BsmException is logged and, like a
    // missing view or field, ends the call without adding anything.
    Gui5EnabledView view = null;
    
    try
    {
      view = ( (Gui5Application)application ).getView( ref, false );
    }
    catch( BsmException ex )
    {
      application.log( ex );
    }
    
    
    if ( view == null || !view.hasField( fieldName ) )
    {
      return;
    }
        
    
    ColumnConfigCustom columnConfig = getColumns( view, fieldName );
    
    if ( columnConfig == null )
    {
      return;
    }
    
    Structure columnStructure = new Structure();
    
    // The key Grid/<ref>/<field> ties this column layout to the field's options.
    structure.put( new Gui5Ref( "Grid/" + ref + "/" + fieldName ), columnStructure );
    
    List< Column > cols = columnStructure.getColumns();
    
    
    for ( ListColumn config : columnConfig.getColumns() )
    {
            
      Column column = new Column();
      column.setConfig( application, config );
      
      // Flags the reserved _Caption and _Value columns.
      if ( "_Caption".equals( column.name ) )
      {
        column.isCaption = true;
      }
      else if ( "_Value".equals( column.name ) )
      {
        column.isValue = true;
      }
        
      cols.add( column );
        
    }
    
    
    
    List< Column > columns = dropDownOptions.getAdditionalColumns();
    
    for ( Column col : columns )
    {
      // Extra columns without a caption get the localized form of their name.
      if ( col.caption == null ) col.caption = Loc.name( col.name ).toString( application );
      cols.add( col );
    }
    
   
    
    // Headers are shown only for document-link fields.
    if ( view.getDocumentField( fieldName ).getDefaultType() != LegacyValueType.DOCUMENT_LINK )
    {
      columnStructure.setHideHeaders( true );
    }
    
    
    // The column names are passed to createJSON in the same order as the structure's columns.
    List< String > names = new ArrayList<>( cols.size() );
    
    for ( Column col : cols )
    {
      names.add( col.name );
    }
    
 
    getFieldsArray( ref ).add( 
        
      JSONMaker.createJSON( view, fieldName, names, dropDownOptions, null, null )
        
    );
    
    
    
  }
  
  
  /**
   * Returns the list for the ref, creating and storing an empty one on first use.
   */
  private OptionsForRef getFieldsArray( Gui5Ref ref )
  {
    
    OptionsForRef valuesForRef = get( ref );
    
    if ( valuesForRef == null )
    {
      valuesForRef = new OptionsForRef();
      put( ref, valuesForRef );
    }
    
    return valuesForRef;
    
  }
  
  
  @Override
  public String toString()
  {
    try
    {
      // Pretty-prints with a two-space indent and falls back to J.toString if JSON creation fails.
      return Pojos.createJson( this ).toString( 2 );
    }
    catch ( JSONException ex )
    {
      return J.toString( this );
    }
  }
  

  
  
  
}
