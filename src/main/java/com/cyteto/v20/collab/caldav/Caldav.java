package com.cyteto.v20.collab.caldav;

/**
 * Utility for Caldav functionality
 */
public class Caldav {
	
	
	/**
	 * Cached on first use; later changes to the system property are ignored.
	 */
	private static Boolean available;
	
	/**
	 * @return How Caldav should behave depends on the system property
	 * bsm.collab.caldav.available = 1 | 0. If available, this method returns true
	 */
	public static boolean isAvailable() {
		
		if (available == null) {
			// Defaults to "1", so Caldav is on unless the property is set to another value.
			available = System.getProperty("bsm.collab.caldav.available", "1")
				.equals("1");
		}
		
		return available;
		
	}
	
	

}
