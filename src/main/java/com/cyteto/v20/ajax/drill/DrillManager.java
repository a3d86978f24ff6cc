/*
 * Static registry that gives each drill data object an increasing numeric id and looks it up again
 * by that id; the map is synchronized for concurrent callers.
 */
package com.cyteto.v20.ajax.drill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Registry of drill table data objects.
 *
 *
 *
 */
public class DrillManager {

	private static AtomicLong ids = new AtomicLong();
	private static Map<Long,DrillData> drills = Collections.synchronizedMap ( new HashMap<Long,DrillData>() );

	public static Long registerDrillData ( DrillData drillData ) {
		// Ids start at 0, and getAndIncrement gives each concurrent caller a distinct id.
		Long id = ids.getAndIncrement();
		drills.put ( id, drillData );
		return id;
	}

	public static DrillData getDrillData ( long drillId ) {
		return drills.get ( drillId );
	}


}
