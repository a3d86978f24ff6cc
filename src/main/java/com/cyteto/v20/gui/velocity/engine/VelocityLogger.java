package com.cyteto.v20.gui.velocity.engine;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

/**
 * Velocity logger customized to bsm.
 */
public class VelocityLogger implements LogSystem {
	
	
    private static final Logger logger = Logger.getLogger( "velocity" );
	

    /**
     * Constructor
     */
    public VelocityLogger() {
    	
    }
    

    /**
     * Nothing to set up; the logger is fixed when the class loads.
     */
    public void init(RuntimeServices rs) throws Exception {
    }
    

    public void logVelocityMessage(int level, String message) {
		// Maps the Velocity level id to a log4j level and falls back to DEBUG for values
		// it does not know.
		Level log4jLevel = level == ERROR_ID ? Level.ERROR : level == WARN_ID ? Level.WARN : level == INFO_ID ? Level.INFO : Level.DEBUG;
		logger.log( log4jLevel, message);
	}

	
}
