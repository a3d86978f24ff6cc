/*
 * Routes the command line to a module by its first argument: "webtest" goes to MainWebtest and
 * "xml" to MainXml, each receiving the remaining arguments. No argument or an unknown name prints
 * usage with an error message instead.
 */
package com.cyteto.v20;

import com.cyteto.v20.util.xml.cli.MainXml;
import com.cyteto.v20.webtest.MainWebtest;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.ParseException;
import org.xml.sax.SAXException;

/**
 * Main class.
 * <p>
 * Module based command line interface.
 */
public class Main {

	public static void main( String... args ) 
	throws FileNotFoundException, SAXException, IOException, ParserConfigurationException, ParseException {
		if( args != null && args.length >= 1 ) {
			String moduleName = args [ 0 ];
			// Names are matched case-sensitively, so "XML" is reported as an unknown module.
			if( moduleName.equals( "webtest" ) ) {
				MainWebtest.main( getModuleArgs( args ) );
			} else if( moduleName.equals( "xml" ) ) {
				MainXml.main( getModuleArgs( args ) );
			} else {
				usage( "Unknown module " + moduleName );
			}
		} else {
			usage( "Argument required" );
		}
	}
	
	private static String[] getModuleArgs( String[] args ) {
		// Drops the module name: {"xml", "-f", "a.xml"} becomes {"-f", "a.xml"}. main calls this
		// only when at least one argument exists, so the length is never negative.
		String[] moduleArgs = new String[ args.length - 1 ];
		for( int i = 0; i < moduleArgs.length; i++ )
			moduleArgs [ i ] = args[ i + 1 ];
		return moduleArgs;
	}


	private static void usage( String errorMessage ) {
		// The error message, when given, is followed by a blank line before the general usage
		// text.
		if( J.notEmpty( errorMessage ) ) {
			pr( errorMessage );
			pr( "" );
		}
		pr( "BSM command line interface" );
		pr( "usage" );
		pr( "" );
		pr( "webtest ......... webtest application" );
		pr( "xml ............. xml processing" );
	}
	
	private static void pr( String string ) {
		System.out.println( string );
	}

}
