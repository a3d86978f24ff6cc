/*
 * Shows the text inherited from Text as a hyperlink when it has an href and is enabled, and as
 * dark gray plain text otherwise. The link sits in a span that takes the selected color from the
 * parent context's VisualConfig on mouse-over. Its href goes through the rewriter set by
 * rewriteURLs, if there is one.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;

import org.apache.velocity.VelocityContext;

public class Link extends Text {
    
    protected String href;
    protected URLRewriter rewriter;
    protected String target;
    
    
    public Link( String newHref ) {
        href = newHref;
    }
    
    
    public Link( Text text, String newHref ) {
        super( text );
        href = newHref;
    }
    
    
    public void setHref( String href ) {
        this.href = href;
    }
    
    
    public String getHref(  ) {
        return href;
    }
    
        
    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
        
        if( href != null && enabled ) {
            // Clears the gray that an earlier disabled show may have left; setColor changes the
            // Text state, so this color stays in place after show returns.
            super.setColor( null );

            guiRuntime.getOut().print( "<span" );

            VisualConfig visualConfig = (VisualConfig)parentContext.get( "visualConfig" );
            guiRuntime.getOut().print( " onMouseOver=\"this.style.backgroundColor='" + HtmlUtils.format( visualConfig.getSelectedColor(  ) ) + "'\"" );
            guiRuntime.getOut().print( " onMouseOut=\"this.style.backgroundColor=''\"" );

            guiRuntime.getOut().print( ">" );
            
            if( rewriter == null )
                guiRuntime.getOut().print( "<A HREF=\"" + HtmlUtils.format( href ) + "\"" );
            else
                guiRuntime.getOut().print( "<A HREF=\"" + HtmlUtils.format( rewriter.rewrite( href ) ) + "\"" );

            guiRuntime.getOut().print( " style=\"text-decoration:none\"" );

            // Attributes set through set() land on the A tag, not on the span.
            super.showAttributes( guiRuntime );

            if( target != null )
                guiRuntime.getOut().print( " target=\"" + HtmlUtils.format( target ) + "\"" );

            guiRuntime.getOut().print( ">" );
            // The inherited show writes the text itself between the opening and closing A tags.
            super.show( guiRuntime, parentContext, extra, supportGui4 );
            guiRuntime.getOut().print( "</A>" );
            guiRuntime.getOut().print( "</span>" );
        }
        else {
            // Without an href, or when disabled, the text is grayed and printed with no link
            // markup.
            super.setColor( Color.DARK_GRAY );
            super.show( guiRuntime, parentContext, extra, supportGui4 );
        }
    }


    /**
     * Only stores the rewriter; show applies it to href each time it runs.
     */
    @Override
    public void rewriteURLs( URLRewriter rewriter ) {
        this.rewriter = rewriter;
    }


    public void setTarget( String target ) {
        this.target = target;
    }
    
    
}
