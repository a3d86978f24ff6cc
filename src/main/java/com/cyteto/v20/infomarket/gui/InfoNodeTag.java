/*
 * Renders an info node as a tag. The constructor adds a Text holding the node's raw content. Each
 * show re-parses that content, formats the tokens with Gui4Formatter into a string buffer, and
 * puts the output into the same Text before the inherited rendering runs. The controller is given
 * to the formatter and returned by getController; getPane returns the tag itself.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.bsmcommons.io.PrintStringWriter;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.idml.IDMLTokenStream;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.language.Gui4Formatter;
import com.cyteto.v20.infomarket.language.Parser;

import org.apache.velocity.VelocityContext;

/**
 * Tag that renders an infonode.
 */
public class InfoNodeTag extends AbstractTag implements RedisplayableTag {
    
    private InfoNode node;
    
    private InfoMarketController controller;
    
    private Text text;
        
    public InfoNodeTag(ServletApplication application, View view, InfoNode node, InfoMarketController controller) {
        super(application, view);
        this.node = node;
        this.controller = controller;
        // The raw content is only the starting text; the first show replaces it with formatted
        // output.
        text = new Text(node.getContent());
        add(text);
    }
    
    @Override
    public Controller getController() {
        return controller;
    }
    
    @Override
    public Pane getPane() {
        return this;
    }
    
    
    @Override
    public void show(GuiRuntime runtime,  VelocityContext context, String templateFileOnly, boolean wrap) throws GuiRuntimeException {
         
        // Formatting is done on every show, so changes to the node's content since construction
        // appear on the next render.
        PrintStringWriter  baffle = new PrintStringWriter();
        
        Gui4Formatter f = new Gui4Formatter(application, controller);
        Parser p = new Parser();
        IDMLTokenStream tokenStream = p.parse(node.getContent());
        f.format(tokenStream, baffle);        
        
        text.setText( baffle.toString() );
        
        super.show(runtime, context, templateFileOnly, wrap);
    }
    
    
    /**
     * Left empty: the content is rebuilt in show anyway.
     */
    @Override
    public void redisplay() {
    }
    
    
    
    
}
