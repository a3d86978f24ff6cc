/*
 * Renders a drop menu model through the dropmenu Velocity template. The constructor gathers the
 * objects the template reads, including configuration, translator, HTML helper, controller, model,
 * JavaScript flag, browser info and a new menu id, into one property map. Show adds the GUI
 * runtime and menu width, copies the map into a new rendering entity and renders it straight into
 * the parent context. The map outlives a single show, so a menu width set before one show is also
 * used by later ones.
 */
package com.cyteto.v20.gui.dropmenu;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Counters;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SortOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class DropMenuTag extends AbstractTag implements RedisplayableTag {
        
    private static final String ID_COUNTER_NAME = "DropMenuId";
    private Map<String, Object> velocityProps = new HashMap<>();
    private DropMenuController controller;
    private DropMenuModel model;
    private String menuWidth = "";
    /**
     * One HtmlUtils instance is shared by every tag of this class.
     */
    private static HtmlUtils htmlUtils = new HtmlUtils();

    
    
    public DropMenuTag( WebBasedApplication application,
            DropMenuModel model,
            DropMenuController controller, 
            Constants.SessionContext sessionContext ) {

        super( application, null );
        this.controller = controller;
        this.model = model;

        velocityProps.put( "visualConfig",
            application.getComponentOfType( VisualConfig.class ) );
        
        velocityProps.put( "translator", application );
        velocityProps.put( "htmlUtils", htmlUtils );
        velocityProps.put( "sortOrder", SortOrder.UNSORTED );
        velocityProps.put( "controller", controller );
        velocityProps.put( "model", model );
        // The JavaScript flag is read once, when the tag is built, so a later change in the
        // application is not seen by this tag.
        velocityProps.put( "jsEnabled", 
            new Boolean( application.isJavascriptEnabled() ) );
        velocityProps.put( "browser", application.getBrowserInfo() );
        // Each tag draws its id from the counter once, so showing the same tag again keeps the
        // same menuId.
        velocityProps.put( "menuId", createId( application, sessionContext ) );
        
    } // end of DropMenuTag
    
    
    
    // ////////////////////////////////////////////
    // Redisplay
    // ////////////////////////////////////////////
    
    
    
    public void redisplay() {
        
    } // end of redisplay



    // ////////////////////////////////////////////
    // Show
    // ////////////////////////////////////////////
    
    
    
    /** 
     * Show the menu.
     */
    public void show( GuiRuntime guiRuntime,
        VelocityContext parentContext,
        String title,
        boolean store ) throws GuiRuntimeException {
        
        super.show( guiRuntime, parentContext, title, store );
        
        String templateType = "dropmenu";
        
        try {
        	
        	velocityProps.put( "runtime", guiRuntime );
        	velocityProps.put( "menuWidth", menuWidth );
        	
    		// The application must be a ServletApplication here; if it is not, the cast fails
    		// inside the try and is handled like any other rendering error.
    		ServletApplication application = (ServletApplication)this.application;
    		DirectRenderingIsolatedGuiEntity entity = 
    		    new DirectRenderingIsolatedGuiEntity( 
    				application, "dropmenu", ServletApplication.LATE_PERFORMER );
    		entity.putAll( velocityProps );
    		entity.renderDirect( guiRuntime, parentContext, store );

        } catch( Exception ex ) {
        	
            // Rendering errors are logged and shown to the user rather than passed on to the
            // caller.
            application.log( ex );
            application.show( ex );
            
        }
        
    } // end of show
    
    
    
    // ////////////////////////////////////////////
    // Bean interface
    // ////////////////////////////////////////////
    
    
    
    public Pane getPane() {
        
        return this;
        
    }
    
    
    
    public Controller getController() {
        
        return controller;
        
    } // end of getController
    
    
    
    public DropMenuModel getModel() {
        
        return model;
        
    } // end of getModel
    
    
    
    // ////////////////////////////////////////////
    // Id's
    // ////////////////////////////////////////////
    
	
	
	public static String createId( WebBasedApplication application,
	                        Constants.SessionContext sessionContext ) {
		
		Counters counters = application.getComponentOfType( Counters.class );
		// The counter is requested for the given session context, and the prefix letter below
		// marks which context the id came from. For example, SESSION with counter value 7 gives
		// 'A' followed by NumberUtils.formatInt(7). SERVER gives 'S', and any other context gives
		// 'T'.
		int id = counters.nextCounter( sessionContext, ID_COUNTER_NAME );
		char c = 'T';
		if( sessionContext == Constants.SessionContext.SERVER ) {
			c = 'S';
		} else if( sessionContext == Constants.SessionContext.SESSION ) {
			c = 'A';
		}
		return "" + c + NumberUtils.formatInt( id );
		
	} // end of createId
    
    
    
    // ////////////////////////////////////////////
    // Menu width
    // ////////////////////////////////////////////
    
    
    
    public void setMenuWidth( String menuWidth ) {
    	
    	// The width is read only in show, so a new value applies from the next show; until it is
    	// set, an empty string goes to the template.
    	this.menuWidth = menuWidth;
    	
    } // end of setMenuWidth
    
}
