/*
 * Base pane that keeps a list of child panes, a map of attributes and a set of CSS classes, each
 * created only on first use, so an empty pane allocates none of them. show writes the visible
 * children in order, and subclasses call showAttributes and addCssClasses while writing their own
 * tags. rewriteURLs travels down the same child list. render is a separate path that hands the
 * pane to a Velocity template rather than calling show.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.HtmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class PaneImpl implements Pane {
  
    /**
     * Null until the first add; readers check for null, except getElement, which relies on the
     * index being checked against elementCount first.
     */
    protected List<Pane> elements;
    protected Map<String, String> attributes;
    protected boolean enabled = true;
    protected boolean visible = true;
    protected String extraHtmlTagAttributes;
    protected Set<String> cssClasses;
    protected String toolTip;
    protected String style;
    
    
    public PaneImpl() {
    }

    
    @Override
    public void add( Pane sub ) {
        if( elements == null )
            elements = new ArrayList<Pane>(  );
    
        elements.add( sub );
    }
    
    
    @Override
    public void clear(  ) {
        // Empties the list but keeps it allocated; attributes and CSS classes are left as they
        // are.
        if( elements != null )
            elements.clear();
    }
    
    
    @Override
    public void set( String name, String value ) {
        if( attributes == null )
            attributes = new HashMap<String, String>(  );
        // Setting the same name again replaces the earlier value.
        attributes.put( name, value );
    }
    
    
    @Override
    public void removeAttribute( String name )
    {
        if( attributes != null )
            attributes.remove( name );
    }
    
    
    @Override
    public String get( String name )
    {
        if( attributes == null )
            return null;
        return attributes.get( name );
    }
    
    
    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
    	
        // An invisible pane writes nothing, not even children that are themselves visible.
        if( !visible )
        	return;

        // An exception from a child stops the loop: earlier children have already been written,
        // later ones are skipped, and the error is logged and printed in place as a div.
        try
        {
            if( elements != null ) {
                for( Pane element : elements )
                    if( element.isVisible(  ) )
                        element.show( guiRuntime, parentContext, extra, supportGui4 );
            }
        }
        catch( Exception ex )
        {
            BsmLogger.logger.fatal( "GUI problem", ex );

            guiRuntime.getOut().println( "<div>GUI Problem: " + ex.toString(  ) + "</div>" );
        }
    }
    
    
    @Override
    public void showAttributes( GuiRuntime guiRuntime ) {
        // HashMap gives no fixed order, so attributes may come out in any order; values are
        // escaped with HtmlUtils.format, but names are printed as given.
        if( attributes != null )
            for( Map.Entry<String, String> attribute : attributes.entrySet(  ) )
                guiRuntime.getOut().print( " " + attribute.getKey(  ) + "=\"" + ( attribute.getValue(  ) == null ? attribute.getValue(  ) : HtmlUtils.format( attribute.getValue(  ) ) ) + "\"" );
    }
    
    
    @Override
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }
    
  
    @Override
    public boolean isEnabled(  ) {
        return enabled;
    }


    
    
    @Override
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }


    
    
    @Override
    public boolean isVisible(  ) {
        return visible;
    }
    
    
    @Override
    public void rewriteURLs( URLRewriter rewriter ) {
        // Passes the rewriter to every child, and containers pass it further down until leaf panes
        // store it.
        if( elements != null )
            for( Pane element : elements )
                element.rewriteURLs( rewriter );
    }
    
    
    @Override
    public int elementCount(  ) {
        return ( elements == null ? 0 : elements.size(  ) );
    }
    
    
    @Override
    public Pane getElement( int index ) {
        // Precondition: index lies between 0 and elementCount() minus one; while no child has ever
        // been added, the list is null.
        return elements.get( index );
    }
    
    
    public String getId(  ) {
        return null;
    }
    
    
    @Override
    public String getExtraHtmlTagAttributes(  ) {
        return extraHtmlTagAttributes;
    }


    @Override
    public void setExtraHtmlTagAttributes( String extraHtmlTagAttributes ) {
        this.extraHtmlTagAttributes = extraHtmlTagAttributes;
    }
    
    
    @Override
    public void addCssClass( String className ) {
      if( cssClasses == null )
        cssClasses = new HashSet<String>(  );
      cssClasses.add( className );
    }

    
    /**
     * Joins the classes into one attribute, so "a" and "b" give class="a b" in the set's order,
     * which is not fixed; a name added twice appears once, and nothing is written when no class
     * was added.
     */
    protected void addCssClasses( PrintWriter out ) {
      if( cssClasses != null && !cssClasses.isEmpty() ) {
        StringBuilder classes = new StringBuilder();
        for( String cssClass : cssClasses ) {
          if( classes.length() > 0 )
            classes.append( ' ' );
          classes.append( cssClass );
        }
        out.print( " class=\"" + classes + "\"" );
      }
    }


    @Override
    public String getToolTip() {
        return toolTip;
    }


    @Override
    public void setToolTip( String toolTip ) {
        this.toolTip = toolTip;
    }


    @Override
    public String getStyle() {
        return style;
    }


    @Override
    public void setStyle( String style ) {
        this.style = style;
    }


    @Override
    public Iterator<Pane> iterator() {
        // With no children it returns an iterator over a new empty list, so for-each loops need no
        // null check.
        if( elements == null )
            return new ArrayList<Pane>().iterator();
        
        return elements.iterator();
    }
    
    
    @Override
    public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {
        // The template sees only this pane, under the name "pane"; nothing from a parent context
        // is passed to it.
        Template template = guiRuntime.getTemplate( "pane" );

        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put( "pane", this );

        VelocityContext velocityContext = new VelocityContext( contextData );
    
        try {
            template.merge( velocityContext, guiRuntime.getOut() );
        }
        catch( Exception ex ) {
            // A failing merge is logged and a red error message is printed in place of the pane.
            BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );
            guiRuntime.getOut().println( "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
        }

    }

}
