/*
 * Renders a caption that sends an action command to a listener when clicked. If the browser info
 * reports JavaScript, the constructor builds a Button shown as text; otherwise it builds a plain
 * Link to the servlet URL. Later methods forward to whichever of the two exists. Both carry an
 * "Id_<id>.Go" parameter: handle matches it to this tag's id and calls go, which fires one
 * ACTION_PERFORMED event with the stored command.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Button;
import com.cyteto.v20.gui.cgi.html.Link;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;

import java.awt.event.ActionEvent;

import org.apache.velocity.VelocityContext;

/**
 * A tag that shows a link or a button.
 *
 */
public class SimpleLinkTag extends PaneImpl implements InteractiveTag {



	public SimpleLinkTag( ServletApplication application, String caption, String actionCommand, ExtendedActionListener actionListener ) {

        this.application = application;
        this.actionCommand = actionCommand;
        this.actionListener = actionListener;

        application.registerInteractiveTag(this);

        // Only one of button and link is created, so every method below checks link for null and
        // otherwise uses button.
        if( application.getBrowserInfo().getJavascript() ) {

        	button = new Button( caption, "Id_" + getId() + ".Go=1" );
        	button.setShowAsText( true );

        }
        else
            link = new Link(new Text(caption), application.rewrite(application.getServletURL() + "?Id_" + getId() + ".Go=1"));

	}



    @Override
    public String getId() {
        return id;
    }



    @Override
    public void setId( String id ) {
        this.id = id;
    }



    @Override
    public void handle( Request request ) {

        for( String name : request.getParameterNames() ) {

            // "Id_" is three characters, so only a dot at index 3 or later encloses an id; e.g.
            // "Id_12.Go" gives id "12" and rest "Go".
            if( name.indexOf(".") < 3 )
                continue; // No dot, no subtag request -> skip.

            String currentId = name.substring(3, name.indexOf("."));

            if( !currentId.equals(getId()) )
                continue; // Don't handle if the ID doesn't match.

            name = name.substring(name.indexOf(".")+1);

            // startsWith rather than equals, so a rest such as "Go=1" also matches; break stops
            // after the first match, so go runs at most once per request.
            if( name.startsWith("Go") ) {

            	go();
                break;

            }
        	
        }

    }



    protected void go() {

    	try {
    	
	        actionListener.actionPerformed(
	            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand)
	        );
	        
	    } catch( Exception ex ) {
	            	
	    	// Listener exceptions are handed to application.show instead of propagating out of
	    	// handle.
	    	application.show( ex );
	    	
	    }

    }



    @Override
    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String i, boolean fullImplementation) throws GuiRuntimeException {

        application.addInteractiveTag(this);

        if( link != null )
        	link.show(guiRuntime, parentContext, null, fullImplementation);
        else
        	button.show(guiRuntime, parentContext, null, fullImplementation);

    }



    @Override
    public void setEnabled( boolean enabled ) {

    	// The enabled state is stored on the tag and copied to the link or button, since that pane
    	// is what show outputs.
    	super.setEnabled( enabled );

    	if( link != null )
    		link.setEnabled( enabled );
    	else
    		button.setEnabled( enabled );

    }



    public boolean getStrikethrough() {

    	if( link != null )
    		return link.getStrikethrough();
    	else
    		return button.getStrikethrough();

    }



    /**
     * Strikes through the text, if the "strikethrough"
     * flag is set to true.
     */
    public void setStrikethrough( boolean strikethrough ) {

    	if( link != null )
    		link.setStrikethrough( strikethrough );
    	else
    		button.setStrikethrough( strikethrough );

    }



    private ServletApplication application;
    private String actionCommand;
    private ExtendedActionListener actionListener;
    private String id;
    private Link link;
    private Button button;



}
