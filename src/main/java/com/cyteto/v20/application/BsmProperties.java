/*
 * Loads the application's configuration into the JVM system properties, and loads it again
 * whenever the reload manager calls reload. The constructor registers the instance for reloads and
 * then loads once. reload copies a bundled default file out of the classpath if it is not yet on
 * disk, then reads it. It layers the site file and then the developer file over those defaults,
 * copying each into the system properties. Last, it sets three fixed alias properties.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class BsmProperties   implements ReloadHook {
public BsmProperties() {
  // Registration comes before the first load, so the hook is known to the manager even if this
  // first load logs errors.
  ReloadManager.register( this );
  reload();
}


public void reload() {
  Logger logger = BSM.getLogger();
  File bsmDefaultPropertiesFile = new File( Fullname.fullname( "config/bsm.default.properties" ) );
  // The bundled copy is only unpacked when the file is absent, so edits made to the file on disk
  // are never overwritten.
  if( !bsmDefaultPropertiesFile.exists() ) {
    InputStream in = BsmProperties.class.getResourceAsStream( "/bsm.default.properties" );
    if( in == null ) {
      logger.fatal( "No bsm.default.properties found in classpath" );
    } else {
      try {
        logger.info( "--------------------------------------------------------------" );
        logger.info( "-- UNPACKING: " + bsmDefaultPropertiesFile.getName() );
        // Both streams are named in the resource list, so the classpath stream and the output file
        // are closed even if the copy fails.
        try( InputStream input = in; OutputStream out = new FileOutputStream( bsmDefaultPropertiesFile ) ) {
          FileUtils.pipe( input, out );
        }
        logger.info( "--------------------------------------------------------------" );
      } catch( Exception ex ) {
        logger.fatal( "Error unpacking file bsm.default.properties from bsm jar file", ex );
      }
    }
  }

  Properties bsmDefaultProperties = new Properties();
  // This is checked again because unpacking may have failed or found no resource; in that case the
  // defaults stay empty.
  if( bsmDefaultPropertiesFile.exists() ) {
    try {
      logger.info( "--------------------------------------------------------------" );
      logger.info( "-- LOADING: " + bsmDefaultPropertiesFile.getName() );
      try( FileReader reader = new FileReader( bsmDefaultPropertiesFile ) ) {
        bsmDefaultProperties.load( reader );
      }
      logger.info( "--------------------------------------------------------------" );
    } catch( Exception ex ) {
      logger.fatal( "Error loading " + bsmDefaultPropertiesFile, ex );
    }
  }

  File bsmPropertiesFile = new File( Fullname.fullname( "config/bsm.properties" ) );
  if( bsmPropertiesFile.exists() ) {
    Properties bsmProperties = new Properties();
    // The defaults are copied in as real entries, so every default key reaches the system
    // properties, and keys read from bsm.properties override them.
    bsmProperties.putAll( bsmDefaultProperties );
    try {
      logger.info( "--------------------------------------------------------------" );
      logger.info( "-- LOADING: " + bsmPropertiesFile.getName() );
      try( FileReader reader = new FileReader( bsmPropertiesFile ) ) {
        bsmProperties.load( reader );
      }
      // This runs only after the whole file loads; if reading throws, nothing from this file is
      // applied.
      System.getProperties().putAll( bsmProperties );
      logger.info( "--------------------------------------------------------------" );
    } catch( Exception ex ) {
      logger.fatal( "Error loading " + bsmPropertiesFile, ex );
    }
  }
  
  File bsmDeveloperPropertiesFile = new File( Fullname.fullname( "config/bsm.developer.properties" ) );
  if( bsmDeveloperPropertiesFile.exists() ) {
    // Here the defaults are only the fallback table of Properties, and putAll copies table entries
    // but not defaults, so only keys actually in the developer file reach the system properties.
    Properties bsmProperties = new Properties( bsmDefaultProperties );
    try {
      logger.info( "--------------------------------------------------------------" );
      logger.info( "-- LOADING: " + bsmDeveloperPropertiesFile.getName() );
      try( FileReader reader = new FileReader( bsmDeveloperPropertiesFile ) ) {
        bsmProperties.load( reader );
      }
      // This block runs after bsm.properties, so keys in the developer file win over the same keys
      // there.
      System.getProperties().putAll( bsmProperties );
      logger.info( "--------------------------------------------------------------" );
    } catch( Exception ex ) {
      logger.fatal( "Error loading " + bsmDeveloperPropertiesFile, ex );
    }
  }


  // These are set last, so they keep these values whatever the files contain.
  System.setProperty( "ImageAlias", "images/" );
  System.setProperty( "ResourcesAlias", "resources/" );
  System.setProperty( "DocAlias", "doc/" );
}


public String getUniqueId() {
  return getClass().getSimpleName();
}


/**
 * Returns the smallest int whatever the other hook is, so this hook always compares as less than
 * any other.
 */
public int compareTo( ReloadHook o ) {
  return Integer.MIN_VALUE;
}


}
