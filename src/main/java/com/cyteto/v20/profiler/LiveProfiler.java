/*
 * Collects nested timing and memory figures for a fixed set of profile points plus a range of
 * numbered custom points, and renders them as a text report. Each enter pushes a frame onto a
 * stack and bumps a hit counter; leave pops it and adds the elapsed milliseconds and used-heap
 * difference to per-slot arrays indexed by getIndex. A root ALL frame is pushed by the constructor
 * and stays in stack[0], so the report and start-stop figures measure from construction. Markers
 * give names to custom indices, and detail mode also tallies extras per point, keyed by their
 * string form.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Allows for lines like level = profiler.enter(ProfilePoint.XYZ, 0); ... profiler.leave(level);
 */
@SuppressWarnings("boxing")
public class LiveProfiler {

	private long[] counts;

	/**
	 * Accumulated milliseconds per slot, added only when a level is left.
	 */
	private long[] times;
	/**
	 * Accumulated used-heap difference in bytes per slot; it can be negative when used heap
	 * shrinks between enter and leave.
	 */
	private long[] mems;

	private boolean detailMode = false;

	/**
	 * Sentinels: min greater than max means no CUSTOM point has been entered, so iteratePoints
	 * lists no custom entries.
	 */
	private int minCustomIndex = Integer.MAX_VALUE;
	private int maxCustomIndex = Integer.MIN_VALUE;

	/**
	 * Sizes the per-slot arrays, not the stack: 15 enum values plus 100 gives 115 slots.
	 */
	private static int MAX_DEPTH = ProfilePoint.values().length + 100;

	private class Profile {

		ProfilePoint point;
		int customIndex;

		long timestamp;
		long memstamp;

		// Extra info, optional
		public CountAndTime extra;

		@Override
		public String toString() {

			return timestamp + " " + memstamp + " " + point;
		}
	}

	/**
	 * Open levels; depth indexes the top frame and is -1 once every level, root included, has been
	 * left.
	 */
	private Profile[] stack = new Profile[100];
	private int depth = -1;

	/**
	 * Extra profile infos
	 */
	private Map<ProfilePoint, Map<String, CountAndTime>> extrasByPoint = new HashMap<ProfilePoint, Map<String, CountAndTime>>();

	/**
	 * Counts levels that leave closed on behalf of a shallower depth.
	 */
	public int autocloses = 0;

	private WarnUnclosed warnUnclosed;

    private NumberFormat secondsFormat = new DecimalFormat("0.000");
	private DateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss,SSS");

	class CountAndTime {

		long count;
		long time;
		long mem;
	}

	private Set<Marker> markers = new HashSet<Marker>();

	class ProfilePointIteration {

		ProfilePoint profilePoint;
		int customIndex;

		public ProfilePointIteration(ProfilePoint p_profilePoint, int p_customIndex) {
			profilePoint = p_profilePoint;
			customIndex = p_customIndex;
		}

	}

	/**
	 * Allows to iterate over all single and multiple points.
	 *
	 */
	private Iterable<ProfilePointIteration> iteratePoints() {

		List<ProfilePointIteration> list = new ArrayList<ProfilePointIteration>();
		for (ProfilePoint profilePoint : ProfilePoint.values()) {
			if (profilePoint == ProfilePoint.CUSTOM) {
				if (minCustomIndex <= maxCustomIndex) {
					for (int i = minCustomIndex; i <= maxCustomIndex; i++) {
						ProfilePointIteration pit = new ProfilePointIteration(profilePoint, i);
						list.add(pit);
					}
				}
			} else {
				ProfilePointIteration pit = new ProfilePointIteration(profilePoint, 0);
				list.add(pit);
			}
		}

		return list;
	}

	public LiveProfiler(long timestamp) {

		this(timestamp, curMem(), new WarnUnclosedLog());
	}

	public LiveProfiler(long timestamp, WarnUnclosed warnUnclosed) {

		this(timestamp, curMem(), warnUnclosed);
	}

	private static long cur() {

		return System.currentTimeMillis();
	}

	private static long curMem() {

		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		return totalMemory - freeMemory;
	}

