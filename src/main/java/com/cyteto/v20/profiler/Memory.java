package com.cyteto.v20.profiler;

import com.cyteto.v20.profiler.memory.IObjectProfileNode;
import com.cyteto.v20.profiler.memory.ObjectProfileFilters;
import com.cyteto.v20.profiler.memory.ObjectProfileVisitors;
import com.cyteto.v20.profiler.memory.ObjectProfiler;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Simplified memory profiling API.
 */
public class Memory {

	/**
	 * Profiles the given object and returns a dump
	 * of its memory profile.
	 */
	public static String profile(Object p_object) {

		IObjectProfileNode node = ObjectProfiler.profile(p_object);
		return node.dump();
	}

	public static void profile(Object p_object, double atLeast, PrintStream out) {
		profile(p_object, atLeast, new PrintWriter(out));
	}

	/**
	 * The filter shows nodes of at least the atLeast fraction of the total size.
	 */
	public static void profile(Object p_object, double atLeast, PrintWriter out) {
		IObjectProfileNode node = ObjectProfiler.profile(p_object);
		node.traverse(
			ObjectProfileFilters.newSizeFractionFilter(atLeast),
			ObjectProfileVisitors.newDefaultNodePrinter(out, null, null, true)
		);
	}
}
