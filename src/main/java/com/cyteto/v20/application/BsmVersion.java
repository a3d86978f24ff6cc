/*
 * Holds the fixed product version 5.7.11 and the Ext library versions, and publishes them as the
 * system properties bsm.version, ext.version and ext4.version. The same work runs in the static
 * initializer when a server exists and in the constructor. Mutable static state (develop flag, GUI
 * level, jar timestamps, build number) is computed lazily on first access and cached for the whole
 * JVM. reloadInstance clears only the develop flag and the GUI level. The constructor also checks
 * that the web application's lib directory holds exactly the expected bsm jar.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.J;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.picocontainer.Startable;

/**
 * BsmVersion encodes information about auxiliary extension versions of ExtJS.
 */
public class BsmVersion implements ServerComponent, Startable {

    private static Logger logger;

    /**
     * getName joins these three numbers with dots, giving "5.7.11".
     */
    public static final int product = 5;
    public static final int mainRelease = 7;
    public static final int release = 11;
    public static final boolean isNext = false;

    public static final String extVersion = "3.4.0";

    public static final String ext4Version = "4.2.0";


    /**
     * Set by the constructor, or taken lazily from the running server by getSystemConfig.
     */
    private static SystemConfig systemConfig;

    static {
        if( Server.getServer() != null ) {
            System.setProperty( "bsm.version", getName() );
            System.setProperty( "ext.version", getExtVersion() );
            System.setProperty( "ext4.version", getExt4Version() );
        }
    }

    public static String getExt4Version() {
        return ext4Version;
    }

    public static String getExtVersion() {
        return extVersion;
    }

    private static String name;
    private static GuiLevel systemGuiLevel;
    private static Boolean develop;
    private static Date bsmJarTimestamp;
    private static Map<String, Date> otherJarTimestamps;
    private static String jarTimestampText;
    private static String buildNumber;


    public BsmVersion( SystemConfig systemConfig ) {
        if( systemConfig != null ) {
            checkJarFile( systemConfig );
        }
        BsmVersion.systemConfig = systemConfig;
        System.setProperty( "bsm.version", getName() );
        System.setProperty( "ext.version", getExtVersion() );
        System.setProperty( "ext4.version", getExt4Version() );
    }

    /**
     * Looks for bsm-5.7.11.jar under the configured WAP directory's WEB-INF/lib. Problems are only
     * logged at fatal level; startup continues.
     */
    private void checkJarFile( SystemConfig systemConfig ) {
        File libDir = new File( Fullname.fullname( systemConfig.getWAPDir() + "/WEB-INF/lib/" ) );

        File jarFile = new File( libDir, "bsm-" + getName() + ".jar" );
        String[] files = FileUtils.dir( libDir.getAbsolutePath() + "/bsm-*.jar" );
        if( !jarFile.exists() ) {
            getLogger().fatal( "Warning: " + jarFile.getAbsolutePath() + " is not available." );
            getLogger().fatal( "Maybe it has a different name:" );
            // Lists every bsm-*.jar found, numbered from 1, so a renamed jar can be spotted in the
            // log.
            for( int i = 0; i < files.length; i++ ) {
                getLogger().fatal( i + 1 + ": " + files[i] );
            }
        }

        // This is also logged when the expected jar exists alongside another bsm-*.jar.
        if( files.length > 1 ) {
            getLogger().fatal( "!!! There is more than one bsm-*.jar file. This is probably a configuration problem and may cause malfunction of the system !!!" );
        }
    }


    private Category getLogger() {
        if( logger == null ) {
            logger = Logger.getLogger( "bsm" );
        }
        return logger;
    }


    public static int getProduct() {
        return product;
    }


    /**
     * Returns the middle number (7); getSubRelease returns the last one (11).
     */
    public static int getRelease() {
        return mainRelease;
    }


    public static int getSubRelease() {
        return release;
    }


    public static String getName() {
        if( name == null ) {
            name = product + "." + mainRelease + "." + release;
        }
        return name;
    }


    public void reload() {
        reloadInstance();
    }


    public static void reloadInstance() {
        // Only the develop flag and the GUI level are cleared; name, timestamps and build number
        // stay cached.
        systemGuiLevel = null;
        develop = null;
    }


    public void start() {
    }


    public void stop() {
    }


    public String toString() {
        return getName();
    }


    private static SystemConfig getSystemConfig() {
        // Falls back to the server's configuration when none was passed to the constructor; stays
        // null when no server exists yet.
        if( systemConfig == null ) {
            Server server = Server.getServer();
            if( server != null ) {
                systemConfig = Server.getServer().getSystemConfig();
            }
        }
        return systemConfig;
    }


    public static boolean getActivateFeaturePreview() {
        return true;
    }


    public static boolean getDevelop() {
        if( develop != null ) {
            return develop;
        }
        SystemConfig systemConfig = getSystemConfig();
        // The develop property is read and cached only once a system config is available; before
        // that, false is returned without caching, so a later call can still see "1".
        if( systemConfig != null ) {
            develop = System.getProperty( "develop", "0" ).equals( "1" );
            return develop;
        }
        else {
            return false;
        }
    }


