/*
 * Handles the office connection test action from a view: the test writes its messages into a
 * newline-joined list that is shown to the user as one message. A TimeoutException becomes a
 * warning that the interface is busy; any other exception propagates to the caller.
 */
package com.cyteto.v20.openoffice.gui;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.util.DeploymentUtils;
import com.cyteto.v20.util.TimeoutException;

import java.awt.event.ActionEvent;

public class ActionListener_Office extends DefaultViewActionListener {

	private static final long serialVersionUID = 1;

	public void testOpenOfficeConnection( ActionEvent actionEvent, View view ) throws Exception {
		
		Application application = view.getApplication();
		
		try {
			
			StringList messages = new StringList("\n");
			
			DeploymentUtils.testConnection( messages );
			
			application.getCurrentView().showMessage( messages.toString() );
			
		} catch ( TimeoutException ex ) {
			
			application.getCurrentView().showWarning( new LocalizedString( "Error", "Office interface is busy, retry later" ) );
			
		}
		
	}
	
	
}
