/*
 * Plain concrete View adding nothing beyond the application-taking constructor.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

public class BasicView extends View {

	public BasicView(Application application) {
		super(application);
	}
	
}
