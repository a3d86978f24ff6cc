package com.cyteto.v20.profiler;

public interface ProfilerSession {
	
	/**
	 * Enters a profiler level.
	 * @param profilePoint Can not be null
	 * @param customIndex Zero if profilePoint is not CUSTOM
	 * @param extra Extra information, optional
	 * @return Level, only used for method pair.
	 */
	public int profilerEnter(ProfilePoint profilePoint, int customIndex, Object extra);
	
	/**
	 * Leaves a profiler level.
	 * @param level Level, only used for method pair.
	 */
	public void profilerLeave(int level);
}
