package com.cyteto.v20.gui.dropmenu.impl;

/**
 * Simple implementation of the SelectedAction interface
 */
public class SimpleSelectedAction implements SelectedAction {

	private String selectedAction;
	
	/**
	 * Returns the name of the selected menu entry 
	 * 
	 * @return Name of the selected menu entry 
	 */
	
	@Override
	public String getSelectedAction() {
		return selectedAction;
	}
	
	/**
	 * Sets the name of the selected drop menu entry
	 * 
	 * @param selectedAction Name of the selected entry
	 */
	
	@Override
	public void setSelectedAction(String selectedAction) {
		// Null clears the selection.
		this.selectedAction = selectedAction;
	}
}
