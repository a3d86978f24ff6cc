/*
 * Ties the server to the web application lifecycle. On deployment it sets the application path
 * from the "application.path" init parameter and starts the server. On undeployment it logs and
 * shuts the server down.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class BsmServletContextListener implements ServletContextListener {
    private static Logger logger = Logger.getLogger( "bsm" );
    
    public BsmServletContextListener(){
    }

    public void contextInitialized( ServletContextEvent event ){
    	String value = event.getServletContext().getInitParameter( "application.path" );
        ApplicationPath.setPathFromContext( value );
    	try {
			// Any Throwable from startup is logged as fatal and is not propagated to the
			// container.
			Server.startServer();
		} catch (Throwable ex){
			
			BsmLogger.logger.fatal( "Error in server startup", ex );
		}
    }
    


    public void contextDestroyed( ServletContextEvent event ){
        logger.fatal( "" );
        logger.fatal( "Servlet was stopped" );
        Server.shutdown();
    }
}