    /**
     * Its grouping separator is set to an apostrophe in the constructor, so 1234567 prints as
     * 1'234'567.
     */
    private DecimalFormat memoryFormat = new DecimalFormat("###,###,###,##0");

	public LiveProfiler(long timestamp, long memstamp, WarnUnclosed warnUnclosed) {

		this.warnUnclosed = warnUnclosed;

		// Apostrophe as grouping separator
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setGroupingSeparator('\'');
		memoryFormat.setDecimalFormatSymbols(dfs);

		counts = new long[MAX_DEPTH];
		times = new long[MAX_DEPTH];
		mems = new long[MAX_DEPTH];
		// Pushes the root frame at depth 0, which getStatus and getStartStopTime read as the
		// session start.
		enter(timestamp, memstamp, ProfilePoint.ALL, 0, null);
	}

	/**
	 * @param p_profilePoint Code profile point that is entered
	 * @return Depth
	 */
	public int enter(ProfilePoint p_profilePoint, int p_customIndex) {

		return enter(cur(), curMem(), p_profilePoint, p_customIndex, null);
	}

	public int enter(ProfilePoint p_profilePoint, int p_customIndex, Object p_extra) {

		return enter(cur(), curMem(), p_profilePoint, p_customIndex, p_extra);
	}

	/**
	 * @param time        Time
	 * @param memory      Memory amount in bytes
	 * @param profilePoint Code profile point entered
	 * @param customIndex ZERO if not custom
	 * @param extra       Extra information, used in detail mode
	 * @return Depth
	 */
	public int enter(long time, long memory, ProfilePoint profilePoint, int customIndex, Object extra) {

		// Widens the custom range so reports iterate every index between the lowest and highest
		// seen, including ones never entered.
		if (profilePoint == ProfilePoint.CUSTOM) {
			minCustomIndex = Math.min(minCustomIndex, customIndex);
			maxCustomIndex = Math.max(maxCustomIndex, customIndex);
		}

		int idx = getIndex(profilePoint, customIndex);

		// The count rises on enter while time and memory are added on leave, so a level that is
		// never left shows hits but no time.
		counts[idx]++;
		depth++;
		Profile profile = new Profile();
		profile.point = profilePoint;
		profile.customIndex = customIndex;
		profile.timestamp = time;
		profile.memstamp = memory;
		stack[depth] = profile;

		// Extra
		if (detailMode && extra != null) {
			Map<String, CountAndTime> map = extrasByPoint.get(profilePoint);
			if (map == null) {
				map = new HashMap<String, CountAndTime>();
				extrasByPoint.put(profilePoint, map);
			}
			// Extras are keyed by toString, so distinct objects with equal strings share one
			// entry.
			CountAndTime cat = map.get(extra.toString());
			if (cat == null) {
				cat = new CountAndTime();
			}
			cat.count++;
			profile.extra = cat;
			map.put(extra.toString(), cat);
		}

		return depth;
	}

	public void leave(int p_depth) {

		leave(p_depth, cur(), curMem());
	}

	public void leave(int p_depth, long time, long memory) {

		// Auto-close all unclosed previous levels
		if (depth >= 0) {
			// Closes deeper levels first; with depth 3 and leave(1), levels 3 and 2 are each
			// warned and closed, then level 1 is closed below.
			while (p_depth < depth) {
				warnUnclosed.warnUnclosed(depth);
				autocloses++;
				leave(depth, time, memory);
			}
		}

		// Once the stack is empty, further leave calls change nothing.
		if (depth >= 0) {
			Profile profile = stack[depth];
			int idx = getIndex(profile.point, profile.customIndex);

			long timeThis = time - profile.timestamp;
			long memThis = memory - profile.memstamp;

			times[idx] += timeThis;
			mems[idx] += memThis;

			// Extra
			if (profile.extra != null) {
				profile.extra.time += timeThis;
				profile.extra.mem += memThis;
			}

			// Only the depth moves; the popped frame stays in the array, which keeps stack[0]
			// readable after every level is closed.
			depth--;
		}
	}

    private static String RULER = StringUtils.repeat("-", 100);
    private static String DOUBLE_RULER = StringUtils.repeat("=", 100);

	public String getStatus(String title, final boolean p_shutdown, final boolean p_linefeeds) {

		return getStatus(cur(), curMem(), title, p_shutdown, p_linefeeds);
	}

