/*
 * Connects to an office through a UNO connect string and, when an executable is configured, can
 * also launch and kill the office process. connect calls connectImpl up to ten times. The first
 * attempt attaches to any office that is already listening, and later attempts restart it first.
 * connectImpl builds a local UNO context, polls the connector, bridges over urp, and stores the
 * remote ServiceManager and its DefaultContext in the inherited fields. disconnect stops office
 * processes before clearing the base state.
 */
package com.cyteto.v20.openoffice.connect;

import com.cyteto.v20.Debug;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.thread.Timeout;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.BridgeExistsException;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class UrlConnection
        extends AbstractConnection {

    /**
     * Connect string used both by the connector and in the --accept option when the office is
     * launched.
     */
    protected String url = null;

    /**
     * Office executable; when null, startOO launches nothing, but stopOO still kills matching
     * processes.
     */
    private File execOOFile = null;
    private Process process;

    public UrlConnection( String url,
                          File execOOFile ) {

        super();
        this.url = url;

        this.execOOFile = execOOFile;

    }


    /**
     * Launches the office so that it listens on url.
     */
    private void startOO()
            throws IOException, InterruptedException {

        if ( execOOFile != null ) {

            boolean showWindow = Value.toBoolean( System.getProperty(
                    Debug.Flags.ShowOpenOffice.name(), "0" ) );

            boolean deprecatedOpenOfficeOptions = Value.toBoolean( System.getProperty(
                    "openoffice.deprecated_command_line_options",
                    "0" ) );

            // The wait is configured in seconds and converted to milliseconds, so a value of "5"
            // sleeps 5000 ms after launch.
            long pause = Value.toLong( System.getProperty(
                    "bsm.openoffice.wait_n_seconds_after_office_start",
                    "0" ) ) * 1000L;

            // Each option uses one dash when the deprecated-options property is true, and two
            // dashes otherwise.
            String accept = deprecatedOpenOfficeOptions
                    ? "-accept"
                    : "--accept";

            String nologo = deprecatedOpenOfficeOptions
                    ? "-nologo"
                    : "--nologo";

            String headless = deprecatedOpenOfficeOptions
                    ? "-headless"
                    : "--headless";

            String nofirststartwizard = deprecatedOpenOfficeOptions
                    ? "-nofirststartwizard"
                    : "--nofirststartwizard";

            String norestore = deprecatedOpenOfficeOptions
                    ? "-norestore"
                    : "--norestore";

            // For url "socket,host=h,port=p" the accept argument becomes
            // "--accept=socket,host=h,port=p;urp;StarOffice.ServiceManager". With the window
            // shown, an empty string is passed in place of the headless option.
            process = OsUtils.exec(
                execOOFile.getAbsolutePath(),
                accept + "=" + url + ";urp;StarOffice.ServiceManager",
                    nologo,
                    showWindow
                            ? ""
                            : headless,
                    nofirststartwizard,
                    norestore);

            if ( pause > 0 ) {

                Thread.sleep( pause );

            }

        }

    }

    @Override
    public synchronized void connect()
            throws OOException {

        if( !connected ) {

            int tries = 0;
            OOException problem = null;

            // First time we simply try to attach to an existing
            // OO instance.

            // If we need to retry, we force a restart
            // of OO + reconnect

            boolean forceRestart = false;

            while ( !connected && tries < 10 ) {

                try {
                    connectImpl( forceRestart );
                    ++tries;
                } catch ( OOException ex ) {
                    problem = ex;
                    // Any failure switches later attempts to restart the office before connecting.
                    forceRestart = true;
                    ++tries;
                }

            }

            // As in the bootstrap connection, problem stays null only if no attempt threw, and
            // then connect returns without being connected.
            if ( !connected && problem != null ) {
                throw problem;
            }

        }

    }


    protected void connectImpl( boolean forceRestart )
            throws OOException {

        // Errors from a forced restart are swallowed, and the connection attempts still go ahead.
        if ( forceRestart) {

            try {

                restartOO();

            } catch ( IOException | InterruptedException ex ) {

            }

        }


        Timeout timeout = new Timeout( 10000 );

        try {

            XComponentContext
                localContext = Bootstrap.createInitialComponentContext( null );
            XMultiComponentFactory
                localServiceManager = localContext.getServiceManager();
            // The first probe has logging off because failing here is expected when no office is
            // running yet.
            XConnection
                connection = getConnection( localServiceManager, false );

            int tries = 0;

            // If nothing answers, the office is restarted, which may be a second restart after a
            // forced one. An IOException from it ends up in the generic catch below.
            if ( connection == null ) {

                // Couldn't connect - start OO

                restartOO();

            }

            // Polls up to ten times, 500 ms apart, so at most about 5 seconds pass before giving
            // up.
            while ( connection == null && tries < 10 ) {

                connection = getConnection( localServiceManager, false );

                if( connection == null ) {

                    Thread.sleep( 500 );

                }

                tries++;

            }

            if( connection != null ) {

                XBridgeFactory
                    bridgeFactory = UnoRuntime.queryInterface(
                    XBridgeFactory.class, localServiceManager.createInstanceWithContext(
                        "com.sun.star.bridge.BridgeFactory", localContext ) );
                // The bridge is unnamed and uses the urp protocol over the new connection.
                XBridge
                    bridge 
                    = bridgeFactory.createBridge( "", "urp", connection, null );
                serviceManager = null;
                // No try limit here: the remote ServiceManager is requested every 200 ms until it
                // is non-null.
                while ( serviceManager == null ) {

                    serviceManager =UnoRuntime.queryInterface(
                            XMultiComponentFactory.class, bridge.getInstance(
                            "StarOffice.ServiceManager" ) );

                    if( serviceManager == null ) {

                        Thread.sleep( 200 );

                    }

                }

                XPropertySet
                    properties = UnoRuntime.queryInterface(
                        XPropertySet.class, serviceManager );
                // componentContext is replaced by the remote DefaultContext, which the base class
                // then uses for services and file URLs.
                componentContext =
                    UnoRuntime.queryInterface(
                        XComponentContext.class, properties.getPropertyValue(
                            "DefaultContext" ) );

                timeout.deactivate();
                // connected is set only after both inherited fields are filled in, which ends the
                // retry loop in connect.
                connected = true;

            } else {

                // No office answered the polls
                throw new NoConnectException( url );

            }

        } catch( NoConnectException ex ) {

            // Each UNO failure is mapped to an OOException with its own label, keeping the
            // original exception as cause.
            throw new OOException( ex, "connection failed" );

        } catch( BridgeExistsException ex ) {

            throw new OOException( ex, "bridge already exists" );

        } catch( com.sun.star.lang.IllegalArgumentException ex ) {

            throw new OOException( ex, "illegal arguments" );

        } catch( UnknownPropertyException ex ) {

            throw new OOException( ex, "unknown property" );

        } catch( WrappedTargetException ex ) {

            throw new OOException( ex, "illegal arguments" );

        } catch( com.sun.star.uno.Exception ex ) {

            throw new OOException( ex, "unexpected error" );

        } catch( InterruptedException ex ) {

            throw new OOException( ex, "Timout" );

        } catch( Exception ex ) {

            // Catches what remains, including an IOException from restartOO and runtime
            // exceptions.
            throw new OOException( ex, "couldn't create component context" );

        }

        finally {

            timeout.deactivate();

        }

    }

    protected void restartOO()
            throws IOException, InterruptedException {

        stopOO();
        startOO();

    }

    /**
     * Destroys the process launched here, then kills every process named soffice.exe, soffice.bin
     * or soffice found in one task-list snapshot, whoever started it.
     */
    private void stopOO()
            throws IOException {

        if ( process != null ) {
            process.destroy();
        }

        List<String> taskList = OsUtils.taskList();

        if ( OsUtils.isRunning( "soffice.exe", taskList ) ) {
            OsUtils.kill( "soffice.exe" );
        }

        if ( OsUtils.isRunning( "soffice.bin", taskList ) ) {
            OsUtils.kill( "soffice.bin" );
        }

        if ( OsUtils.isRunning( "soffice", taskList ) ) {
            OsUtils.kill( "soffice" );
        }


    }

    /**
     * Returns null instead of throwing so that callers can poll. Both calls here pass logOnError
     * false, so these failures are silent.
     */
    private XConnection getConnection(
        XMultiComponentFactory localServiceManager,
        boolean logOnError ) {

        try {

            XConnector
                connector = UnoRuntime.queryInterface( 
                    XConnector.class, localServiceManager.createInstanceWithContext(
                        "com.sun.star.connection.Connector", componentContext ) );

            return connector.connect( url );

        } catch( com.sun.star.uno.Exception ex ) {

            if ( logOnError ) {

                BsmLogger.logger.fatal( "getConnection: " + ex.getMessage(), ex );

            }

            return null;

        }

    }


    /**
     * Builds "socket,host=<host>,port=<port>" with the port formatted by NumberUtils.formatInt,
     * and appends ",<extraArgs>" only when extraArgs is non-null.
     */
    public static OOConnection createSocketConnection(
            String host, int port, String extraArgs, File ooExecutable ) {

        String connectString = "socket,host=" + host
                + ",port=" + NumberUtils.formatInt( port );
        if ( extraArgs != null ) {
            connectString += "," + extraArgs;
        }
        return new UrlConnection(
                connectString, ooExecutable );

    }


    /**
     * Kills the office processes before clearing the base state; an IOException from that is
     * ignored so the state is always reset. This also runs from finalize.
     */
    @Override
    public void disconnect() {

        try {

            stopOO();

        } catch ( IOException ex ) {

        }

        super.disconnect();

    }
}
