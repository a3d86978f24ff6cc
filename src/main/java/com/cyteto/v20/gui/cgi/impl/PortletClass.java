/*
 * Holds the description of one portlet type: an id, an icon name, the factory class that builds
 * its portlets and a localizable display name. The shorter constructor derives the display name
 * from the factory class, so after either constructor all four fields are set from its arguments.
 * Setters replace them afterwards, and toString yields the id.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A class that implements a certain type of portlet
 */
public class PortletClass
{

	
	    
    
    
    public PortletClass( String id,
                         String icon,
                         Class<? extends PortletFactory> factoryClass )
    {
    	
    	// The default display name is a LocalizedString built from "Intro" and the factory's fully
    	// qualified class name, so factoryClass must not be null here or getName throws a
    	// NullPointerException.
    	this( id, icon, factoryClass, new LocalizedString( "Intro", factoryClass.getName() ) );
    	
    }
    
    
    
    public PortletClass( String id,
                         String icon,
                         Class<? extends PortletFactory> factoryClass,
                         LocalizedString displayName )
    {
    	
    	this.id = id;
    	this.icon = icon;
    	this.factoryClass = factoryClass;
    	this.displayName = displayName;
    	
    }
    
    
    
    public Class<? extends PortletFactory> getFactoryClass()
    {
    	
    	return factoryClass;
    	
    }
    
    
    
    public void setFactoryClass( Class<? extends PortletFactory> factory )
    {
    	
    	this.factoryClass = factory;
    	
    }
    
    
    
    public LocalizeableObject getDisplayName()
    {
    	
    	return displayName;
    	
    }
    
    
    
    public void setDisplayName( LocalizeableObject displayName )
    {
    	
    	this.displayName = displayName;
    	
    }
    
    
    
    public String getId()
    {
    	
    	return id;
    	
    }
    
    
    
    public void setId( String id )
    {
    	
    	this.id = id;
    	
    }
    
    
    
    public String getIcon()
    {
    	
    	return icon;
    	
    }
    
    
    
    public void setIcon( String icon )
    {
    	
    	this.icon = icon;
    	
    }
    
    
    
    @Override
    public String toString()
    {
    	
    	// Returns only the id, not the display name, so list or log output shows the id; it is
    	// null if no id was set.
    	return id;
    	
    }
    
    
    
    private Class<? extends PortletFactory> factoryClass;
	private LocalizeableObject displayName;
	private String id;
	private String icon;
	
}
