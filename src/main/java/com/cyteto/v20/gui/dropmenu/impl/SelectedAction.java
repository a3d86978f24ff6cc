package com.cyteto.v20.gui.dropmenu.impl;

/**
 * interface for drop menus with "preselected" entry.
 */
public interface SelectedAction {
		
	/**
	 * Sets the name of the selected drop menu entry
	 * 
	 * @param selectedAction Name of the selected entry
	 */
	
	public void setSelectedAction(String selectedAction);
	
	/**
	 * Returns the name of the selected menu entry 
	 * 
	 * @return Name of the selected menu entry 
	 */
	
	public String getSelectedAction();

}
