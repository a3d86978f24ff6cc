/*
 * Finds the application path and keeps it in static state. It tries the given context path first,
 * then the application.path system property, then the same key in ~/.bsmapps/main/app.properties.
 * setApplicationPath marks the class as initialized even when the result is null. A non-null
 * result is also copied into the ApplicationPath system property.
 */
package com.cyteto.v20.application;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class ApplicationPath {

    public static final String APPLICATION_PATH_PROPERTY = "application.path";

    private static String applicationPath;
    private static boolean initialized;

    public static void setPathFromContext( String contextPath ) {

        String path = null;

        if( contextPath != null ) {
            path = contextPath;
        } else {
            String systemPropertyPath = System.getProperty( APPLICATION_PATH_PROPERTY );
            if( systemPropertyPath != null ) {
                path = systemPropertyPath;
            } else {
                File configFile = new File( System.getProperty( "user.home" ) + "/.bsmapps/main/app.properties" );
                if( configFile.exists() ) {
                    Properties properties = new Properties();
                    try( FileReader reader = new FileReader( configFile ) ) {
                        properties.load( reader );
                        path = properties.getProperty( APPLICATION_PATH_PROPERTY );
                    } catch( Exception ex ) {
                        // Errors while reading the file are printed to stderr and the path stays
                        // null.
                        System.err.println( "Error reading application.path variable from file " + configFile );
                        ex.printStackTrace( System.err );
                    }
                }
            }
        }

        setApplicationPath( path );
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getApplicationPath() {
        return applicationPath;
    }

    public static void setApplicationPath( String applicationPath ) {
        ApplicationPath.applicationPath = applicationPath;
        // This is set even for a null path, so isInitialized reports that resolution has run, not
        // that a path exists.
        initialized = true;

        if( applicationPath != null ) {
            System.setProperty( "ApplicationPath", applicationPath );
        }
    }

}
