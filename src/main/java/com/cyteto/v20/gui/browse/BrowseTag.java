/*
 * Renders a browse component with the Velocity template "browse". The constructor creates the
 * BrowseController for the shared BrowseContext and fills a map of template values once. Each show
 * call adds the current runtime to that map and copies it into a fresh rendering entity. Rendering
 * errors are logged and shown by the application rather than thrown.
 */
package com.cyteto.v20.gui.browse;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.SortOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Displays a browseable entry together with its children
 */
public class BrowseTag extends AbstractTag implements RedisplayableTag {
    
    private final static String TEMPLATE_NAME = "browse";
    
    /**
     * Values exposed to the template; the map is built once per tag, and only "runtime" is
     * replaced on each show.
     */
    private Map<String,Object> velocityProps = new HashMap<String,Object>();

    private BrowseController controller;

    private static HtmlUtils htmlUtils = new HtmlUtils();

    public BrowseTag( ServletApplication application, View view, BrowseContext browseContext ){
        super( application, view );

        controller = new BrowseController( application, view, browseContext );

        velocityProps.put( "visualConfig", application.getComponentOfType( VisualConfig.class ) );
        velocityProps.put( "translator", application );
        velocityProps.put( "htmlUtils", htmlUtils );
        velocityProps.put( "sortOrder", SortOrder.UNSORTED );
        velocityProps.put( "controller", controller );
        velocityProps.put( "browse", browseContext );
        velocityProps.put( "acl", application.getAcl() );
        // The JavaScript flag is read when the tag is built, so this tag does not see later
        // changes on the application.
        velocityProps.put( "jsEnabled", new Boolean( application.isJavascriptEnabled() ) );
        velocityProps.put( "browser", application.getBrowserInfo() );
    }

    public Controller getController(){
        return controller;
    }

    public Pane getPane(){
        return this;
    }

    /**
     * Nothing to do here, because the template is rendered anew on every show.
     */
    public void redisplay(){
    }

    public void show( GuiRuntime runtime, VelocityContext context, String body, boolean stripTags )
        throws GuiRuntimeException {

        // The superclass show runs before the template is rendered; the map is then copied into a
        // new entity for this call only.
        super.show( runtime, context, body, stripTags );

        try {
            velocityProps.put( "runtime", runtime );
            ServletApplication application = (ServletApplication)this.application;
            DirectRenderingIsolatedGuiEntity entity = new DirectRenderingIsolatedGuiEntity( application, TEMPLATE_NAME, ServletApplication.LATE_PERFORMER );
            entity.putAll( velocityProps );
            entity.renderDirect( runtime, context, stripTags );
        } catch( Exception ex ){
            this.application.log( ex );
            this.application.show( ex );
        }
    }


}
