/*
 * Validates XML input against a W3C XML Schema with a validating SAX parser, collecting problems
 * instead of stopping on the first one. The public validate overloads adapt their input (stream,
 * file, log or handler) and pass it to the InputSource overload, which configures the parser and
 * runs the parse. SimpleDefaultHandler records each error, fatal error and warning, with its
 * position, in a MemoryLog, or in the application logger when it has no log.
 */
package com.cyteto.v20.util.xsd;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XsdUtils {

	/**
	 * JAXP parser property names and the XML Schema namespace; setting the language property to
	 * W3C_XML_SCHEMA makes a validating SAX parser check against XSD rather than a DTD.
	 */
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Collects problems in a fresh MemoryLog and returns the log rendered as text; the cast
	 * selects the Translator overload of toString for the null argument.
	 */
	public static String validate( InputStream xmlFile, URL schemaSource ) throws SAXException, IOException, ParserConfigurationException {
		MemoryLog log = new MemoryLog();
		validate( xmlFile, schemaSource, new SimpleDefaultHandler( log ) );
		return log.toString( (Translator) null );
	}


	/**
	 * Messages go to the caller's log; if that log is null, each message is sent to BsmLogger at
	 * fatal level.
	 */
	public static void validate( InputStream xmlFile, URL schemaSource, MemoryLog log ) throws SAXException, IOException, ParserConfigurationException {
		validate( xmlFile, schemaSource, new SimpleDefaultHandler( log ) );
	}


	public static void validate( InputStream xmlFile, URL schemaSource, DefaultHandler handler ) throws SAXException, IOException, ParserConfigurationException {
		validate( new InputSource( xmlFile ), schemaSource, handler );
	}


	/**
	 * Problems are reported to the handler, so with SimpleDefaultHandler recoverable errors do not
	 * end the parse. A parser that lacks the JAXP schema properties throws a SAXException from
	 * setProperty.
	 */
	public static void validate( InputSource xmlFile, URL schemaSource, DefaultHandler handler ) throws SAXException, IOException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating( true );
		// Namespace awareness is required for XSD validation, because schema components are
		// matched by namespace.
		factory.setNamespaceAware( true );
		// do not resolve external entities of the validated document
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		SAXParser saxParser = factory.newSAXParser();
		// Must come before the schema source property, which JAXP refuses unless a schema language
		// is set.
		saxParser.setProperty( JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );
		// Without an explicit schema, the parser uses the document's own location hints, such as
		// xsi:noNamespaceSchemaLocation.
		if ( schemaSource != null ) {
			saxParser.setProperty( JAXP_SCHEMA_SOURCE, schemaSource.toString() );
		}

		saxParser.parse( xmlFile, handler );
	}


	/**
	 * The opened stream is handed on to be parsed and is not closed here. The file's URI is the
	 * system id, so relative schema locations resolve against the file's directory.
	 */
	public static String validate( File xmlFile, URL schemaLocation ) throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
		InputSource source = new InputSource( new FileInputStream( xmlFile ) );
		source.setSystemId( xmlFile.toURI().toString() );
		MemoryLog log = new MemoryLog();
		validate( source, schemaLocation, new SimpleDefaultHandler( log ) );
		return log.toString( (Translator) null );
	}

	/**
	 * DefaultHandler ignores errors and warnings and throws on fatal errors; overriding all three
	 * records each one instead.
	 */
	private static class SimpleDefaultHandler extends DefaultHandler {

		private MemoryLog log;


		public SimpleDefaultHandler( MemoryLog log ) {
			this.log = log;
		}


		@Override
		public void error( SAXParseException ex ) {
			log( ex );
		}


		@Override
		public void fatalError( SAXParseException ex ) {
			log( ex );
		}


		@Override
		public void warning( SAXParseException ex ) {
			log( ex );
		}


		private void log( SAXParseException ex ) {
			String message = "line:" + ex.getLineNumber() + " pos:" + ex.getColumnNumber() + " problem: " + ex.getMessage();
			if ( this.log == null ) {
				BsmLogger.logger.fatal( message );
			} else {
				log.error( Loc.untranslated( message ) );
			}
		}
	}


}
