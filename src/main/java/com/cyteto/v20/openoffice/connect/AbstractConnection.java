/*
 * Shared base for office connections over UNO. A subclass's connect must fill in serviceManager
 * and componentContext and set connected; everything else here builds on those three fields.
 * getDesktop connects on demand and reconnects once if the Desktop service cannot be created.
 * Documents are opened or created by loading a URL into a new frame. The multi service factory is
 * cached against the identity of the current service manager, and the dispatch helper is cached on
 * top of it, so a reconnect that installs a new service manager makes both be rebuilt.
 */
package com.cyteto.v20.openoffice.connect;

import com.cyteto.v20.Debug;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.openoffice.util.UnoUtils;
import com.cyteto.v20.openoffice.wrap.DocType;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractConnection
        implements OOConnection {

    private static final Log log = LogFactory.getLog( AbstractConnection.class );

    int failedconnects = 0;
    /**
     * Connection state shared with subclasses in this package; connect implementations set these
     * fields and disconnect clears them.
     */
    boolean connected = false;
    XMultiComponentFactory serviceManager = null;
    XComponentContext componentContext = null;


    /**
     * Lazily built caches; factorySource records which service manager xMultiServiceFactory was
     * derived from.
     */
    private XDispatchHelper xDispatchHelper;
    private XMultiServiceFactory xMultiServiceFactory;
    private XMultiComponentFactory factorySource;


    @Override
    public abstract void connect() throws OOException;


    @Override
    public void disconnect() {

        connected = false;
        serviceManager = null;
        componentContext = null;

    }


    @Override
    public boolean isConnected() {

        return connected;

    }


    /**
     * Connects if needed, then asks the service manager for the Desktop service. If that fails, it
     * forces one full reconnect and tries once more.
     */
    @Override
    public XDesktop getDesktop()
            throws OOException {

        XDesktop xd = null;

        if( !connected )
            connect();

        try {
            // A RuntimeException here is only logged, so xd stays null and the reconnect below
            // runs.
            xd = UnoRuntime.queryInterface( XDesktop.class,
                    getService( "com.sun.star.frame.Desktop" ) );
        } catch( RuntimeException ex ) {
            log.warn( "getDesktop: " + ex.getMessage() );
        }

        // Sometimes setting up the service fails...
        // get a new connection in this case
        if ( xd == null ) {

            // connected is cleared first because subclass connect methods do nothing while
            // connected is true.
            connected = false;
            connect();
            // The second attempt has no fallback: its exceptions propagate and its result is
            // returned as it is.
            xd = UnoRuntime.queryInterface( XDesktop.class,
                    getService( "com.sun.star.frame.Desktop" ) );
        }

        return xd;

    }


    @Override
    public XMultiComponentFactory getMultiComponentFactory() {

        return serviceManager;

    }


    @Override
    public XComponent getOOComponent( XDesktop xDesktop, String loadUrl )
            throws OOException {

        // Loads the URL into a new frame ("_blank", search flags 0). Hidden is the inverse of the
        // ShowOpenOffice debug flag read from system properties with a default of "0", and
        // ReadOnly is always false.
        XComponentLoader xCompLoader
                = UnoRuntime.queryInterface(
                        XComponentLoader.class, xDesktop );

        // "_blank" means the frame will be created by the office
        XComponent xcomp = null;

        boolean showWindow = Value.toBoolean( System.getProperty(
                Debug.Flags.ShowOpenOffice.name(), "0" ) );

        Boolean readOnly = false;

        try {
            xcomp = xCompLoader.loadComponentFromURL(
                    loadUrl, "_blank", 0, new PropertyValue[] {
                        property( "Hidden", !showWindow ? Boolean.TRUE : Boolean.FALSE ),
                        property( "ReadOnly", readOnly ) } );

            return xcomp;

        }

        catch( com.sun.star.io.IOException ex ) {

            // Both checked UNO exceptions are wrapped in OOException together with the URL that
            // failed.
            throw new OOException( ex, "couldn't load component from url '" + loadUrl + "'" );

        } catch( com.sun.star.lang.IllegalArgumentException ex ) {

            throw new OOException( ex, "illegal arguments '" + loadUrl + "'" );

        }

    }

    @Override
    public XComponent openFile(
            XDesktop xDesktop, File file )
            throws OOException {

        // The file-to-URL conversion uses componentContext, so a connection must already exist
        // when this is called.
        return getOOComponent( xDesktop,
                UnoUtils.createUNOFileURL( componentContext, file ) );

    }

    @Override
    public XComponent newDocument(
            XDesktop xDesktop, DocType.Type type )
            throws OOException {

        // Creates an empty document by loading the URL that DocType returns for the type.
        return getOOComponent( xDesktop,
                DocType.getUrl( type ) );

    }


    @Override
    public XComponent newTextDocument(
            XDesktop xDesktop )
            throws OOException {

        return newDocument( xDesktop, DocType.Type.TEXT );

    }


    @Override
    public XTextDocument getTextDocument( XComponent xComponent ) {

        // queryInterface gives null when the component is not a text document.
        return UnoRuntime.queryInterface(
                XTextDocument.class, xComponent );

    }


    /**
     * Creates a UNO service by name in componentContext. Requires serviceManager to have been set
     * by a prior connect.
     */
    private Object getService( String className )
            throws OOException {

        Object obj = null;

        try {
            obj = serviceManager.createInstanceWithContext(
                    className, componentContext );
            return obj;
        } catch( com.sun.star.uno.Exception e ) {
            log.error( "getOOComponent: " + e.getMessage() );
            // The UNO exception's message is only logged; the OOException thrown carries a fixed
            // text.
            throw new OOException( "couldn't create instance" );
        }

    }

    private PropertyValue property( String name, Object value ) {

        PropertyValue property = new PropertyValue();
        property.Name = name;
        property.Value = value;
        return property;

    }


    /**
     * Runs disconnect when the object is garbage-collected, which in subclasses may also stop
     * office processes.
     */
    @Override
    protected void finalize() {

        disconnect();

    }

    @Override
    public XComponentContext getComponentContext() {

        return componentContext;

    }

    @Override
    public XDispatchHelper getXDispatchHelper()
            throws OOException, com.sun.star.uno.Exception {

        // Cached per service factory; a new service manager after a reconnect drops the helper.
        XMultiServiceFactory factory = getXMultiServiceFactory();
        // getXMultiServiceFactory has to run before this check because it clears xDispatchHelper
        // when the service manager has changed. Testing first would hand back a helper bound to
        // the old connection.
        if ( xDispatchHelper == null ) {

            Object dispatchHelper = factory.createInstance(
                    "com.sun.star.frame.DispatchHelper" );

            xDispatchHelper = UnoRuntime.queryInterface(
                    XDispatchHelper.class, dispatchHelper );

        }

        return xDispatchHelper;

    }

    @Override
    public XMultiServiceFactory getXMultiServiceFactory()
            throws OOException {

        // Cached per service manager; rebuilt when the service manager changes on reconnect.
        XMultiComponentFactory current = getMultiComponentFactory();
        // Identity comparison: after a reconnect serviceManager is a new object, so current
        // differs from factorySource and both caches are rebuilt.
        if ( xMultiServiceFactory == null || factorySource != current ) {

            factorySource = current;
            xDispatchHelper = null;
            xMultiServiceFactory = UnoRuntime.queryInterface(
                    XMultiServiceFactory.class,
                    current );

        }


        return xMultiServiceFactory;

    }

}
