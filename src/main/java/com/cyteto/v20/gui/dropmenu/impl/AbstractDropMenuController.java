package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;
import com.cyteto.v20.gui.dropmenu.DropMenuController;

/**
 * Controller for DropDown and PullDown Menus
 *
 */
public abstract class AbstractDropMenuController extends AbstractController implements DropMenuController {


	/**
	 * No pre-handling is done; isPreHandle returns false for every method, so this hook is never
	 * requested.
	 */
	@Override
	public void preHandle() {
	}

	public AbstractDropMenuController(WebBasedApplication application) {
		// The byte argument is passed unchanged to AbstractController; its meaning is defined
		// there.
		super(application, ServletApplication.LATE_PERFORMER);
	}

	/**
	 * Action handler for DropDown MenuSelect (JavaScript)
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>input type="button" ...</em>
	 * @param value The <em>value</em> attribute of <em>input type="button" ...</em>
	 */	
	abstract public void actMenuSelect(Request request, String suffix, String value);
	
	@Override
	public boolean isPreHandle(String methodName) {
		// False for every method name, so no action of a drop menu gets a pre-handle step.
		return false;
	}

	/**
	 * Action handler for DropDown MenuSelect (without JavaScript)
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>select ...</em>
	 * @param value The <em>value</em> attribute of <em>select ...</em>
	 */	
	abstract public void setMenuValue(Request request, String suffix, String value);
	
	@Override
	public boolean isHandle(String methodName) {
		// True for every method name, so every action method of a subclass is dispatched.
		return true;
	}

	/**
	 * Action handler for PullDown MenuSelect (without JavaScript)
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>select ...</em>
	 * @param value The <em>value</em> attribute of <em>select ...</em>
	 */	
	abstract public void actConfirmMenuSelect(Request request, String suffix, String value);

	@Override
	public boolean isPostHandle(String methodName) {
		// False for every method name, so no post-handle step runs after a menu action.
		return false;
	}

}
