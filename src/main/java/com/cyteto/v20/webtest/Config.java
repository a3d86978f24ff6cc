/*
 * Collects webtest settings into public annotated fields, filled either by command-line parsing or
 * from a MacroEngineConfig. The String-array and MacroEngineConfig constructors both end in
 * validate. validate fills every field still null from a properties file found under homeDir, or
 * from built-in defaults. When help is set, the argument constructor only prints usage and skips
 * validate. usage prints the option list generated from the parsed command line kept in cmd.
 */
package com.cyteto.v20.webtest;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.macro.engine.MacroEngineConfig;
import com.cyteto.v20.util.commandLine.BsmCommandLine;
import com.cyteto.v20.util.commandLine.CommandLineUtils;
import com.cyteto.v20.util.commandLine.Description;
import com.cyteto.v20.util.commandLine.ShortName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.cli.ParseException;
import org.apache.tools.ant.taskdefs.condition.Os;

/**
 * Command line and properties file configuration.
 * 
 */
public class Config {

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

	@Description("Home directory for scripts and configuration files (Default: .)")
	public File homeDir;

	@Description( "Wait for the remote debugger to be started" )
	public boolean debug;

	@Description( "Script file to be executed for testing" )
	public File scriptFile;

	@Description( "Macro file to be executed for testing" )
	public File macroFile;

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

	@Description( "Directory where driver executables are. Default: ." )
	@ShortName( "driverDir" )
	public String driverDir;

	@Description( "Number of tests to be performed" )
	public Integer number;

	@Description( "Sleep time in millis between two commands" )
	@ShortName( "sleep" )
	public Long sleep;

	@Description( "Sleep for a random time from sleep/2 - sleep;" )
	public Boolean randomsleep;

	@Description( "Max concurrent tests" )
	public Integer concurrent;

	@Description( "Shut down browser after run. Default true." )
	public Boolean shutDownAfterRun;


	/**
	 * Parsed command line, read by usage; the MacroEngineConfig constructor never sets it.
	 */
	private BsmCommandLine cmd;


	public Config() throws ParseException {
		cmd = CommandLineUtils.parseCommandLine( this );
	}


	/**
	 * With help set, usage is printed and validate is skipped, so the other fields may stay null;
	 * callers must check help before using them.
	 */
	public Config( String... args ) throws ParseException, MalformedURLException {
		cmd = CommandLineUtils.parseCommandLine( this, args );

		if( help ) {
			usage();
			return;
		}

		validate();
	}


	/**
	 * Copies settings from the engine config. driverDir gets its own fallback here, so validate's
	 * "." default never applies on this path. The browser type must be an exact enum constant name
	 * such as CHROME. A bad name or URL is rethrown unchecked.
	 */
	public Config( MacroEngineConfig engineConfig ) {

		concurrent = engineConfig.getConcurrent();
		number = engineConfig.getNumber();
		sleep = engineConfig.getSleep();
		randomsleep = engineConfig.getRandomSleep();
		shutDownAfterRun = engineConfig.getShutDownAfterRun();

		driverDir = engineConfig.getDriverDir();
		if( driverDir == null ) {
			driverDir = "./thirdparty/selenium";
		}

		chromedriver = engineConfig.getChromeDriver();
		operadriver = engineConfig.getOperaDriver();

		login = engineConfig.getLogin();
		password = engineConfig.getPassword();

		try {
			browserType = BrowserType.valueOf( engineConfig.getBrowserType() );
			url = new URL( engineConfig.getUrl() );
		} catch( Exception ex ) {
			throw new RuntimeException( ex );
		}

		validate();
	}


	/**
	 * Fills only fields that are still null, so values from the command line or engine config win
	 * over the properties file, which wins over the built-in values.
	 */
	private void validate() {

		if( homeDir == null ) {
			homeDir = new File( "." );
		}

		if( propertyFile == null ) {
			propertyFile = "webtest.properties";
		}

		Properties defaults = new Properties();
		try {
			File file = new File( propertyFile );
			// A relative property file name is resolved against homeDir: webtest.properties with
			// homeDir conf becomes conf/webtest.properties.
			if( !file.isAbsolute() ) {
				file = new File( homeDir, file.getPath() );
			}
			// A missing file leaves defaults empty, so each lookup below falls back to its
			// built-in value; read errors are printed and fall back the same way.
			if( file.exists() ) {
				try( FileReader reader = new FileReader( file ) ) {
					defaults.load( reader );
				}
			}
		} catch( FileNotFoundException e ) {
			// that's allowed
		} catch( IOException ex ) {
			ex.printStackTrace();
		}

		if( login == null ) {
			login = defaults.getProperty( "login", "test" );
		}

		if( password == null ) {
			password = defaults.getProperty( "password", "" );
		}

		if( url == null ) {
			try {
				url = new URL( defaults.getProperty( "url", "http://localhost:8080/projectile/start" ) );
			} catch( MalformedURLException ex ) {
				throw new RuntimeException( ex );
			}
		}

		if( browserType == null ) {
			// The file may name the browser loosely, as "Opera" or "o", since forName looks only
			// at the first letter.
			browserType = BrowserType.forName( defaults.getProperty( "browser", "chrome" ) );
		}

		if( chromedriver == null ) {
			String defaultDriver = "chromedriver-linux32";
			// Ant's Os check picks the mac driver name, unless the properties file names a driver.
			if( Os.isFamily( "mac" ) ) {
				defaultDriver = "chromedriver-mac";
			}
			chromedriver = defaults.getProperty( "chromedriver", defaultDriver );
		}

		if( operadriver == null ) {
			operadriver = defaults.getProperty( "operadriver", "operadriver-linux32" );
		}

		if( driverDir == null ) {
			driverDir = ".";
		}

		if( number == null ) {
			// Numeric properties are parsed directly, so a non-numeric value throws
			// NumberFormatException out of the constructor.
			number = Integer.parseInt( defaults.getProperty( "number", "1" ) );
		}

		if( sleep == null ) {
			sleep = Long.parseLong( defaults.getProperty( "sleep", "0" ) );
		}

		if( randomsleep == null ) {
			randomsleep = Value.toBoolean( defaults.getProperty( "randomsleep", "false" ) );
		}

		if( concurrent == null ) {
			concurrent = Integer.parseInt( defaults.getProperty( "concurrent", "1" ) );
		}

	}


	public void usage() {
		usage( null );
	}


	/**
	 * Prints the optional message first, then the option list generated for the parsed command
	 * line.
	 */
	public void usage( String message ) {
		if( message != null ) {
			System.out.println( message );
		}
		System.out.println( CommandLineUtils.printUsage( cmd ) );
	}
}
