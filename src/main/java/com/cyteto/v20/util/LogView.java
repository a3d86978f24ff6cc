package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.log.gui.SimpleLogView;

/**
 * A {@link SimpleLogView} that shows a {@link Log} object.
 */
public class LogView extends SimpleLogView {

	/**
	 * Shows a Log in a simple log view; closeButton is passed through unchanged.
	 */
	public LogView( Application application, Log log, boolean closeButton ) {
		super( application, log, closeButton );
	}

}
