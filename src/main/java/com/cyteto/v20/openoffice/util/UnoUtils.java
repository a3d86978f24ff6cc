/*
 * Helpers that open a local file in the office desktop, turn a java File into a URL the office
 * understands, and close an office document. openDocument relies on createUNOFileURL, which
 * translates the file's path through the context's external URI translator before the file is
 * loaded into a new frame. close prefers the closeable route and falls back to dispose.
 */
package com.cyteto.v20.openoffice.util;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uri.ExternalUriReferenceTranslator;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is a collection of utility functions for UNO and OpenOffice.
 */
public class UnoUtils {

    /**
     * Opens a document in a suitable application. The type of the file will
     * specify the application to be used.
     *
     * @param componentContext
     *                the UNO context. See com.sun.star.comp.helper.Bootstrap.
     * @param desktop
     *                the UNO desktop
     * @param fileToOpen
     *                the file to open, must exist
     * @throws IOException
     *                 if an error occurs
     * @throws com.sun.star.lang.IllegalArgumentException
     *                 if an error occurs
     */
    public static void openDocument(
            XComponentContext componentContext, XDesktop desktop, File fileToOpen )
            throws IOException, com.sun.star.lang.IllegalArgumentException {

        XComponentLoader xComponentLoader = UnoRuntime
                .queryInterface( XComponentLoader.class, desktop );

        PropertyValue[] myProperties = new PropertyValue[1];
        myProperties[0] = new PropertyValue();
        myProperties[0].Name = "Hidden";
        // Hidden is set to false, so the loaded document appears in a visible window.
        myProperties[0].Value = new Boolean( false );

        // The _blank target with search flags 0 has the desktop open the document in a new frame.
        xComponentLoader.loadComponentFromURL(
                createUNOFileURL( componentContext, fileToOpen), "_blank", 0, myProperties );

    }

    public static String createUNOFileURL(XComponentContext myxRemoteContext, File myFile) {
        URL myExternalURL = null;

        try {
            myExternalURL = myFile.toURI().toURL();
             } catch(MalformedURLException e) {
            System.out.println(e);
        }

        com.sun.star.uri.XExternalUriReferenceTranslator myURLTransformer =
                ExternalUriReferenceTranslator.create(myxRemoteContext);
        // The external file: URL is converted to the office's internal form; an empty result means
        // the translator could not convert it.
        String myUNOFileURL = myURLTransformer.translateToInternal(myExternalURL.toExternalForm());
        // The failure is printed only when the file on disk has a nonzero byte length, and the
        // empty string is still returned to the caller.
        if (myUNOFileURL.length() == 0 && myFile.getAbsoluteFile().length() > 0) {
            System.out.println("File URL conversion faild. Filelocation contains illegal characters: " + myFile.getAbsoluteFile());
        }
        return myUNOFileURL;
    }


    /**
     * Closes the document behind a component; a component that is not a model is left untouched.
     */
    public static void close( XComponent xComponent ) {

        XModel xModel =
                UnoRuntime.queryInterface( XModel.class, xComponent );

        if( xModel != null) {

            XCloseable xCloseable = UnoRuntime.queryInterface(
                    XCloseable.class, xModel );

            if( xCloseable != null )
            {
                try {
                    // With true, ownership passes to any party that vetoes; a veto is swallowed
                    // and the document stays open.
                    xCloseable.close( true );
                } catch (CloseVetoException e) { }

            } else {

                // Without XCloseable the model is disposed directly, and any exception from the
                // query or the dispose is ignored.
                try {
                    XComponent xDisposeable = UnoRuntime.queryInterface(
                            XComponent.class, xModel );
                    xDisposeable.dispose();
                } catch (Exception e) { }

            }
        }

    }


}
