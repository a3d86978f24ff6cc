/*
 * Exposes the named fields of a Document as command-line options and writes parsed values back
 * into the document. The constructor reads each field's ArgumentName, Description and
 * ExcludeFromCommandLine properties and registers an option. applyArguments later maps each
 * reserved argument name back to its field through the table that AbstractCommandLine keeps.
 */
package com.cyteto.v20.util.commandLine;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A BsmCommandLine wrapper for document 
 *
 */

public class DocumentCommandLine extends AbstractCommandLine {

  private Document document;
  
  
  public DocumentCommandLine ( Document document ) {
    
    super ( document.getCaption() );
    
    this.document = document;
    
    for ( String field : document.names() ) {
      
      String argumentName = null;
      if ( document.getProperty ( field, "ArgumentName" ) != null ) {
        argumentName = document.getProperty ( field, "ArgumentName" ).stringValue();
      }
      
      byte type = document.getType ( field );
      
      // Called before the exclusion check, so an excluded field still reserves a name and is still
      // visited by applyArguments.
      String name = createArgumentName ( field, argumentName );
      
      String description = field.toLowerCase();
      if ( document.getProperty ( field, "Description" ) != null ) {
        description = document.getProperty ( field, "Description" ).stringValue();
      }
      
      boolean excludeFromCommandLine = false;
      if ( document.getProperty ( field, "ExcludeFromCommandLine" ) != null ) {
        excludeFromCommandLine = document.getProperty ( field, "ExcludeFromCommandLine" ).booleanValue();
      }
      
      if ( ! excludeFromCommandLine ) {

        Option option = null;

        // type 3: boolean field, a flag without argument
        if ( type == Value.BOOLEAN ) {
          option = new Option ( name, description );
        } else {
          // OptionBuilder keeps these settings in static state until create is called, so the four
          // calls must run together in this order.
          OptionBuilder.withArgName(field.toLowerCase());
          OptionBuilder.hasArg();
          OptionBuilder.withDescription(description);
          option = OptionBuilder.create(name);
        }

        // Add another argument that is the full field name, if this might be desired.
        if ( ! field.toLowerCase().equals ( name) )
          option.setLongOpt(field.toLowerCase());

        options.addOption ( option );
      }
    }
  }
  
  
  @Override
  public void applyArguments( CommandLine cmd ) {

    // Walks every name that createArgumentName handed out, not just the options given, because a
    // boolean field is set to false when its flag is missing.
    for ( String argName : getArgNames() ) {

      boolean hasOption = cmd.hasOption( argName );

      String fieldName = getFieldNameForArgument ( argName );
      
      try {
        
        byte type = document.getType ( fieldName );
        
        // type 3: boolean field
        if ( type == Value.BOOLEAN ) {

          document.setValue ( fieldName, hasOption );
          
        } else {

          // A non-boolean field whose option is absent keeps its current value.
          if ( hasOption ) {

            String value = cmd.getOptionValue(argName);

            // type 2: double field
            if ( document.getType ( fieldName ) == Value.FLOAT ) {

              // Double.parseDouble throws NumberFormatException on text such as abc; the catch
              // below wraps it with the field name and the raw value.
              document.setValue ( fieldName, Double.parseDouble ( value ));

            } else {

              document.setValue ( fieldName, value );

            }   

          }
        }

      } catch ( Exception ex ) {

        throw new RuntimeException ( "Error while setting field '" + fieldName + "' in document with value '" + cmd.getOptionValue(argName) + "'", ex );
      }


    }
  }

}