    /**
     * The value set here holds until reloadInstance clears it.
     */
    public static void setDevelop( boolean develop ) {
        BsmVersion.develop = new Boolean( develop );
    }


    public static GuiLevel getSystemGuiLevel() {

        if( systemGuiLevel == null ) {
            systemGuiLevel = GuiLevel.THREE;
            // gui5 is checked last, so with both gui4=1 and gui5=1 the level is FIVE; with neither
            // set it is THREE.
            if( System.getProperty( "gui4", "0" ).equals( "1" ) ) {
                systemGuiLevel = GuiLevel.FOUR;
            }
            if( System.getProperty( "gui5", "0" ).equals( "1" ) ) {
                systemGuiLevel = GuiLevel.FIVE;
            }

        }

        return systemGuiLevel;

    }


    public static boolean isBackendUTF8() {
        return false;
    }


    public static Date getBsmJarTimestamp() {
        if( bsmJarTimestamp == null ) {
            loadJarTimestamps();
        }

        return bsmJarTimestamp;
    }


    public static Map<String, Date> getOtherJarTimestamps() {
        // The load is triggered only by a missing bsm timestamp, so when no manifest carries one,
        // every call scans all manifests again and replaces the map.
        if( bsmJarTimestamp == null ) {
            loadJarTimestamps();
        }

        return otherJarTimestamps;
    }


    private static void loadJarTimestamps() {
        try {
            otherJarTimestamps = new HashMap<String, Date>();
            SimpleDateFormat timestampFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );

            // Every MANIFEST.MF visible to the class loader is read, one per jar on the classpath.
            Enumeration<URL> resources = Application.class.getClassLoader().getResources( "META-INF/MANIFEST.MF" );
            while( resources.hasMoreElements() ) {
                URL url = resources.nextElement();
                Manifest manifest;
                try( InputStream manifestStream = url.openStream() ) {
                    manifest = new Manifest( manifestStream );
                }

                Attributes attributes = manifest.getMainAttributes();
                Set<Map.Entry<Object, Object>> entries = attributes.entrySet();
                for( Map.Entry<Object, Object> entry : entries ) {
                    String name = "" + entry.getKey();
                    String value = "" + entry.getValue();

                    if( name.equals( "Bsm-Create-Timestamp-Bsm" ) ) {
                        bsmJarTimestamp = timestampFormat.parse( value );
                        System.setProperty( name, value );

                    }
                    else if( name.startsWith( "Bsm-Create-Timestamp-" ) ) {
                        System.setProperty( name, value );
                        Date timestamp = timestampFormat.parse( value );
                        name = J.after( name, "Bsm-Create-Timestamp-" );
                        otherJarTimestamps.put( name, timestamp );
                    }

                }
            }

        }
        catch( Exception ex ) {
            BsmLogger.log( ex );
        }
    }


    public static String getJarTimestampText() {
        // The text is built once and cached, so timestamps changed later through setJarsTimestamp
        // do not show in it.
        if( jarTimestampText == null ) {
            SimpleDateFormat timestampFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );

            Date timestamp = getBsmJarTimestamp();
            if( timestamp == null ) {
                jarTimestampText = "Bsm: no bsm jar";
            }
            else {
                jarTimestampText = "Bsm: " + timestampFormat.format( timestamp );

                for( Map.Entry<String, Date> entry : getOtherJarTimestamps().entrySet() ) {
                    String name = entry.getKey();
                    Date date = entry.getValue();
                    jarTimestampText += "  " + name + ": " + timestampFormat.format( date );
                }
            }

        }

        return jarTimestampText;
    }


    /**
     * Returns the svn revision number as number string 
     * from the file svn.info in bsm-*.jar.
     * 
     * svn.info must conatin a line 
     * 
     * revision: <number>
     * 
     * @return Revision string of current version (e.g. "1014")
     */
    public static String getBuildNumber() {
        if( buildNumber == null ) {
            try {
                InputStream in = BsmVersion.class.getResourceAsStream( "/svn.info" );
                StringBuffer svnInfo = FileUtils.readFile( in );
                BufferedReader reader = new BufferedReader( new StringReader( svnInfo.toString() ) );
                String line = reader.readLine();
                while( line != null ) {
                    line = line.trim();
                    // The line is lowercased before matching, so "Revision:" matches too, and the
                    // returned value is lowercased as well.
                    line = line.toLowerCase();
                    if( line.startsWith( "revision:" ) ) {
                        buildNumber = J.after( line, "revision:" ).trim();
                        break;
                    }
                    line = reader.readLine();
                }

            }
            catch( Exception ex ) {
                BsmLogger.log( "Error reading file svn.info from bsm-*.jar", ex );
            }
            // "unknown" is cached when the resource is unreadable or has no revision line, so the
            // file is not read again.
            if( buildNumber == null ) {
                buildNumber = "unknown";
            }
        }
        return buildNumber;
    }


    public static void setJarsTimestamp( Date date ) {
        // Replaces the scanned values; a non-null date stops getters from scanning the manifests,
        // and the map of other jars becomes empty.
        bsmJarTimestamp = date;
        otherJarTimestamps = new HashMap<String, Date>();
    }
}
