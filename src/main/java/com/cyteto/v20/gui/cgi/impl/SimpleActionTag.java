/*
 * Renders an image that, when an action command is given, is a clickable image button whose
 * request parameter leads back to this tag. The constructor registers the tag with the application
 * and builds either the button or a plain image; show adds the tag to the application again and
 * renders that pane. On a later request handle scans parameter names of the form "Id_<id>.<rest>".
 * For this tag's id and a rest starting with "Perform", it sends one ACTION_PERFORMED event
 * carrying the stored command to the listener.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import org.apache.velocity.VelocityContext;

/**
 * Shows an image button which passes its action command
 * to an action listener. Without an action command only
 * the image is shown.
 */
public class SimpleActionTag extends PaneImpl implements InteractiveTag {


    public SimpleActionTag(ServletApplication application, String imageName, String actionCommand, ExtendedActionListener actionListener) {
    	
    	this(application, imageName, actionCommand, actionListener, null);
    	
    }



    public SimpleActionTag(ServletApplication application, String imageName, String actionCommand, ExtendedActionListener actionListener, String alternativeText) {

        this.application = application;
        this.actionCommand = actionCommand;
        this.actionListener = actionListener;

        // The tag is registered before getId() is read below to compose the button's parameter
        // name.
        application.registerInteractiveTag(this);

        if( actionCommand != null ) {
            // The button name "Id_" + id + ".Perform=1" is what handle recognizes, by the id
            // between prefix and dot and by the "Perform" prefix of the rest.
            gotoButton = new ImageButton("Id_" + getId() + ".Perform=1", "images/" + imageName);
            ((ImageButton)gotoButton).setAlternativeText(alternativeText);
        }
        else {
            gotoButton = new Image("images/" + imageName);
            ((Image)gotoButton).setAlternativeText(alternativeText);
        }

    }



    @Override
    public String getId() {
        return id;
    }



    @Override
    public void setId(String id) {
        this.id = id;
    }



    @Override
    public void handle(Request request) {
        String name, currentId;
        for( Iterator i = request.getParameterNames().iterator() ; i.hasNext() ; ) {
            name = (String)i.next();
            // "Id_" is three characters, so a missing dot (-1) or a dot before index 3 leaves no
            // id between prefix and dot; e.g. "Id_7.Perform" has its dot at 4, giving id "7" and
            // rest "Perform".
            if( name.indexOf(".") < 3 )
                continue; // No dot, no subtag request -> skip.
            currentId = name.substring(3, name.indexOf("."));
            if( !currentId.equals(getId()) )
                continue; // Don't handle if the ID doesn't match.
            request.get(name);
            name = name.substring(name.indexOf(".")+1);
            if( name.startsWith("Perform") ) {
                try {
                    actionListener.actionPerformed(
                        new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand)
                    );
                }
                catch( Exception ex ) {
                    // Listener failures go to ExceptionFormatter instead of propagating, so
                    // request handling goes on.
                    ExceptionFormatter.handle(ex);
                }
                // Only the first matching parameter fires the listener, so the action runs at most
                // once per request.
                break;
            }
        }
    }



    @Override
    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String i, boolean fullImplementation) throws GuiRuntimeException {

        application.addInteractiveTag(this);

        gotoButton.show(guiRuntime, parentContext, null, fullImplementation);

    }



    protected ServletApplication application;
    public String id;
    protected Pane gotoButton;
    protected String actionCommand;
    protected ExtendedActionListener actionListener;
	

}
