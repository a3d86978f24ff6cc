/*
 * Collects the settings of a web test run. Public fields are set from the command line, and the
 * constructor that takes arguments then fills most options still left null from a properties file
 * or, failing that, from a built-in default. The properties file is looked up relative to the home
 * directory unless its path is absolute, and if the file is missing the built-in defaults are
 * used. usage prints the option help built from the same parsed command line.
 */
package com.cyteto.v20.webtest.gui4;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.commandLine.BsmCommandLine;
import com.cyteto.v20.util.commandLine.CommandLineUtils;
import com.cyteto.v20.util.commandLine.Description;
import com.cyteto.v20.util.commandLine.ShortName;
import com.cyteto.v20.webtest.BrowserType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.cli.ParseException;
import org.apache.tools.ant.taskdefs.condition.Os;

public class Config
{
  @Description( "Default login for tests" )
  public String login;

  @Description( "Default password for tests" )
  public String password;

  @Description( "Show this text" )
  @ShortName( "help" )
  public boolean help;

  @Description( "File containing properties for the webtest" )
  @ShortName( "prop" )
  public String propertyFile;

  @Description( "Home directory for scripts and configuration files (Default: .)" )
  public File homeDir;

  @Description( "Wait for the remote debugger to be started" )
  public boolean debug;

  @Description( "Script file to be executed for testing" )
  public File scriptFile;

  @Description( "Default url of tested application" )
  public URL url;

  @Description( "Browser type" )
  public BrowserType browserType;

  @Description( "Chrome driver executable (Default: chromedriver-linux32)" )
  @ShortName( "chromedriver" )
  public String chromedriver;

  @Description( "Opera driver executable (Default: operadriver-linux32)" )
  @ShortName( "operadriver" )
  public String operadriver;

  @Description( "Number of tests to be performed" )
  public Integer number;

  @Description( "Sleep time in millis between two commands" )
  @ShortName( "sleep" )
  public Long sleep;

  @Description( "Sleep for a random time from sleep/2 - sleep;" )
  public Boolean randomsleep;

  @Description( "Max concurrent tests" )
  public Integer concurrent;

  /**
   * Kept so that usage can print help for the parsed options.
   */
  private BsmCommandLine cmd;

  public
  Config()
      throws ParseException
  {
    // This constructor applies no defaults, so options that are not given stay null.
    cmd = CommandLineUtils.parseCommandLine( this );
  }

  public
  Config( String... args )
      throws ParseException,
        MalformedURLException
  {
    // Parse command line
    cmd = CommandLineUtils.parseCommandLine( this, args );

    // With help set, usage is printed and every default below is skipped, so the unset fields stay
    // null.
    if( help )
    {
      usage();
      return;
    }

    if( homeDir == null )
    {
      homeDir = new File( "." );
    }

    // set props
    if( propertyFile == null )
    {
      propertyFile = "webtest.properties";
    }

    Properties defaults = new Properties();
    try
    {
      File file = new File( propertyFile );

      // A relative name is resolved against homeDir: with homeDir "tests" and no prop option, this
      // reads tests/webtest.properties.
      if( !file.isAbsolute() )
      {
        file = new File( homeDir, file.getPath() );
      }

      if( file.exists() )
      {
        try( FileReader reader = new FileReader( file ) )
        {
          defaults.load( reader );
        }
      }
    }
    catch( FileNotFoundException e )
    {
      // ignored. No props will be used then.
    }
    catch( IOException ex )
    {
      // Other read errors are printed, and the run goes on with whatever properties were loaded
      // before the error.
      ex.printStackTrace();
    }

    if( scriptFile == null )
    {
      // The script file default is not resolved against homeDir.
      scriptFile = new File( "WebtestSample.java" );
    }

    if( login == null )
    {
      // Precedence is command line, then property file, then literal default; a login property is
      // used only when no login option was given.
      login = defaults.getProperty( "login", "test" );
    }

    if( password == null )
    {
      password = defaults.getProperty( "password", "" );
    }

    if( url == null )
    {
      url = new URL(
          defaults.getProperty( "url", "http://localhost:8080/projectile/start" ) );
    }

    if( browserType == null )
    {
      browserType = BrowserType.forName( defaults.getProperty( "browser", "chrome" ) );
    }

    if( chromedriver == null )
    {
      String defaultDriver = "chromedriver-linux32";
      // On Mac hosts, as detected by Ant's Os.isFamily, the fallback driver name changes, but a
      // chromedriver property still takes precedence.
      if( Os.isFamily( "mac" ) )
      {
        defaultDriver = "chromedriver-mac";
      }
      chromedriver = defaults.getProperty( "chromedriver", defaultDriver );
    }

    if( operadriver == null )
    {
      operadriver = defaults.getProperty( "operadriver", "operadriver-linux32" );
    }

    if( number == null )
    {
      // A property that is not a whole number makes parseInt throw NumberFormatException out of
      // the constructor.
      number = Integer.parseInt( defaults.getProperty( "number", "1" ) );
    }

    if( sleep == null )
    {
      // Example: with no sleep option and sleep=200 in the file, the result is 200 ms; with
      // neither, 0 turns the pauses off.
      sleep = Long.parseLong( defaults.getProperty( "sleep", "0" ) );
    }

    if( randomsleep == null )
    {
      randomsleep = Value.toBoolean( defaults.getProperty( "randomsleep", "false" ) );
    }

    if( concurrent == null )
    {
      concurrent = Integer.parseInt( defaults.getProperty( "concurrent", "1" ) );
    }
  }


  public
  void
  usage()
  {
    System.out.println( CommandLineUtils.printUsage( cmd ) );
  }
}
