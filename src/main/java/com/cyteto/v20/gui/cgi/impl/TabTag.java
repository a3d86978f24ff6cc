/*
 * Renders a Tabs object through the "tabs" template, as an isolated pane constructed with
 * ServletApplication.LATE_PERFORMER. show puts the tabs into the context under "tabs" before the
 * superclass renders. This way the template always sees the tabs given to the constructor.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.velocity.entity.AttachedIsolatedPaneGuiEntity;
import com.cyteto.v20.gui.velocity.entity.IsolatedPaneGuiEntity;

import org.apache.velocity.VelocityContext;

/**
 * Shows a set of tabs through the "tabs" template.
 */
public class TabTag extends IsolatedPaneGuiEntity implements AttachedIsolatedPaneGuiEntity {

	
	
    public TabTag( ServletApplication application, Tabs tabs, String id ) {
    	
    	super("tabs", application, ServletApplication.LATE_PERFORMER);
    	
    	this.tabs = tabs;
    	setId( id );
    	
    }
    

    
    
    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean fullImplementation ) throws GuiRuntimeException {

	    put( "tabs", tabs );
	    
	    super.show( guiRuntime, parentContext, extra, fullImplementation );
	    
    }
    
    
    
    protected Tabs tabs;
    
    
}
