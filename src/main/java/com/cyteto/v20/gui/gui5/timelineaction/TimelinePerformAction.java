/*
 * Adds perform, which runs the action with the application and a parameter map, reporting through
 * the Reply.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.Reply;

import java.util.Map;

public interface TimelinePerformAction extends TimelineAction {

	void perform(
		Gui5Application app,
		Map<String,Value> params,
		Reply reply );
	
}
