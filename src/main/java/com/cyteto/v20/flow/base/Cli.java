/*
 * Runs a flow setup from the command line. main waits for one byte on standard input and checks
 * for two arguments; the constructor then does all the work. It sets the test and LDAP system
 * properties, configures basic Log4J output and executes the BeanShell setup script with no
 * application in its context parameters.
 */
package com.cyteto.v20.flow.base;

import bsh.EvalError;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.scripting.bsh.CompiledBshClass;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;

/**
 * Small CLI-Tool to be able to run flows from command line.
 *
 * The setup script is executed as a class by the BeanShell utilities.
 *
 */
public class Cli {



  public static void main( String[] args ) throws EvalError, IOException {

    System.out.println( "Press any key to start" );
    // Blocks until at least one byte can be read from standard input; that byte is discarded.
    System.in.read();

    if ( args.length < 2 ) {
      // Only prints the usage text; main then returns without running anything.
      usage( "Parameters missing" );
    }
    else {
      new Cli( args[0], args[1] );
    }

  }


  public Cli( String setupScriptFile,
              String ldapPropertiesFile )
    throws IOException, EvalError {

    // Set before the script runs, so any code it calls can read them as system properties.
    System.setProperty( "flow.test", "true" );
    System.setProperty(
      "ldap.properties", ldapPropertiesFile );

    // Configure Log4J
    BasicConfigurator.configure();

    // Create contextParameters
    ContextParameters contextParameters =
      new ContextParameters( (Application) null );

    // Run script
    new CompiledBshClass( new File( setupScriptFile ) ).execute( contextParameters );

  }


  private static void usage( String errorMessage ) {

    if ( errorMessage != null ) {
      System.out.println( "" );
      System.out.println( "Error: " + errorMessage );
    }

    System.out.println( "" );
    System.out.println( "Usage: java " + Cli.class.getName() +
                        " configScript ldapPropertiesFile" );
    System.out.println( "" );
    System.out.println( "  configScript ......... BSH-Script file to configure " +
                        "flow" );
    System.out.println( "  ldapPropertiesFile ... Properties file containing " +
                        "LDAP-Server settings" );
    System.out.println( "" );

  }


}
