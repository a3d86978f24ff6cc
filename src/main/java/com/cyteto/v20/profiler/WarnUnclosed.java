package com.cyteto.v20.profiler;

/**
 * Action to Perform if leave(int depth) is called with even unclosed lower levels
 */
public interface WarnUnclosed {

	/**
	 * depth is the level being closed implicitly, higher than the one passed to leave.
	 */
	public void warnUnclosed(int depth);
}
