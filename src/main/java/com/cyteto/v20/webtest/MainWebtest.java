/*
 * Runs webtest from the command line. It builds a Config from the arguments, configures log4j from
 * homeDir, then runs either a BeanShell script or a spreadsheet macro file, never both. Each mode
 * submits config.number runs to a fixed pool of config.concurrent threads and waits up to two
 * minutes for them. Script runs report progress through synchronized counters that print waiting,
 * running and finished totals. Setup exceptions go to stderr through handle, followed by the usage
 * text where a Config exists.
 */
package com.cyteto.v20.webtest;

import bsh.EvalError;
import bsh.Interpreter;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.macro.Context;
import com.cyteto.v20.macro.Engine;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.macro.SyntaxException;
import com.cyteto.v20.macro.engine.MacroRunner;
import com.cyteto.v20.macro.persist.XlsMacroFile;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.commandLine.CommandLineUtils;
import com.cyteto.v20.webtest.gui5.Gui5Browser;
import com.cyteto.v20.webtest.gui5.Gui5MacroEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class MainWebtest {

	private static Logger logger;


	public static void main(String... args) {

		Config config = null;

		try {
			config = new Config( args );
			
			// Config has already printed usage and left its other fields unfilled, so nothing more
			// can run.
			if( config.help ) {
				return;
			}

			// Log4j must be configured and logger fetched before the first pr call, because pr
			// logs through logger.
			PropertyConfigurator.configure( config.homeDir + "/webtest.log4j.properties" );
			
			logger = Logger.getLogger( MainWebtest.class.getPackage().getName() );

			pr( "\n" + banner("\n"), true, true );
			pr( "work dir: " + new File( System.getProperty( "user.home" )
					+ "/.webtest" ).getAbsolutePath(), true, true );
			pr( "home dir: " + config.homeDir.getAbsolutePath(), true, true );

			if( config.debug ) {
				// Blocks on console input so a remote debugger can attach before any test starts.
				CommandLineUtils.waitForReturn();
			}

			if( config.scriptFile != null && config.macroFile != null ) {
				config.usage( "Please specify only one of script file and macro file." );

			} else if( config.scriptFile != null ) {
				runScript( config );

			} else if( config.macroFile != null ) {
				runMacro( config );

			} else {
				config.usage();

			}

		} catch( ParseException ex ) {
			// A ParseException can only come from the Config constructor, so config is null and no
			// usage is printed.
			handle( ex );

		} catch( MalformedURLException ex ) {
			handle( ex );
			// config is still null when the URL exception comes from the Config constructor, as it
			// would be for a ParseException there, so usage is only called once config is set.
			if( config != null ) {
				config.usage();
			}

		} catch( ConnectException ex ) {
			handle( ex );
			// This exception and the ones below come from runScript or runMacro, which run only
			// after config is set.
			config.usage();

		} catch( SyntaxException ex ) {
			handle( ex );
			config.usage();

		} catch( IOException ex ) {
			handle( ex );
			config.usage();

		} catch( InvalidFormatException ex ) {
			handle( ex );
			config.usage();

		}

	}


	/**
	 * Loads every macro from the spreadsheet and runs the first one config.number times, passing
	 * the whole list to each run's context.
	 */
	private static void runMacro(Config config) throws SyntaxException, IOException, InvalidFormatException {

		File macroFile = config.macroFile;
		if( !macroFile.isAbsolute() ) {
			macroFile = new File( config.homeDir, macroFile.getPath() );
		}

		Log log = new Log4JLog(new SimpleLocalTime(), new BsmLogger(), new NullTranslator() );

		TestSystem system = new TestSystem( config, log );

		List<Macro> macros = XlsMacroFile.load( macroFile );
		// An empty macro file makes get(0) throw IndexOutOfBoundsException.
		Macro macro = macros.get( 0 );

		// With number 5 and concurrent 2, five runs are queued and at most two execute at once.
		ExecutorService executor = Executors.newFixedThreadPool( config.concurrent );

		for( int i=0; i<config.number; i++ ) {
			// Each run gets its own browser, driver and context.
			Gui5Browser browser = system.createBrowser();
			browser.debug = 2;
			Engine engine = new Gui5MacroEngine( browser );
			Context context = system.createExecutionContext( macros );

			MacroRunner testRun = new MacroRunner( engine, macro, context, config );
			executor.submit( testRun );
		}

		// shutdown accepts no more runs but lets queued ones proceed. awaitTermination returns
		// after at most two minutes, and its result is not checked.
		executor.shutdown();

		try {
			executor.awaitTermination( 2, TimeUnit.MINUTES );
		} catch( InterruptedException ex ) {
			handle( ex );
		}
	}


	private static void runScript(Config config) throws MalformedURLException, ConnectException {
		File scriptFile = config.scriptFile;
		if( !scriptFile.isAbsolute() ) {
			scriptFile = new File( config.homeDir, scriptFile.getPath() );
		}

		String className = J.beforeLast( scriptFile.getName(), "." );

		// A single interpreter holds the definitions from the script and is shared by every run.
		final Interpreter interpreter = new Interpreter();
		try {
			// Read and parse failures are printed and end script mode before any run is submitted.
			interpreter.eval( FileUtils.readFile( scriptFile ).toString() );
		} catch( FileNotFoundException ex ) {
			handle( "Script file not found: " + scriptFile );
			return;
		} catch( EvalError ex ) {
			handle( ex, "Error parsing script file" );
			return;
		} catch( IOException ex ) {
			handle( ex, "Error loading file" );
			return;
		}

		Log log = new Log4JLog(new SimpleLocalTime(), new BsmLogger(), new NullTranslator() );

		final TestSystem system = new TestSystem( config, log );

		class TestRun implements Runnable {
			private Interpreter interpreter;
			private TestSystem system;
			private String className;
			public TestRun(Interpreter interpreter, TestSystem system, String className) {
				this.interpreter = interpreter;
				this.system = system;
				this.className = className;
			}

			@Override
			public void run() {
				// hasStarted and hasFinished bracket each run. hasFinished sits in finally, so a
				// failing script still counts as finished.
				hasStarted( system.getConfig() );

				try {

					// Each run gets a fresh map, which the script sees as the variable context,
					// with the TestSystem under "system".
					Map<String, Object> context = new HashMap<String, Object>();
					context.put( "system", system );

					try {
						interpreter.set( "context", context );
						interpreter.eval(
								"new " + className + "( context );" );
					} catch( EvalError ex ) {
						handle( ex, "Error executing script" );
					}

				} finally {

					hasFinished( system.getConfig() );

				}
			}
		}

		ExecutorService executor = Executors.newFixedThreadPool( config.concurrent );

		for( int i=0; i<config.number; i++ ) {
			TestRun testRun = new TestRun( interpreter, system, className );
			executor.submit( testRun );
		}

		executor.shutdown();

		try {
			executor.awaitTermination( 2, TimeUnit.MINUTES );
		} catch( InterruptedException ex ) {
			handle( ex );
		}
	}


	private static int started = 0;
	private static int finished = 0;

	/**
	 * These counters are plain statics incremented from pool threads while holding the class lock.
	 */
	private static synchronized void hasStarted( Config config ) {
		started++;
		showNumbers( config );
	}

	private static synchronized void hasFinished( Config config ) {
		finished++;
		showNumbers( config );
	}

	/**
	 * Called only from the synchronized counters, so the totals are read consistently. With number
	 * 5, started 3 and finished 1, running is 2 and waiting is 5 - 2 - 1 = 2.
	 */
	private static void showNumbers( Config config ) {

		int running = started - finished;
		int waiting = config.number - running - finished;

		String message = "Waiting / Running / Finished: "
				+ waiting
				+ " / " + running
				+ " / " + finished;

		pr( message, true, true );
	}


	/**
	 * Fatal is log4j's highest level, so these lines appear under any configured threshold; logger
	 * must already be set.
	 */
	private static void pr( String line, boolean out, boolean log ) {
		if( out ) {
			System.out.println( line );
		}
		if( log ){
			logger.fatal( line );
		}
	}


	private static void handle(Throwable ex) {
		handle( ex, null );
	}

	private static void handle(String message) {
		handle( null, message );
	}

	/**
	 * Either argument may be null; the message is printed before the stack trace.
	 */
	private static void handle(Throwable ex, String message) {

		if( message != null ) {
			System.err.println( message );
		}
		if( ex != null ) {
			ex.printStackTrace( System.err );
		}
	}

	/**
	 * Joins the banner lines with the given separator.
	 */
	public static String banner(String separator) {
		StringList banner = new StringList( separator );
		banner.add( "    _____ _____ _____                                         " );
		banner.add( "   | __  |   __|     |                                        " );
		banner.add( "   | __ -|__   | | | |                                        " );
		banner.add( "   |_____|_____|_|_|_|                                        " );
		banner.add( "     webtest - www.vendor.example                             " );
		banner.add( "                                                              " );
		return banner.toString();
	}

}
