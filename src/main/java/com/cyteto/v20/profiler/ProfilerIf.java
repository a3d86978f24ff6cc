package com.cyteto.v20.profiler;

public interface ProfilerIf {
	
	/**
	 * Stop last clock, start new clock 
	 * @param p_name for display to operator
	 */
	public void startClock(String p_name);

	/**
	 * Stop last clock, restart it with new name
	 * This does not increment the marker's call count.
	 * @param p_name for display to operator
	 */
	public void lapClock(String p_name);
	
	/**
	 * Stop last clock, restart it with new name
	 * This does not increment the marker's call count.
	 * @param p_name for display to operator
	 * @param p_customProfilepoint custom profile point index
	 */
	public void lapClock(String p_name, int p_customProfilepoint);
	
	/**
	 * Profile a server-side clock.
	 * No stopping, no restarting, only got one name.
	 * @param p_name for display to operator
	 */
	public void profile(String p_name);
}
