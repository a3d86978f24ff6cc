/*
 * Contract for nested GUI components that write themselves as HTML. A pane holds child panes,
 * which it also iterates over, along with named attributes, enabled and visible flags, CSS
 * classes, a tooltip and a style. It can pass a URLRewriter down so links are changed before
 * output.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

public interface Pane extends GuiEntity, Iterable<Pane> {
        
    public void add( Pane sub );
    
    public void clear(  );
    
    /**
     * Named attribute that showAttributes writes into the pane's tag; in PaneImpl it is written as
     * name="escaped value".
     */
    public void set( String name, String value );
    
    public void removeAttribute( String name );
    
    public String get( String name );
    
    public void showAttributes( GuiRuntime guiRuntime );
    
    public void setEnabled( boolean enabled );

    public boolean isEnabled(  );

    public void setVisible( boolean visible );

    public boolean isVisible(  );

    /**
     * PaneImpl hands this on to every child, while Image and Link keep it for their own href.
     */
    public void rewriteURLs( URLRewriter rewriter );
    
    public int elementCount(  );
    
    /**
     * Valid indexes run from 0 to elementCount() minus one.
     */
    public Pane getElement( int index );
    
    public String getExtraHtmlTagAttributes(  );
    
    public void setExtraHtmlTagAttributes( String extraHtmlTagAttributes );

    public void addCssClass( String className );
    
    public String getToolTip(  );
    
    public void setToolTip( String toolTip );

    public String getStyle(  );
    
    public void setStyle( String style );
    
    /**
     * In PaneImpl this renders through the runtime's "pane" template instead of calling show
     * directly.
     */
    public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException;
    
}