	public String getStatus(long time, long memory, String title, final boolean p_shutdown, final boolean p_linefeeds) {

		// Closing all levels first makes open levels, root included, contribute their time up to
		// the given moment.
		if (p_shutdown) {
			leaveAll(time, memory);
		}

		StringList sl = new StringList(p_linefeeds ? "<br>\n" : "\n");
		sl.add("");
		sl.add(DOUBLE_RULER);
		sl.add("Profiler status (" + time(time) + ")");
		sl.add(title);
		sl.add(RULER);

		Profile root = stack[0];
		sl.add("Time");
		sl.add("  Start    : " + time(root.timestamp));
		sl.add("  Stop     : " + time(time));
		sl.add("  Diff     :     " + duration(getStartStopTime(time)));
		sl.add("Memory");
		sl.add("  Start    : " + memory(root.memstamp));
		sl.add("  Stop     : " + memory(memory));
		sl.add("  Diff     : " + memory(getStartStopMem(memory)));

		sl.add(RULER);

		long maxTime = 0l;
		int maxlen = 0;
		// First pass finds the longest time and the widest name among points with hits, to scale
		// the bars and align the names.
		for (ProfilePointIteration pit : iteratePoints()) {
			int idx = getIndex(pit.profilePoint, pit.customIndex);
			long count = counts[idx];
			if (count > 0) {
				maxTime = Math.max(maxTime, times[idx]);
				String name = getName(pit.profilePoint, pit.customIndex);
				maxlen = Math.max(maxlen, name.length());
			}

		}

		// Bar graph
		maxlen += 3;

		String s = StringUtils.repeat(" ", maxlen);
		long maxChars = 40;
		// Time per bar character: with maxTime 8000 ms, d is 200, so a point with 3000 ms draws 15
		// dashes; below 40 ms, d stays 1 to avoid dividing by zero.
		long d = maxTime / maxChars;
		if (d < 1) {
			d = 1;
		}

		for (ProfilePointIteration pit : iteratePoints()) {

			ProfilePoint p = pit.profilePoint;
			int customIndex = pit.customIndex;

			String n = getName(p, customIndex);

			int idx = getIndex(p, customIndex);
			long count = counts[idx];

			if (count > 0) {

				// Profile point name
				String s1 = (n + s).substring(0, maxlen);

				// Count, time and memory, padded to a fixed width
				String s2 = "#" + align(count, 8);
				s2 += " " + duration(times[idx]);
				s2 += " " + memory(mems[idx]);
				s2 += "                              ";
				// The columns fill exactly 38 characters: "#" plus 8, one space plus 10 for the
				// duration, one space plus 17 for the memory.
				s2 = s2.substring(0, 38);
				int barLen = (int) (times[idx] / d);
				String s3 = "|" + StringUtils.repeat("-", barLen) + ">|";

				sl.add(s1 + ": " + s2 + " " + s3 + " " + n);
			}
		}

		// Extra info?
		if (detailMode) {

			sl.add(RULER);

			ProfilePoint[] ppArr = ProfilePoint.values();
			for (ProfilePoint pp : ppArr) {

				Map<String, CountAndTime> map = extrasByPoint.get(pp);
				if (map != null) {
					sl.add(pp + " by extra info:");

					// Keyed by time; extras with equal total time are kept together under one key.
					SortedMap<Long, List<String>> sortedMap = new TreeMap<Long, List<String>>(Collections.reverseOrder());
					for (Map.Entry<String, CountAndTime> me : map.entrySet()) {
						List<String> lines = sortedMap.get(me.getValue().time);
						if (lines == null) {
							lines = new ArrayList<String>();
							sortedMap.put(me.getValue().time, lines);
						}
						lines.add("# " + align(me.getValue().count, 8) + " " + align(me.getValue().time, 10) + " ms " + align(memory(me.getValue().mem), 17)
								+ " " + me.getKey());
					}
					// The map uses reverse key order, so extras with the largest total time are
					// listed first.
					for (List<String> lines : sortedMap.values()) {
						for (String line : lines) {
							sl.add(line);
						}
					}
				}
			}
		}

		sl.add(RULER);

		return sl.toString();
	}

