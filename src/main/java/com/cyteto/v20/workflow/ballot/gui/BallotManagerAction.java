/*
 * Menu or toolbar entry that opens the ballot manager and whose caption and highlight follow the
 * current workflow message. getCaption and getHighlight both call checkUpToDate first, which
 * reloads the message from WorkflowMessage on every call. A null message gives the no-ballots
 * caption and no highlight; any other message becomes the caption and turns the highlight on.
 * perform looks up the ballot manager view and shows any exception to the user.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.gui.WorkflowMessage;

import java.awt.Color;

public class BallotManagerAction 
	extends AbstractBuildNode 
	implements Action, ApplicationComponent {
	

	public static final String ICON = "ballot";


	private WorkflowMessage workflowMessage;
	private LocalizedString message;
	
	
	public BallotManagerAction( WorkflowMessage workflowMessage ) {
		// Registers under the ballot manager key; the inherited action field is then pointed at
		// this instance so the node acts as its own action.
		super( StandardApplicationBuilder.BALLOT_MANAGER_KEY, null );
		this.workflowMessage = workflowMessage;
		this.action = this;
	}
	
	
	@Override
	public AccessControlKey getAccessControlKey() {
		return ToolAcl.BALLOT_MANAGER;
	}


	@Override
	public LocalizedString getCaption() {
		checkUpToDate();
		if ( this.message == null ) {
			return workflowMessage.getNoBallotsMessage();
		} else {
			return this.message;
		}
	}

	
	@Override
	public boolean getHighlight() {
		checkUpToDate();
		return this.message != null;
	}

	
	@Override
	public void checkUpToDate() {
		// No caching: each caption or highlight query fetches the message again, so both reflect
		// the latest state.
		this.message = this.workflowMessage.getMessage();
	}


	@Override
	public String getIcon() {
		return ICON;
	}


	@Override
	public void perform( Application application ) {

		try {
			
			// The returned component is not kept; only the lookup call is made, and whatever it
			// throws is passed to the application for display.
			application.getComponentOfType( BallotManagerView.class );
			
		} catch ( Exception ex ) {

			application.show( ex );
			
		}
		
	}

	
	@Override
	public String getName() {
		return getKey().getName();
	}


	@Override
	public Color getBackgroundColor() {
		return null;
	}


	@Override
	public boolean isNewLine() {
		return false;
	}


	@Override
	public String getGroup() {
		return null;
	}


	@Override
	public boolean hasChildren() {
		return false;
	}


	@Override
	public boolean getAjax() {
		return ajax;
	}


	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}
	
	
	/**
	 * Stays false until setAjax is called.
	 */
	private boolean ajax = false;


}
