package com.cyteto.v20.profiler;

/**
 * Named custom profile point of a LiveProfiler.
 * Entering and leaving it adds time to the matching custom profile point.
 *
 */
public class Marker {

	private String name;

	private int index;

	private LiveProfiler liveProfiler;
	/**
	 * Holds only the depth of the latest enter, so nested entering of the same marker closes only
	 * the last level.
	 */
	private int currentHandle;

	public Marker(String p_name, int p_index, LiveProfiler p_liveProfiler) {

		this.name = p_name;
		this.index = p_index;
		this.liveProfiler = p_liveProfiler;
	}

	/**
	 * Null profiler makes enter and leave do nothing.
	 */
	public static final Marker Dummy = new Marker((String)null, -1, null);

	public void enter() {

		enter(null);
	}

	public void enter(Object p_extra) {

		if (liveProfiler != null) {
			currentHandle = liveProfiler.enter(ProfilePoint.CUSTOM, index, p_extra);
		}
	}

	public String getName() {

		return name;
	}

	public void leave() {

		if (liveProfiler != null) {
			liveProfiler.leave(currentHandle);
		}
	}

	public int getIndex() {

		return index;
	}
}
