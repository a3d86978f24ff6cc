package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;

import java.util.Collection;
import java.util.Map;

/**
 * Model of a drop menu. It is displayed either line by line
 * or as a CSS drop down menu; without JavaScript the
 * NO_JS_ constants select the display mode.
 */
public interface DropMenuModel extends Browseable, SelectedAction {
	
	/**
	 * Values returned by getNoJsMode, used when JavaScript is unavailable.
	 */
	static final int NO_JS_HIDE = 0;
	static final int NO_JS_BROWSE = 1;
	static final int NO_JS_SELECTFIELD = 2;
	static final int NO_JS_BUTTONROW = 3;

	/**
	 * Add a new entry.
	 */
	public void addChild( Browseable entry );
	

	
	/**
	 * Returns the default entry icon.
	 */
	public String getDefaultEntryIcon();
	
	
	
	/**
	 * If this returns false, the entire menu is just not displayed.
	 */
	public boolean getVisible();
	
	
	
	/**
	 * If this returns false, the child is not displayed.
	 */
	public boolean isVisible( Browseable entry );
	
	
	
	/**
	 * If this returns false, the entire menu is just
	 * not active.
	 */
	public boolean getEnabled();
	
	
	
	/**
	 * If this returns false, the child is not active.
	 */
	public boolean isEnabled( Browseable entry );
	
	
	
	// ////////////////////////////////////////////
	// HTML properties
	// ////////////////////////////////////////////
	
	
	
	/**
	 * If true, the drop menu is displayed as a CSS
	 * drop menu. Otherwise, the entries are displayed 
	 * line by line.
	 */
	public boolean getDropDown();
	
	public void setDropDown( boolean dropDown ) ;	
	
	
	
	/**
	 * Display mode without JavaScript, one of the NO_JS_
	 * constants.
	 */
	public int getNoJsMode();
	
	public void setNoJsMode( int noJsMode ) ;	
	
	
	
	// ////////////////////////////////////////////
	// Children
	// ////////////////////////////////////////////
	
	
	
	/**
	 * Returns all top entries.
	 */
	public Collection<Browseable> getTopChildren();
	
	
	
	/**
	 * Returns all childs of one entry.
	 */
	public Collection<Browseable> getChildrenOf( Browseable entry );
	
	
	

	// ////////////////////////////////////////////
	// Group icons
	// ////////////////////////////////////////////



	public void setGroupIcon( String group, String icon );
	
	
	public String getGroupIcon( String group );
	


	public Map<String,String> getGroupIcons();
	
	
	
} // end of DropMenuModel
