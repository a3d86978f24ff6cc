package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

/**
 * Timeline action that produces a view to show.
 */
public interface TimelineViewAction extends TimelineAction {

	/**
	 * 
	 * @param app The application.
	 * @param currentView Current view
	 * @return The view to show.
	 */
	public Gui5EnabledView createView(
			Gui5Application app,
			Gui5Ref currentView );


}
