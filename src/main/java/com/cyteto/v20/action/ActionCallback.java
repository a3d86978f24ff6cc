/*
 * Registered callback that performs one Action against its View's Application when invoked.
 */
package com.cyteto.v20.action;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

public class ActionCallback<T> extends MiniCallback<T> {

	private Action action;
	private Application application;

	public ActionCallback( View view, Action action ) {
		super( view );
		this.action = action;
		// The application is captured now, not looked up at callback time.
		this.application = view.getApplication();
	}

	public void callback() {
		action.perform( application );
	}

}
