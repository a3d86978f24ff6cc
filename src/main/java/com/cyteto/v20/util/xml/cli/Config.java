/*
 * Holds the command-line options as annotated public fields that CommandLineUtils fills, then
 * checks them for the requested command. The outcome is kept in valid: any call to usage() sets it
 * to false, so a caller such as MainXml must test it before reading the other fields.
 */
package com.cyteto.v20.util.xml.cli;

import com.cyteto.v20.util.commandLine.BsmCommandLine;
import com.cyteto.v20.util.commandLine.CommandLineUtils;
import com.cyteto.v20.util.commandLine.Description;
import com.cyteto.v20.util.commandLine.ExcludeFromCommandLine;
import com.cyteto.v20.util.commandLine.ShortName;

import java.io.IOException;

import org.apache.commons.cli.ParseException;

public class Config {
    
    
    @Description ( "Show this text" )
    @ShortName ( "help" )
    public boolean help;
    
    @Description ( "Debug => Wait for key press" )
    @ShortName ( "d" )
    public boolean waitForKey = false;

    @Description ( "Command to be performed. Commands are: validate, ..." )
    @ShortName ( "cmd" )
    public String command;

    @Description ( "Xml file to be parsed" )
    @ShortName ( "xmlFile" )
    public String xmlFile;

    @Description ( "Schema location URL" )
    @ShortName ( "schemaLocation" )
    public String schemaLocation;

    private BsmCommandLine cmd;
    
    /**
     * Excluded from parsing, so it records the result of checking rather than being an option.
     */
    @ExcludeFromCommandLine
    public boolean valid = true;
        
    
    public Config() throws ParseException {
        // This constructor runs no checks, so valid stays true.
        this.cmd = CommandLineUtils.parseCommandLine( this );
    }
    
    
    /**
     * If any needed parameter is omitted, the objects field <tt><b>valid</b></tt>
     * will be set to false.
     * 
     */
    public Config( String... args ) throws ParseException, IOException {
        
        cmd = CommandLineUtils.parseCommandLine( this, args );
        // Reset after parsing so that only the checks below can clear it.
        valid = true;

        if ( waitForKey ) {
            System.out.println( "Press enter to continue." );
            // Blocks until a byte arrives on standard input and reads one byte.
            System.in.read();
        }
        
        if ( help ) {
            usage();
            // usage() has already set valid to false, so the command checks are skipped.
            return;
        }

        validate();
    }
    
    
    private void validate() {
        
        if ( command == null ) {
            usage( "No command given" );
            return;
        }
        
        // Only the validate command requires xmlFile; any other non-null command passes, and
        // schemaLocation is always optional.
        if ( command.equals( "validate" )) {
            
            if ( xmlFile == null ) {
                usage( "No xml file specified" );
                return;
            }
            
        }
        
    }
    
    
    public void usage() {
        usage( null );
    }
    
    
    /**
     * Prints the optional message and the usage text and marks this
     * configuration as invalid.
     */
    public void usage( String message ) {
        
        if ( message != null ) {
            System.out.println( message + "\n" );
        }

        System.out.println(
                CommandLineUtils.printUsage( cmd ));
        
        valid = false;
    }

}
