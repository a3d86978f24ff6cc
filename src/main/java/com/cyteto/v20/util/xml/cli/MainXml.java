/*
 * Command-line entry point: it parses the arguments into Config, stops without output when they
 * are invalid, and for the validate command prints XsdUtils's result for the file, followed by
 * "Finished."
 */
package com.cyteto.v20.util.xml.cli;

import com.cyteto.v20.util.xsd.XsdUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.ParseException;
import org.xml.sax.SAXException;

public class MainXml {
    
    
    public static void main( String... args )
            throws ParseException, IOException, SAXException,
                ParserConfigurationException {
        
        Config config = new Config( args );

        if ( !config.valid ) {
            return;
        }
        
        // config.command is non-null here because Config marks a missing command invalid; any
        // command other than validate does nothing.
        if ( config.command.equals( "validate" )) {
            
            File xmlFile = new File( config.xmlFile );
            
            // A missing option passes a null URL on to XsdUtils, while a malformed value throws
            // MalformedURLException.
            URL schemaLocation = config.schemaLocation == null
                    ? null : new URL( config.schemaLocation );
            
            System.out.println( XsdUtils.validate( xmlFile, schemaLocation ) );
            
            System.out.println( "Finished." );

        }
        
    }
    
}
