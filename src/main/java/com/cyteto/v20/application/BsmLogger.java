/*
 * Creates three named loggers as static fields when the class is first loaded. The static log
 * methods write at fatal level to the "bsm" logger. The instance methods let the class serve as a
 * ServerComponent, and reload does nothing.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.log.Logger;

public class BsmLogger implements ServerComponent {

    public static final Logger logger = BSM.getLogger( "bsm" );
    public static final Logger earlyload = BSM.getLogger( "earlyload" );
    public static final Logger profiler = BSM.getLogger( "profiler" );

    public Logger getLogger() {
        return logger;
    }

    public void reload() {
        // nop
    }

    public static void log( Throwable ex ) {
        // Logs with an empty message, so only the throwable carries detail.
        logger.fatal( "", ex );
    }

    public static void log( String message, Throwable ex ) {
        logger.fatal( message, ex );
    }

    public void fatal( String message ) {
        logger.fatal( message );
    }

}
