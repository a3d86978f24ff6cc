/*
 * Provides a shared log4j logger, category "bsm.caldav", for CalDAV code such as CalendarServlet's
 * request logging.
 */
package com.cyteto.v20.collab.caldav;

import org.apache.log4j.Logger;

/**
 * Logger for Caldav
 */
public class CaldavLog {
	
	
	public static Logger log = Logger.getLogger("bsm.caldav");
	
	

}
