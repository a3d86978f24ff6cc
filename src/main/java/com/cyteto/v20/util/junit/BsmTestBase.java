/*
 * Serves as a JUnit 4 base class with empty lifecycle hooks that subclasses can override, plus
 * helpers for log4j levels and classpath resources.
 */
package com.cyteto.v20.util.junit;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

public class BsmTestBase {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {}

    @AfterClass
    public static void tearDownAfterClass() throws Exception {}

    @Before
    public void setUp() throws Exception {}

    @After
    public void tearDown() throws Exception {}

    public static void turnLoggingOff( String category ) {
        setLogLevel( category, Level.OFF );
    }

    public static void setLogLevel( String category, String level ) {
        setLogLevel( category, Level.toLevel( level ) );
    }

    public static void setLogLevel( String category, Level level ) {
        Properties properties = new Properties();
        // Each call configures one logger through a log4j property such as
        // log4j.logger.org.foo=OFF; for the String overload, Level.toLevel falls back to DEBUG on
        // unknown names.
        properties.put( "log4j.logger." + category, level.toString() );
        PropertyConfigurator.configure( properties );
    }

    public InputStream getInputStream( String fileName ) {
        // getClass() is the runtime subclass, so relative names resolve against the test's own
        // package; a missing resource gives null.
        return getClass().getResourceAsStream( fileName );
    }

    public URL getURL( String fileName ) {
        return getClass().getResource( fileName );
    }
}
