/*
 * Registers as an application component that, when constructed, shows all events reduced to one
 * per caller, name and type, with no document filter.
 */
package com.cyteto.v20.workflow.eventlog.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.workflow.eventlog.EventLog;

public class LatestLogView
    extends EventLogView
    implements ApplicationComponent,InstantiatingComponent {

	public LatestLogView( Application application, EventLog eventLog ) {
		super( application, true, eventLog, null );
	}
}
