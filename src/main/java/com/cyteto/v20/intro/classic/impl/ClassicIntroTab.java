/*
 * Intro tab that shows the view built from "bshfile:CreateIntroView.java". Every createView call
 * rebuilds the view through reloadTab, so views are never reused. When building fails, the error
 * is shown and the current view is used.
 */
package com.cyteto.v20.intro.classic.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.intro.base.AbstractIntroTab;
import com.cyteto.v20.intro.base.IntroView;

public class ClassicIntroTab extends AbstractIntroTab {

	private View view;
	
	public ClassicIntroTab( Application aApplication, IntroView aIntroView ) {
		super( aApplication, aIntroView, new Gui5Ref( ClassicIntroTab.class ) );
		// The field is assigned again after the superclass constructor has run.
		this.application = aApplication;
	}

	/**
	 * @see com.cyteto.v20.intro.base.AbstractIntroTab#createView()
	 */
	@Override
	public View createView() {
		reloadTab();
		return view;
	}

	@Override
	public void reloadTab() {
		try {
			view = application.getViewManager().newView( "bshfile:CreateIntroView.java" );
		} catch ( ApplicationException ex ) {
			application.show( ex );
			view = application.getCurrentView();
		}
	}

}
