/*
 * Reports each auto-closed profiler level as a fatal log entry carrying a RuntimeException naming
 * its depth.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.application.BsmLogger;

public class WarnUnclosedLog implements WarnUnclosed {

	@Override
	public void warnUnclosed(int depth) {

		BsmLogger.profiler.fatal(new RuntimeException("Unclosed profiler level: " + depth));
	}
}
