package com.cyteto.v20.gui.gui5.transaction;

import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

/**
 * A dropdown dialog that is "receiving" a dialog result.
 * 
 *
 */
public class Dropdown {

	/**
	 * Holds only the view and field a dialog result is meant for; it does not apply the result
	 * itself.
	 */
	private Gui5EnabledView view;
	private String field;
	
	/**
	 * Construct
	 * 
	 * @param view The view, that is showing the dialog
	 * @param field The field, which the dialog result will affect
	 */
	public Dropdown( Gui5EnabledView view, String field ) {

		this.view = view;
		this.field = field;
		
	}
	
	/**
	 * Returns the view
	 * 
	 * @return see above
	 */
	public Gui5EnabledView getView() {
		return view;
	}
	
	/**
	 * Returns the field
	 * 
	 * @return see above
	 */
	public String getField() {
		return field;
	}
	
}
