/*
 * Turns XML into Document objects with SAX, using a new SaxCallback for each parse and parsers
 * taken from a shared pool. File input is wrapped in a profiler span and IO tracking, then passed
 * as a stream, and byte arrays are wrapped in a stream as well. load borrows a parser, parses, and
 * returns the parser to the pool whether or not the parse succeeds. Parsers come from one factory
 * that has external entities turned off where the parser supports it.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.profiler.ProfilerSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlReader
{

    private static Logger logger = Logger.getLogger( "bsm" );

    /**
     * Static pool shared by every read; a returned parser is reused by later reads.
     */
    private static StackObjectPool parserPool = new StackObjectPool( new LocalParserFactory() );


    public static Document read( File file, String clientId )
           throws IOException, SAXException, ParserConfigurationException
    {
        return read( file, clientId, null );
    }

    /**
     * Profiler enter and leave enclose the whole read, failures included, and the stream is closed
     * in finally. IO, SAX and configuration errors are logged with the file name and rethrown,
     * while a missing file is rethrown without logging.
     */
    public static Document read( File file, String clientId, ProfilerSession profilerSession )
            throws IOException, SAXException, ParserConfigurationException
    {
        Document document = null;
        int profilerLevel = -1;
        if ( profilerSession != null ) {
            profilerLevel = profilerSession.profilerEnter( ProfilePoint.XML_READ_FILE, 0, file );
        }
        try {
            FileInputStream in = null;
            try {
                in = new FileInputStream( file );
                LoadManager.instance.trackIO();
                document = XmlReader.read( in, clientId, file.getAbsolutePath() );
            }
            catch ( FileNotFoundException ex ) {
                // fillInStackTrace replaces the exception's stack trace with the current point
                // before it is rethrown.
                throw (IOException)ex.fillInStackTrace();
            }
            catch ( IOException ex ) {
                logger.error( ex + " in file " + file );
                throw (IOException)ex.fillInStackTrace();
            }
            catch ( SAXException ex ) {
                logger.error( ex + " in file " + file );
                throw (SAXException)ex.fillInStackTrace();
            }
            catch ( ParserConfigurationException ex ) {
                logger.error( ex + " in file " + file );
                throw (ParserConfigurationException)ex.fillInStackTrace();
            }
            finally {
                if ( in != null ) {
                    in.close();
                }
            }
        }
        finally {
            if ( profilerSession != null ) {
                profilerSession.profilerLeave( profilerLevel );
            }
        }
        return document;
    }

    public static Document read( byte[] fileContents, String clientId, String nameOfSource )
            throws IOException, SAXException, ParserConfigurationException
    {
        ByteArrayInputStream in = new ByteArrayInputStream( fileContents );
        return read( in, clientId, nameOfSource );
    }

    public static Document read( InputStream in, String clientId, String nameOfSource )
            throws IOException, SAXException, ParserConfigurationException
    {
        // The document is taken from the callback before clear() is called on it.
        SaxCallback parseHandler = new SaxCallback( clientId );
        XmlReader.load( in, parseHandler, nameOfSource );
        Document document = parseHandler.getDocument();
        parseHandler.clear();
        return document;
    }


    public XmlReader( InputStream input )
            throws IOException, SAXException, ParserConfigurationException
    {
    }

    private static void load( InputStream input, SaxCallback parseHandler, Object nameOfSource )
            throws IOException, SAXException, ParserConfigurationException
    {
        // A null stream fails at once with RuntimeException instead of reaching the parser.
        if ( input == null ) {
            throw new RuntimeException( "Input stream for xml reader is null." );
        }
        InputSource inS = new InputSource( input );
        SAXParser parser = null;
        try {
            // Every borrowed parser is returned in finally, even after a parse error. Any parse
            // failure reaches the caller as its SAX or IO error, or else wrapped in a RuntimeException.
            parser = (SAXParser)parserPool.borrowObject();
            parser.parse( inS, parseHandler );
        }
        catch ( Exception ex ) {
            String message = "Error parsing xml file: " + nameOfSource + " Reason: " + ex.getMessage();
            logger.error( message, ex );
            if ( ex instanceof SAXException ) {
                throw (SAXException)ex;
            }
            if ( ex instanceof IOException ) {
                throw (IOException)ex;
            }
            throw new RuntimeException( message, ex );
        }
        finally {
            if ( parser != null ) {
                try {
                    parserPool.returnObject( parser );
                }
                catch ( Exception ex ) {
                    // ignored
                }
            }
        }
    }


    private static class LocalParserFactory
        extends BasePoolableObjectFactory
    {

        /**
         * Created once when the class is initialized and shared by every parser made for the pool.
         */
        private static SAXParserFactory saxParserFactory = createSaxParserFactory();

        // parser factory with external entity resolution switched off
        private static SAXParserFactory createSaxParserFactory()
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // If either feature is not supported, only a warning is logged and the factory is
                // still returned.
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            }
            catch ( Exception ex ) {
                XmlReader.logger.warn( "Cannot disable external entities for XML Parser", ex );
            }
            return factory;
        }

        /**
         * On a creation error this logs at fatal level and returns null instead of throwing.
         */
        public Object makeObject()
        {
            try {
                return XmlReader.LocalParserFactory.saxParserFactory.newSAXParser();
            }
            catch ( ParserConfigurationException ex ) {
                XmlReader.logger.fatal( "Error creating XML Parser", ex );
            }
            catch ( SAXException ex ) {
                XmlReader.logger.fatal( "Error creating XML Parser", ex );
            }
            return null;
        }
    }

}
