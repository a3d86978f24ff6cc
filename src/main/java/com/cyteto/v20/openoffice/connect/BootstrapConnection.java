/*
 * Connection that gets its office through the bootstrap helper rather than a connect URL. connect
 * calls connectImpl up to ten times until connected is set. Each attempt stores the bootstrapped
 * context and its service manager in the inherited fields. Instances are obtained only through
 * create.
 */
package com.cyteto.v20.openoffice.connect;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.openoffice.util.BootstrapUtils;
import com.cyteto.v20.util.thread.Timeout;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.lang.XComponent;

public class BootstrapConnection
        extends AbstractConnection {

    private final static Logger log = BsmLogger.logger;

    XComponent xcomponent = null;

    private BootstrapConnection() {
    }


    public static BootstrapConnection create() {

        return new BootstrapConnection();

    }

    @Override
    public synchronized void connect()
            throws OOException {

        if( !connected ) {

            int tries = 0;
            OOException problem = null;

            // The loop stops as soon as connectImpl sets connected, or after ten attempts whether
            // they threw or not.
            while ( !connected && tries < 10 ) {

                try {
                    connectImpl();
                    ++tries;
                } catch ( OOException ex ) {
                    problem = ex;
                    ++tries;
                }

            }

            // After ten failures the last exception is rethrown. If no attempt threw but none
            // produced a service manager, problem is null and connect returns with connected still
            // false.
            if ( !connected && problem != null ) {
                throw problem;
            }

        }

    }


    private void connectImpl()
            throws OOException {

        // A Timeout of 10000 is created for each attempt and deactivated both on success and in
        // the finally block.
        Timeout
            timeout = new Timeout( 10000 );

        try {


            componentContext = BootstrapUtils.bootstrap();
            serviceManager = componentContext.getServiceManager();
            // connected is only set when the bootstrapped context provides a service manager.
            if( serviceManager != null ) {
                connected = true;
            }

            timeout.deactivate();

        }

        catch( BootstrapException ex ) {

            log.fatal( "connect: connection failed: " + ex.getMessage() );
            // Every failure, bootstrap-specific or not, becomes an OOException with the same
            // message; the details go only to the log.
            throw new OOException( "connection failed" );

        } catch( Exception ex ) {

            log.fatal( "connect: connection failed" + ex.getMessage() );
            throw new OOException( "connection failed" );

        }

        finally {

            timeout.deactivate();

        }

    }

}
