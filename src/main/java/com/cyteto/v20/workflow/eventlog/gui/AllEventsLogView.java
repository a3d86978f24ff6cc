/*
 * Registers as an application component that, when constructed, shows every event from the event
 * log with no document filter and no latest-only reduction.
 */
package com.cyteto.v20.workflow.eventlog.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.workflow.eventlog.EventLog;

public class AllEventsLogView
    extends EventLogView
    implements ApplicationComponent,InstantiatingComponent {

	public AllEventsLogView( Application application, EventLog eventLog ) {
		super( application, false, eventLog, null );
	}

}
