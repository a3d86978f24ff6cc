package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;

/**
 * A simple controller for drop menus with OnMenuSelected callback.
 */
public class CallbackDropMenuController extends AbstractDropMenuController {
	private SimpleCallback callback;
	private DropMenuModel model;
	
	public CallbackDropMenuController(WebBasedApplication application, SimpleCallback callback, DropMenuModel model) {
		super(application);
		this.callback = callback;
		this.model = model;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public void actMenuSelect(Request request, String suffix, String value) {
		// The suffix, i.e. the entry name from the button name, is what the callback receives.
		callback.callback(suffix);
	}
	
	/**
	 * Action handler when a submenu is opened
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>input type="button" ...</em>
	 * @param value The <em>value</em> attribute of <em>input type="button" ...</em>
	 */	
	public void actBrowse(Request request, String suffix, String value) {
		callback.callback(suffix);
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public void setMenuValue(Request request, String suffix, String value) {
		// The non-JavaScript select sends the entry in its value, so the value is passed on and
		// stored as the selection.
		callback.callback(value);
		model.setSelectedAction(value);
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public void actConfirmMenuSelect(Request request, String suffix,
	    String value) {
		// Without a suffix nothing happens: no callback and no selection change.
		if (suffix != null) {
			callback.callback(suffix);
			model.setSelectedAction(suffix);
		}
		
	}

}