	private String memory(long d) {

		// Right-aligns the grouped number in 15 characters and adds " B".
		return align(memoryFormat.format(d), 15) + " B";
	}

	private String getName(ProfilePoint p, int customIndex) {

		if (p != ProfilePoint.CUSTOM) {
			return p.name();
		}

		// Linear search for the marker registered with this index; without one the name falls back
		// to the enum name plus the index, for example CUSTOM5.
		for (Marker marker : markers) {
			if (marker.getIndex() == customIndex) {
				return marker.getName();
			}
		}

		return p.name() + customIndex;
	}

	private String align(Object obj, int width) {

		// Pads on the left and keeps the rightmost width characters: align(42, 5) gives "   42",
		// and a longer value loses its leftmost characters.
		String s1 = StringUtils.repeat(" ", width) + obj;
		return s1.substring(s1.length() - width);
	}

	private String time(long time) {

		Date date = new Date(time);
		return timestampFormat.format(date);
	}

	private String duration(long timeInMs) {

		// Converts milliseconds to seconds with three decimals, for example 1234 becomes "   1.234
		// s".
		return align(secondsFormat.format(timeInMs / 1000.0), 8) + " s";
	}

	/**
	 * Start-to-now time
	 */
	public long getStartStopTime() {

		return getStartStopTime(cur());
	}

	/**
	 * Start-to-...-time
	 */
	public long getStartStopTime(long time) {

		Profile root = stack[0];
		// Measured from the root frame's timestamp, which stays in stack[0] even after leaveAll.
		return time - root.timestamp;
	}

	/**
	 * Start-to-...-memory
	 */
	public long getStartStopMem(long memory) {

		Profile root = stack[0];
		return memory - root.memstamp;
	}

	/**
	 * Leaves all registered profile nodes.
	 */
	public void stopAll(long time) {

		leaveAll(time, curMem());
	}

	public void leaveAll(long time, long memory) {

		// Each pass closes the top level, root included, so depth ends at -1.
		while (depth >= 0) {
			leave(depth, time, memory);
		}
	}

	public long getTime(ProfilePoint p_profilePoint, int customIndex) {

		return times[getIndex(p_profilePoint, customIndex)];
	}

	public long getCount(ProfilePoint p_profilePoint, int customIndex) {

		return counts[getIndex(p_profilePoint, customIndex)];
	}

	@Override
	public String toString() {

		StringList sl = new StringList("\n");
		// Lists every frame still in the array, including ones already left, since leave does not
		// clear slots.
		for (Profile prof : stack) {
			if (prof != null) {
				sl.add(prof.toString());
			}
		}

		for (ProfilePointIteration pit : iteratePoints()) {
			int idx = getIndex(pit.profilePoint, pit.customIndex);
			sl.add("" + pit.profilePoint + (pit.profilePoint == ProfilePoint.CUSTOM ? " " + pit.customIndex : "") + " #" + counts[idx] + " " + times[idx] + " ms");
		}

		return sl.toString();
	}

	private int getIndex(ProfilePoint profilePoint, int customIndex) {

		// CUSTOM slots start at CUSTOM's ordinal 14: custom index 3 maps to slot 17, and index 0
		// shares slot 14.
		return profilePoint == ProfilePoint.CUSTOM ? profilePoint.ordinal() + customIndex : profilePoint.ordinal();
	}

	public int getDepth() {

		return depth;
	}

	public boolean getDetailMode() {

		return detailMode;
	}

	/**
	 * Enables or disables additional detail information (uses more time).
	 */
	public void setDetailMode(boolean detailMode) {

		this.detailMode = detailMode;
	}

	public Marker createMarker(String p_markerName) {

		// A repeated name is logged and the existing marker returned, so each name maps to one
		// index.
		for (Marker marker : markers) {
			if (J.equal(p_markerName, marker.getName())) {
				BsmLogger.log("Warning: Profiling Marker " + p_markerName + " already registered", null);
				return marker;
			}
		}

		// Indices are handed out in registration order starting at 0, and become the custom index
		// the marker enters with.
		Marker marker = new Marker(p_markerName, markers.size(), this);
		markers.add(marker);
		return marker;
	}
}
