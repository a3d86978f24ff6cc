/*
 * Helpers for XML on the JDK parser, transformer and XPath APIs: parsers whose factory turns off
 * external entities, a check that a stream parses, compiled XPath expressions, the declared
 * encoding of a file or prolog line, and a DOM written to a Writer using an XmlStyle's indent,
 * charset and header settings. Parsing goes through createDocumentBuilderFactory, then
 * createDocumentBuilder, then parse.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.util.xml.XmlStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.impl.common.XmlEncodingSniffer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils
{

    public static void main( String[] args ) throws Exception
    {
        // Only the command load, in any case, is handled; it parses the file named by the second
        // argument.
        if ( args[0].toLowerCase( ).equals( "load" ) )
        {
            testXML( new FileInputStream( args[1] ) );
        }
    }

	public static DocumentBuilderFactory createDocumentBuilderFactory ()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A parser that lacks these features still gets this factory, with entity handling left at
		// its default.
		try
		{
			// do not resolve external entities
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		}
		catch ( ParserConfigurationException e )
		{
			// ignore if not supported
		}
		return factory;
	}

	public static DocumentBuilder createDocumentBuilder ( DocumentBuilderFactory factory )
		throws ParserConfigurationException
	{
		return factory.newDocumentBuilder();
	}

	public static Document parse ( DocumentBuilder parser, InputSource input )
		throws IOException, SAXException
	{
		return parser.parse( input );
	}

    public static void testXML( InputStream in )
        throws IOException, SAXException
    {
        // No rules are registered and a dummy root object is pushed, so parsing only shows whether
        // the stream is well-formed; errors come up as SAXException.
        Digester digester = new Digester();
        digester.setValidating( false );
        digester.setLogger( new Log4JLogger(
            Logger.getLogger( "jmodel.config.digester" ) ) );
        digester.push( new Object() );
        digester.parse( in );
    }

    public static XPathExpression createPathExpression ( String expression ) throws XPathExpressionException
    {
       	// A new XPath is made on each call; a bad expression throws XPathExpressionException.
       	XPath xPath = XPathFactory.newInstance().newXPath();
		return xPath.compile( expression );
	}

	public static String getCharsetFromPrologueLine( String line )
	{
		// The search text holds a double quote, so a prolog with encoding='...' in single quotes
		// does not contain it.
		line = StringUtils.afterFirst( line, "encoding=\"" );
		line = StringUtils.beforeFirst( line, "\"" );
		return line;
	}

	/**
	 * Returns true if parameter is an XML prolog line.
	 */
	public static boolean isXmlPrologue( String line )
	{
		// Leading whitespace is allowed because the line is trimmed before the prefix test.
		return StringUtils.isNotEmpty( line )
			&& line.trim().startsWith( "<?xml" );
	}

	public static String findCharsetName( File file ) throws IOException
	{
		// Uses xmlbeans
  		InputStream in = new FileInputStream( file );
  		// The stream is closed in finally, whether sniffing returns or throws.
  		try
  		{
  			XmlEncodingSniffer sniffer = new XmlEncodingSniffer( in, null );

  			return sniffer.getXmlEncoding ();
  		}
  		finally
  		{
  			in.close();
  		}
	 }

	public static void writeXml(
		Document dom, Writer writer, XmlStyle style )
		throws IOException, TransformerException
	{
		//set up a transformer
        TransformerFactory transfac = TransformerFactory.newInstance();

        // The indent-number attribute must be set before newTransformer below, because the
        // transformer takes its settings from the factory when it is created.
        if ( style.getIndent() > 0 )
        {
	        try
	        {
		        transfac.setAttribute( "indent-number", new Integer( style.getIndent() ) );
			}
			catch ( Exception e )
			{
				// ignore
			}
		}

        Transformer trans = transfac.newTransformer();

        if ( style.getIndent() > 0 )
        {
	        trans.setOutputProperty( OutputKeys.INDENT, "yes" );
			// Some transformers do not know this property, so a failure is ignored and only the
			// standard indent flag stays set.
			try
			{
				trans.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount",
					"" + style.getIndent() );
			}
			catch ( Exception e )
			{
				// ignore if not supported
			}
		}

        trans.setOutputProperty( OutputKeys.ENCODING,
        	style.getCharset().toString() );

        if ( ! style.getPrintHeader() )
        {
	        trans.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
		}
		else
		{
	        trans.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, "yes" );
		}

        //create string from XML tree
        DOMSource source = new DOMSource( dom );

        StreamResult result = new StreamResult( writer );
        trans.transform( source, result );

	}

	public static String createXmlHeader( Charset charset )
	{
		// Uses the charset's display name, which by default is its canonical name, such as UTF-8.
		return createXmlHeader( charset.displayName() );
	}

	public static String createXmlHeader( String charsetName )
	{
		// For UTF-8 this gives <?xml version="1.0" encoding="UTF-8"?>; the name is put in without
		// escaping.
		return "<?xml version=\"1.0\" encoding=\"" + charsetName + "\"?>";
	}

}
