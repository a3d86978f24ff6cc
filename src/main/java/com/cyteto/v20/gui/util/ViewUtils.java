/*
 * Builds GUI views from a tree of definition nodes and applies named property values to their
 * components. createView reads the root's optional icon and caption, treats each child as a tab
 * and each grandchild as a table, and createTable registers that table before walking its rows and
 * cells. Each cell adds one component at a geometry cursor that steps once per cell and moves to a
 * new line after each row. setProperty routes a property name to the matching component setter,
 * and substitute resolves $-prefixed system property references before a value is used as a color.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewComponentType;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.FocusableComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.ToolbarComponent;
import com.cyteto.v20.gui.view.VelocityComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.util.groovy.builder.SimpleNode;
import com.cyteto.v20.util.groovy.builder.SimpleNodeWrapper;

import groovy.util.Node;

import java.io.File;

public class ViewUtils {


    
    /**
     * Returns true when the name was handled and false otherwise, so callers can tell unknown
     * properties apart. Names are compared case-sensitively and the first matching branch wins. A
     * known name on a component of the wrong subtype falls through to the final else and yields
     * false. ViewDetails narrows the int to a byte, so for example 300 is stored as 44.
     */
    public static boolean setProperty( Application application, ViewComponent component, String name, Value value ){
        
        boolean ok = true;
        
        // Caption, TextColumns and TextRows cast without an instanceof check, so they expect a
        // LabelComponent or FieldComponent. Name, Geometry, Width, Height, the two colors, Opaque,
        // ListMode and Visible apply to any component.
        if( name.equals( "Name" ))
            component.setName( value.stringValue() );
        
        else if( name.equals( "Geometry" ))
            component.setGeometry( value.stringValue() );
        
        else if( name.equals( "Width" ))
            component.setWidth( value.stringValue() );
        
        else if( name.equals( "Height" ))
            component.setHeight( value.stringValue() );
        
        else if( name.equals( "Caption" ))
            ((LabelComponent)component).setCaption( value.stringValue() );
        
        else if( name.equals( "AutoTranslate" ) && component instanceof LocalizeableComponent )
            ((LocalizeableComponent)component).setAutoTranslate( value.booleanValue() );
        
        else if( name.equals("Image") && component instanceof LabelComponent ){
            ((LabelComponent)component).setImage( value.stringValue() );
        }
        else if( name.equals("RawHTML") && component instanceof HtmlComponent ){
            ((HtmlComponent)component).setRawHTML( value.stringValue());
            
        }
        else if( name.equals("RawFile") && component instanceof WebPageComponent ){
            ((WebPageComponent)component).setWebPage( new WebPage( new File( value.stringValue())));
        }
        else if( name.equals("HtmlTemplate") && component instanceof VelocityComponent ){
            ((VelocityComponent)component).setTemplateName( value.stringValue());
        }
        else if( name.equals("BackgroundColor" )){
            // Only the two color properties pass through substitute, so a value such as "$Name"
            // can refer to a system property before colorValue parses it.
            component.setBackgroundColor( substitute( application, value ).colorValue());
        }
        else if( name.equals("ForegroundColor" )){
            // Same substitution as the background color; an unknown $ reference stays in the
            // string and reaches colorValue as written.
            component.setForegroundColor( substitute( application, value ).colorValue());
        }
        else if( name.equals("Opaque" )){
            component.setOpaque( value.booleanValue() );
        }
        else if( name.equals("FontSize" ) && component instanceof LabelComponent ){
            ((LabelComponent)component).setFontSize( value.intValue());
        }
        else if( name.equals("TextColumns") ){
            ((FieldComponent)component).setTextColumns( value.intValue());
        }
        else if( name.equals("TextRows") ){
            ((FieldComponent)component).setTextRows( value.intValue());
        }
        else if( name.equals("OnAction") && component instanceof ButtonComponent ){
            ((ButtonComponent)component).setOnAction( value.stringValue());
        }
        else if( name.equals("Query") && component instanceof FieldComponent ){
            ((FieldComponent)component).setQuery( value.stringValue());
        }
        else if( name.equals("Collection") && component instanceof FieldComponent ){
            ((FieldComponent)component).setCollection( value.stringValue());
        }
        else if( name.equals("Secret") && component instanceof FieldComponent ){
            ((FieldComponent)component).setSecret( value.booleanValue());
        }
        else if( name.equals("ShowButtonAsText") && component instanceof ButtonComponent ){
            ((ButtonComponent)component).setShowButtonAsText( value.booleanValue());
        }
        
        else if(( name.equals("ToolTip") || name.equals("Tooltip")) && component instanceof LabelComponent ){
            ((LabelComponent)component).setToolTip( application.getCaption( "Tooltip", value.stringValue()));
        }
        
        else if( name.equals("ComponentSpacing") && component instanceof TableComponent ){
            ((TableComponent)component).setComponentSpacing( value.intValue());
        }
        else if( name.equals("ComponentPadding") && component instanceof TableComponent ){
            ((TableComponent)component).setComponentPadding( value.intValue());
        }
        else if( name.equals("ListMode") ){
            component.setListMode( value.booleanValue());
        }
        else if( name.equals("Bold") && component instanceof LabelComponent ){
            ((LabelComponent)component).setBold( value.booleanValue() );
        }
        else if(( name.equals("CaptionCategory") || name.equals("CaptionsCategory"))
                && component instanceof LocalizeableComponent ){
            ((LocalizeableComponent)component).setCaptionsCategory( value.stringValue());
        }
        else if( name.equals("Focus") && component instanceof FocusableComponent ){
            ((FocusableComponent)component).setFocus( value.booleanValue());
        }
        
        else if( name.equals("OnReturn") && component instanceof FieldComponent ){
            ((FieldComponent)component).setOnReturn( value.stringValue());
        }
        
        else if( name.equals("ShowGoto") && component instanceof FieldComponent ){
            ((FieldComponent)component).setShowGoto( value.booleanValue());
        }
        
        else if( name.equals("ShowRemove") && component instanceof FieldComponent ){
            ((FieldComponent)component).setShowRemove( value.booleanValue());
        }
        
        else if( name.equals("ShowPaste") && component instanceof FieldComponent ){
            ((FieldComponent)component).setShowPaste( value.booleanValue() );
        }
        
        else if( name.equals("Visible") ){
            component.setVisible( value.booleanValue());
        }
        
        else if( name.equals("CharacterCounter") && component instanceof FieldComponent ){
            ((FieldComponent)component).setCharacterCounter( value.booleanValue());
        }
        
        else if( name.equals("ViewDetails") && component instanceof FieldComponent ){
            ((FieldComponent)component).setViewDetails( (byte)value.intValue());
        }
        
        else if( name.equals("Fit") && component instanceof TableComponent ){
            ((TableComponent)component).setFit( value.booleanValue());
        }
        
        else if( name.equals("HtmlEditor") && component instanceof FieldComponent ){
            ((FieldComponent)component).setHtmlEditor( value.booleanValue());
        }
        
        else if( name.equals("IsGeneric") && component instanceof ToolbarComponent ){
            ((ToolbarComponent)component).setIsGeneric( value.booleanValue());
        }
        
        else if( name.equals("EmptyText") && component instanceof FieldComponent ){
            ((FieldComponent)component).setEmptyText( value.stringValue());
        }
        
        else if( name.equals("ToggleCaption") && component instanceof TableComponent ){
            ((TableComponent)component).setToggleCaption( value.stringValue());
        }
        
        else if( name.equals("ShowCollapsed") && component instanceof TableComponent ){
            ((TableComponent)component).setShowCollapsed( value.booleanValue());
        }
        
        else {
            // Reached for names not listed above and for listed names whose component type check
            // failed; the component is left unchanged.
            ok = false;
        }
        
        return ok;
        
    }
    
    
    /**
     * Substitutes system properties starting with $ before returning the value.
     */
    public static Value substitute( Application application, Value in ){
        
        String input = in.stringValue();
        
        // A value without any "$" is returned as the very same object.
        if( input.indexOf("$") == -1 )
            return in;
        
        // The input is split into parameters by Parameters; only those beginning with "$" are
        // treated as property references.
        Parameters parameters = new Parameters( input );
        for( int i = 0; i < parameters.size(); i++ ){
            String parameter = parameters.get( i );
            if( parameter.startsWith("$")){
                // The existence check and the lookup both use the parameter without its "$".
                if( application.hasSystemProperty( parameter.substring( 1 ))){
                    // A matched reference is replaced in the working string by the property's
                    // string value, while references to properties the application lacks stay as
                    // written. Example: with a system property Accent, the input "$Accent" becomes
                    // that property's value.
                    input = StringUtils.replace( input, parameter, application.getSystemProperty( parameter.substring( 1 )).stringValue());
                }
            }
        }
        
        // Once a "$" was seen, a new Value is built from the string even if no reference matched.
        return Value.create( input );
        
    }
    
    /**
     * Creates a view from a XML definition node.
     */
    public static View createView( Application application, Node root ){
        
        // Adapts the groovy Node to SimpleNode so both entry points share one builder.
        return createView( application, new SimpleNodeWrapper( root ));
        
    }
    
    /**
     * Expects a root whose children are tabs, each of whose children is a table.
     */
    public static View createView( Application application, SimpleNode root ){
        
        View view = new View( application );
        
        String attribute;
        
        if(( attribute = root.getAttribute( "icon" )) != null )
            view.setIcon( attribute );
        
        if(( attribute = root.getAttribute( "caption" )) != null )
            view.setCaption( attribute );
        
        for( SimpleNode tab : root.getChildren()){
            
            String tabName = tab.getAttribute( "name" );
            
            // Each tab gets a fresh geometry, and that same object is passed as the parent
            // geometry to every top-level table of the tab.
            Geometry tabGeomentry = new Geometry();
            
            for( SimpleNode table : tab.getChildren() ){
                
                // Top-level tables have no parent table, hence null.
                createTable( view, table, null, tabGeomentry, tabName );
                
            }
            
        }
        
        return view;
        
    }
    
    /**
     * Walks the rows and then the cells of one table node. The table is added to the view first
     * because every component added below names it as its table.
     */
    private static void createTable( View view, SimpleNode table, String parentTableName, Geometry parentGeometry, String tabName ){
        
        String tableName = table.getAttribute( "name" );
        
        view.addTable( tableName, parentGeometry, parentTableName, tabName );
        
        // Layout cursor for this table, starting from a default Geometry rather than from the
        // parent geometry.
        Geometry geometry = new Geometry();
        
        for( SimpleNode row : table.getChildren() ){
            
            for( SimpleNode child : row.getChildren() ){
                
                String name = child.getAttribute( "name" );
                
                Geometry componentGeometry = geometry;
                
                String size = child.getAttribute( "size" );
                if( size != null ){
                    
                    // The size attribute gets "+1+1" appended so it parses as a full geometry;
                    // only its width and height are used, to scale the cursor geometry for this
                    // one component.
                    Geometry sizeGeometry = new Geometry( size + "+1+1" );
                    componentGeometry = componentGeometry.scale( sizeGeometry.getW(), sizeGeometry.getH() );
                    
                }
                
                // The node type must equal an enum constant name exactly, otherwise valueOf throws
                // IllegalArgumentException and the build stops. The constant's legacy value
                // selects what view.add creates.
                ViewComponentType type = ViewComponentType.valueOf( child.getType() );
                
                ViewComponent c = view.add( type.getLegacy(), name, componentGeometry, tableName, tabName );
                
                // Labels take their caption straight from the attribute, which is null when the
                // attribute is absent.
                if( c instanceof LabelComponent )
                    ((LabelComponent)c).setCaption( child.getAttribute( "caption" ));
                
                if( c instanceof ButtonComponent ){
                    
                    String click = child.getAttribute( "click" );
                    // A click attribute becomes an action string with an "actionEvent:" prefix,
                    // e.g. click "save" gives "actionEvent:save"; without it the button's action
                    // is not set here.
                    if( click != null ){
                        ((ButtonComponent)c).setOnAction( "actionEvent:" + click );
                    }
                    
                }
                
                // The cursor advances from the unscaled geometry, so a size attribute on one cell
                // does not change where the next cell starts.
                geometry = geometry.next();
                
            }
            
            geometry = geometry.newLine();
            
        }
        
    }
    
    
    
}
