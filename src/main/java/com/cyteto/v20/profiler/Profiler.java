package com.cyteto.v20.profiler;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Performance profiler.<br>
 * For profiling, use markers
 * like value = Profiler.mark("MarkerName"); ... Profiler.restart(value);
 */
public class Profiler {
	
	/**
	 * Comparator to sort {@link Mark}s by time, then by name
	 */
	private static class ByTime implements Comparator<Mark> {

		@Override
		public int compare(Mark p_o1, Mark p_o2) {

			if (p_o1 == p_o2) {
				return 0;
			}
			// Compared via sign rather than a cast to int so large differences do not overflow.
			long c = p_o1.time - p_o2.time;
			if (c != 0) {
				return c < 0 ? -1 : 1;
			}
			// Ties on time are broken by name so TreeSet keeps marks with equal times.
			return p_o1.name.compareTo(p_o2.name);
		}
	}

	/** Markers
	 */
	private static Map<String, Mark> marker = new HashMap<String, Mark>();
	/**
	 * When was resetted the last time?
	 */
	private static long resetTime;
	/**
	 * Current marker
	 */
	private static Mark currentMarker;
	
	/**
	 * Stops the current marker and returns the status report
	 */
	public static String stop() {
		return stop(false);
	}
	
	/**
	 * Stops the current marker and returns the status report
	 */
	public static String stop(long now) {
		return stop(false, now);
	}

	/**
	 * Stops the current marker and returns the status report
	 */
	public static String stop(boolean p_textHtml) {
		return stop(p_textHtml, System.currentTimeMillis());
	}
	
	/**
	 * Stops the current marker and returns the status report
	 */
	public static String stop(boolean p_textHtml, long now) {
		stopCurrent(now);
		return status(p_textHtml, now);
	}
	
	/**
	 * Returns a status report about all markers.
	 */
	public static String status() {
		return status(false, System.currentTimeMillis());
	}

	/**
	 * Returns a status report about all markers.
	 */
	public static String status(boolean p_textHtml) {
		return status(p_textHtml, System.currentTimeMillis());
	}

	/**
	 * Returns a status report about all markers.
	 */
	public static String status(boolean p_textHtml, long now) {

		StringList sl = new StringList(p_textHtml ? "<br>" : "\n");

		long now0 = now - resetTime;

		sl.add("--[ Profiler Status ]--------------------------------------");
		sl.add("Time since reset = " + now0 + " ms");

		SortedSet<Mark> sortedMarker = new TreeSet<Mark>(Collections.reverseOrder(new ByTime()));
		long max = 0;
		int maxLen = 0;
		for (Mark val : marker.values()) {
			sortedMarker.add(val);
			max = Math.max(max, val.time);
			maxLen = Math.max(maxLen, val.name.length());
		}
		// Bar graph: about 40 chars for the longest marker
		long co40ms = max / 40;
		if (co40ms < 1) {
			co40ms = 1;
		}
		String s = StringUtils.repeat(" ", maxLen);

		for (Mark val : sortedMarker) {
			StringBuffer outLine = new StringBuffer();
			outLine.append((val.name + s).substring(0, maxLen) + " ");
			// Draw bar line
			long c40ms = (val.time / co40ms) + 1;
			for (int u = 0; u < c40ms; u++)
				outLine.append('*');

            int prozVal = 0;
			if (now0 != 0) { // avoid division by zero
				// Percent of time since reset; a mark started before a reset can exceed 100.
				prozVal = (int) (100 * val.time / now0);
			}

			outLine.append(" " + val.callCount + " calls " + val.time + " ms" + " (" + prozVal + "%)");
			sl.add(outLine.toString());
		}
		return sl.toString();
	}
	
	/**
	 * Stops the current mark and starts the named one.
	 * 
	 * @param markerName the name of the marker
	 * @return the previously current marker, or null
	 */
	public static Mark mark(Object markerName) {
	    return mark(markerName, System.currentTimeMillis());
	}
	
	public static Mark mark(Object markerName, long now) {
		// Returned so the caller can resume it later with restart.
		Mark newMark = currentMarker;
		stopCurrent(now);
        // Names are keyed by their string form; a null name becomes the key "null".
        currentMarker = getMarker("" + markerName, true);
        currentMarker.start(now);
        return newMark;
	}
	
	/**
	 * Sets a marker again, so it's no child of the one that
	 * was current when this was called.
	 * A call to restart(null) will stop the current marker.
	 * 
	 * @param newMark new mark
	 */
	public static void restart(Mark newMark) {
		restart(newMark, System.currentTimeMillis());
	}
	
	/**
     * Sets a marker again, so it's no child of the one that
     * was current when this was called.
     * A call to restart(null) will stop the current marker.
     * 
     * @param newMark new mark
	 */
	public static void restart(Mark newMark, long now) {

		stopCurrent(now);
		currentMarker = newMark;
		if (currentMarker != null) {
		    currentMarker.restart(now);
		}
	}

	/**
	 * Stops the current mark
	 */
	private static void stopCurrent(long now) {
		if (currentMarker != null) {
		    currentMarker.stop(now);
			currentMarker = null;
		}
	}
	
	/**
	 * Returns the marker for a name
	 * 
	 * @param markerName
	 *            name of the marker
	 * @return the mark found
	 */
	private static Mark getMarker(String markerName, boolean add) {
		Mark val = marker.get(markerName);
		if (val == null && add) {
			val = new Mark(markerName);
			marker.put(markerName, val);
		}
		return val;
	}

	/**
	 * Clears all markers and restarts the time since reset
	 *
	 */
	public static void start() {
	    long now = System.currentTimeMillis();
		stopCurrent(now);
		// Previous Mark objects held by callers are detached; restarting one of them adds time to
		// a mark no longer reported.
		marker.clear();
		resetTime = now;
	}

	/**
	 * Returns the accumulated time for one marker, identified by name
	 *
	 * @param p_markerName Name of marker
	 * @return Total time used for this marker [ms]
	 */
	public static long getTime(Object p_markerName) {

		Mark mark = marker.get("" + p_markerName);
		if (mark != null) {
			return mark.time;
		}
		return 0;
	}

	public static long getCount(Object p_markerName) {

		Mark mark = marker.get("" + p_markerName);
		if (mark != null) {
			return mark.callCount;
		}
		return 0;
	}
}
