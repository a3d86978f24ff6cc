package com.cyteto.v20.util.commandLine;

import com.cyteto.v20.document.Document;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command line support for simplifying parsing the command line into POJO (or POIs).
 * 
 * In general, each public field is considered as a field the command line can 
 * read and write. 
 * 
 * Special annotations are possible to customize the behaviour:
 * <ul>
 * <li>@Description("...")
 * <li>@ShortName("...")
 * <li>@ExcludeFromCommandLine
 * </ul>
 * 
 * NOTE Short names by default are the first n characters of the field name.
 *
 */

public class CommandLineUtils {



  public static BsmCommandLine createCommandLineForPoi ( Object poi ) {

    return new PoiCommandLine(poi);
  }


  public static BsmCommandLine createCommandLineForDocument ( Document document ) {

    return new DocumentCommandLine(document);
  }


  /**
   * Builds options from the public fields of targetPoi, parses args and writes the values into
   * those fields.
   */
  public static BsmCommandLine parseCommandLine ( Object targetPoi, String... args ) throws ParseException {

    BsmCommandLine commandLine = createCommandLineForPoi(targetPoi);
    Options cliOptions = commandLine.getOptions();

    CommandLineParser cliParser = new GnuParser();
    CommandLine cmd = cliParser.parse( cliOptions, args);

    commandLine.applyArguments(cmd);

    return commandLine;
  }


  /**
   * Same as the POI variant, but options come from the names and properties of the document.
   */
  public static BsmCommandLine parseCommandLine ( Document targetDocument, String... args ) throws ParseException {

    BsmCommandLine commandLine = createCommandLineForDocument(targetDocument);
    Options cliOptions = commandLine.getOptions();

    CommandLineParser cliParser = new GnuParser();
    CommandLine cmd = cliParser.parse( cliOptions, args);

    commandLine.applyArguments(cmd);

    return commandLine;
  }


  public static String printUsage ( BsmCommandLine commandLine ) {

    return printUsage ( commandLine.getOptions(), commandLine.getTitle() );
  }


  /**
   * Renders the help text into a string instead of printing it; no header or footer is added.
   */
  public static String printUsage ( Options options, String title ) {

    HelpFormatter formatter = new HelpFormatter();

    StringWriter stringWriter = new StringWriter();
    formatter.printHelp(
        new PrintWriter ( stringWriter), 
        HelpFormatter.DEFAULT_WIDTH, 
        title, 
        null, 
        options, 
        HelpFormatter.DEFAULT_LEFT_PAD, 
        HelpFormatter.DEFAULT_DESC_PAD, 
        null,        
        false);

    return stringWriter.toString();
  }
  
  
  /**
   * Blocks until one byte arrives on standard input; a read error is ignored.
   */
  public static void waitForReturn() {
    
    System.out.println ( "Press RETURN to continue." );
    
    try {
      
      System.in.read();
      
    } catch ( IOException ex ) {
      
      // never mind
    }
  }

}
