package com.cyteto.v20.util.commandLine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.Options;

public abstract class AbstractCommandLine implements BsmCommandLine {
  
  protected Options options = new Options();
  private String title;
  private Map<String,String> fieldNamesForArgs = new HashMap<String, String>();

  
  public AbstractCommandLine ( String title ) {
    this.title = title;
  }
  
  
  @Override
  public String getTitle() {
    return title;
  }


  @Override
  public Options getOptions() {
    return options;
  }


  @Override
  public String printUsage() {
    
    return CommandLineUtils.printUsage ( this );
  }
  
  
  /**
   * Argument names must be unique per command line; the chosen name is remembered with its field.
   */
  protected String createArgumentName ( String fieldName, String predefined ) {
    
    String argName = null;
    
    // Create an unused argument name by taking the first letter, the first two letters,
    // the first 3 letters and so on
    if ( predefined == null ) {
      
      int len = 1;
      do {
        // Example: with "n" already taken, field "name" gets "na". Throws if every prefix up to
        // the full name is taken.
        argName = fieldName.substring(0, len).toLowerCase();
        len++;
      } while ( fieldNamesForArgs.containsKey ( argName ) );
      
    } else {
      
      // There is a predefined name. Check if the name is not already in use
      if ( fieldNamesForArgs.containsKey ( predefined ) ) {
        // A clash with a predefined name is a programming error, so it fails at construction.
        throw new RuntimeException ( "Argument name '" + predefined + "' is already assigned to " + fieldNamesForArgs.get ( predefined ) );
      }
      
      argName = predefined;
    }
    
    fieldNamesForArgs.put ( argName, fieldName );
    return argName;
  }


  protected String getFieldNameForArgument ( String argName ) {
    
    return fieldNamesForArgs.get ( argName );
  }

  
  protected Iterable<String> getArgNames() {
    
    return fieldNamesForArgs.keySet();
  }

}
