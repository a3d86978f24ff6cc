/*
 * Renders the central page area through the "center" template. show fills the entity's context
 * with the application, browser and URL details, and with system-property values. It also adds the
 * visual configuration, template and rendering helpers, the client manager, the main menu and the
 * desktop's content window. Then it calls merge with the caller's context and supportGui4 flag.
 * The desktop given to the constructor supplies the content window and its view flags.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.guiEntity.InteractiveGuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.CustomizedVisuality;
import com.cyteto.v20.gui.velocity.engine.RenderingUtils;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.HtmlUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class CenterPane extends InteractiveGuiEntity implements Constants {

    private static final String TEMPLATE = "center";

    // **********************************************************************

    protected String debug;
    protected String styleSheet;
    private VisualConfig visualConfig;
    private Desktop desktop;
	
    /**
     * One static HtmlUtils is shared by all CenterPane objects and exposed as htmlUtils.
     */
    private static HtmlUtils htmlUtils = new HtmlUtils();
    
    public CenterPane( WebBasedApplication application,
    		VisualConfig visualConfig, Desktop desktop ) {

        super( application, null, ServletApplication.LATE_PERFORMER );

        this.visualConfig = visualConfig;
        this.desktop = desktop;

        // Selects the template that show merges.
        this.templateType = TEMPLATE;
    }

    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4) throws GuiRuntimeException {

        // The constructor's application must be a ServletApplication, or this cast throws
        // ClassCastException.
        ServletApplication application = (ServletApplication)this.application;
        HttpServletResponse res = guiRuntime.getServletResponse();
        TemplateManager templateManager =
                application.getComponentOfType( TemplateManager.class );

        put( "application", application );
        // Taken from the content window's view, not from the method parameter, which only goes to
        // merge.
        put( "supportGui4", desktop.getContentWindow().getView().getSupportGui4() );
        put("browserInfo",application.getBrowserInfo());
        put( "applicationUrl", application.getApplicationURL() );
        put( "applicationTitle", application.getFullApplicationTitle() );
        // The servlet URL is passed through ServletApplication.rewrite with the current response.
        put( "postUrl", ServletApplication.rewrite( res, 
        	application.getServletURL() ) );
        put( "imageAlias", "images/" );
        put( "images", "images/" );
        // Both TinyMCE values come from system properties; the alias gets a leading "/".
        put( "tinymcelanguage", ""+application.getSystemProperty("TinyMCELanguage").stringValue());
        put( "tinymce", "/"+application.getSystemProperty("TinyMCEAlias").stringValue());
        put( "resources", "resources/" );
        put( "linkColor", Value.toHex( application.getSystemProperty(
            "Links" ).colorValue() ) );

        put( "visual", new CustomizedVisuality( this.visualConfig ) );
        put( "visualConfig", this.visualConfig );
        put( "rewrittenURL", guiRuntime.getEncodedURI() );

        // The template manager sits under two keys, templateManager and templates, and the browser
        // info likewise under browserInfo and browser.
        put( "templateManager", templateManager );
        put( "templates", templateManager );
        put( "jsEnabled", new Boolean( application.isJavascriptEnabled() ) );
        put( "browser", application.getBrowserInfo() );
        put( "runtime", guiRuntime );
        put( "util", new RenderingUtils( application ) );

        ClientManager clientManager = ClientManager.getInstance();
        put( "clientManager", clientManager );

        put( "mainMenu", application.getDesktop().getNavigationBar().getMainMenu());
        put( "htmlUtils", htmlUtils);
        put( "supportNewTabs", desktop.getContentWindow().getView().getSupportNewTabs() );
        
        // Always false here.
        put("ALLOW_ALL_TAB_ON_GUI4", false);

        put( "center", this );
        put( "contentTile", this.desktop.getContentWindow() );
       
        // Runs after every put, so the template sees all the keys above.
        merge(guiRuntime, parentContext, supportGui4);
        
    }

    public void debug(String debug) {
    	this.debug = debug;
    }

}
