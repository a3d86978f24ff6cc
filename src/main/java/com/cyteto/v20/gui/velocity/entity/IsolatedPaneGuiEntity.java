/*
 * A Velocity-template GUI entity that can also be used as a Pane, because every Pane operation is
 * forwarded to a PaneImpl created in the constructor. Before it hands over to the inherited show,
 * show stores the servlet request, the response, a shared HtmlUtils and the WebAppImages instance.
 * Rendering errors in show are logged rather than rethrown. Style, extra tag attributes and the
 * renderExt flag are held as plain state. renderExt() and renderHtml() change that flag and return
 * this, so calls can be chained.
 */
package com.cyteto.v20.gui.velocity.entity;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.bsm.webgui.util.IsolatedPrintWriter;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.WebAppImages;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.util.HtmlUtils;

import java.io.StringWriter;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Encapsulates a Velocity template and can be embedded as a subpart of an HTML page.
 */
public class IsolatedPaneGuiEntity extends InteractiveGuiEntity implements IsolatedPane {

    protected GuiRuntime guiRuntime;

    /**
     * Children, attributes, enabled and visible state are all held here, not in the entity itself.
     */
    protected Pane pane;

    private WebAppImages webappImages = WebAppImages.getInstance();

    /**
     * Static, so one instance is shared by every entity.
     */
    protected static HtmlUtils htmlUtils = new HtmlUtils();
    
    private String extraHtmlTagAttributes;
    
    protected String style;

    /**
     * @param application
     * @param templateType Velocity template type
     * @param performingOrder
     */
    public IsolatedPaneGuiEntity( String templateType, ServletApplication application, byte performingOrder ) {

        super( application, templateType, performingOrder );

        // Created here, so the forwarding methods never see null unless a subclass replaces the
        // field.
        this.pane = new PaneImpl();

    }


    // -- delegated methods --

    public void add( Pane sub ) {

        pane.add( sub );

    }


    public void clear() {

        pane.clear();

    }


    public void set( String name, String value ) {

        pane.set( name, value );

    }


    public void removeAttribute( String name ) {

        pane.removeAttribute( name );

    }


    public String get( String name ) {

        return pane.get( name );

    }


    /*
     * Override show and put request, response and helpers into the context.
     */
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {

        // Stored on every call under the fixed keys request, response, htmlUtils and webappImages,
        // before the inherited rendering runs.
        put( "request", guiRuntime.getBSMRequestFacade().getServletRequest() );
        put( "response", guiRuntime.getServletResponse() );
        put( "htmlUtils", htmlUtils );
        put( "webappImages", webappImages );

        try {

            super.show( guiRuntime, parentContext, extra, supportGui4 );

        } catch ( GuiRuntimeException ex ) {

            // Although show declares GuiRuntimeException, failures from the inherited show are
            // only logged to "bsm" and not passed to the caller.
            Logger.getLogger( "bsm" ).error( ex.getMessage(), ex );

        }

    }


    public void showAttributes( GuiRuntime guiRuntime ) {

        pane.showAttributes( guiRuntime );

    }


    public void setEnabled( boolean enabled ) {

        pane.setEnabled( enabled );

    }


    public boolean isEnabled() {

        return pane.isEnabled();

    }


    public void setVisible( boolean visible ) {

        pane.setVisible( visible );

    }


    public boolean isVisible() {

        return pane.isVisible();

    }


    public void rewriteURLs( URLRewriter rewriter ) {

        pane.rewriteURLs( rewriter );

    }


    public int elementCount() {

        return pane.elementCount();

    }


    @Override
	public Pane getElement( int index ) {
		return pane.getElement( index );
	}


	/**
	 * Empty body; this class produces its output through show.
	 */
	public void render( GuiRuntime guiRuntime ) throws GuiRuntimeException {

    }


    /**
     * Only stored here; show uses its guiRuntime argument, not this field.
     */
    public void setGuiRuntime( GuiRuntime guiRuntime ) {

        this.guiRuntime = guiRuntime;

    }


    public String getExtraHtmlTagAttributes() {
    
        return extraHtmlTagAttributes;
        
    }


    public void setExtraHtmlTagAttributes( String htmlTagAttributes ) {
    
        this.extraHtmlTagAttributes = htmlTagAttributes;
        
    }
    
    
    public void addCssClass( String className ) {
    	
    }
    
    
    /**
     * The pane argument shadows the field; the IsolatedPrintWriter is created before pane.show and
     * its render() result is returned after it, so the order of these steps must be kept.
     */
    public String printPane( Pane pane, GuiRuntime guiRuntime, VelocityContext parentContext, boolean supportGui4 )
    throws GuiRuntimeException {
    	
    	IsolatedPrintWriter iso = new IsolatedPrintWriter( new StringWriter() );
    	
    	pane.show( guiRuntime, parentContext, null, supportGui4 );
    	
    	return iso.render();
    	
    }
    

    @Override
    public String getToolTip() {

        // Tool tips are not supported: the getter always returns null and the setter ignores its
        // argument.
        return null;

    }


    @Override
    public void setToolTip( String toolTip ) {

        // Ignorieren für Isolated Views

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
		return pane.iterator();
	}
	
	
	/**
	 * False means HTML rendering; it is changed by the setter, renderExt() and renderHtml().
	 */
	private boolean renderExt = false;
	
	public boolean getRenderExt() {
		return renderExt;
	}
	
	
	public void setRenderExt( boolean renderExt ) {
		this.renderExt = renderExt;
	}
	
	
	@SuppressWarnings( "unchecked" )
	public <T extends Pane> T renderExt() {
		renderExt = true;
		// Unchecked cast, where the caller chooses T; if this object is not a T, a
		// ClassCastException is raised at the caller's assignment.
		return (T) this;
	}
	
	
	@SuppressWarnings( "unchecked" )
	public <T extends Pane> T renderHtml() {
		renderExt = false;
		return (T) this;
	}
	

}
