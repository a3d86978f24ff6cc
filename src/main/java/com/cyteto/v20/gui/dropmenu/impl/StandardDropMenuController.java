package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.browse.SimpleBrowseView;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.trace.TransactionTrace;

/**
 * Standard controller for DropDownMenuModels.
 *
 */
public class StandardDropMenuController extends AbstractDropMenuController {

	private DropMenuModel model;
	
	public StandardDropMenuController(WebBasedApplication application, DropMenuModel model) {
		super(application);
		this.model = model;
	}
	
	/**
	 * Action handler for menu selection
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>input type="button" ...</em>
	 * @param value The <em>value</em> attribute of <em>input type="button" ...</em>
	 */	
	@Override
	public void actMenuSelect(Request request, String suffix, String value) {
		// The suffix names the chosen entry; only direct children are searched, not entries nested
		// inside groups.
		Browseable entry = model.getChild(suffix);
		if (entry == null) {
			return;
		}
		Action action = entry.getAction();
		if (action != null) {
			// Trace details are set before perform so the transaction is recorded as final even if
			// the action changes the view.
			TransactionTrace transactionTrace = application.currentTransaction().transactionTrace;
			if (transactionTrace != null) {
				transactionTrace.setDetailInfo(action.toString());
				transactionTrace.isFinal = true;
			}
			action.perform(application);
		}

	}
	
	/**
	 * Action handler for browsing submenus
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>input type="button" ...</em>
	 * @param value The <em>value</em> attribute of <em>input type="button" ...</em>
	 */	
	public void actBrowse(Request request, String suffix, String value) {
		// Opens a browse view over the whole model; suffix and value are ignored.
		application.show(
			new SimpleBrowseView(application, model)
		);
	}

	/**
	 * Action handler for DropDown MenuSelect (without JavaScript)
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>select ...</em>
	 * @param value The <em>value</em> attribute of <em>select ...</em>
	 */	
	@Override
	public void setMenuValue(Request request, String suffix, String value) {
		// Only stores the choice; the action runs later in actConfirmMenuSelect.
		model.setSelectedAction(value);
	}

	/**
	 * Action handler for PullDown MenuSelect (without JavaScript)
	 * 
	 * @param request The CGI-request
	 * @param suffix The CGI-param-suffix from the <em>name</em> attribute of <em>select ...</em>
	 * @param value The <em>value</em> attribute of <em>select ...</em>
	 */	
	@Override
	public void actConfirmMenuSelect(Request request, String suffix,
	    String value) {
		// Uses the selection stored by setMenuValue; with no selection or an unknown name nothing
		// is performed.
		Browseable entry = model.getChild(model.getSelectedAction());
		if (entry != null) {
			Action action = entry.getAction();
			if (action != null) {
				action.perform(application);
			}
		}
		
	}

}
