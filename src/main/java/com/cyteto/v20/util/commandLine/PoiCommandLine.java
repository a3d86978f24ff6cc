/*
 * Turns the public fields of any object into command-line options and, after parsing, writes
 * option values into those fields by reflection. The constructor names each field's option from
 * its ShortName annotation or from a generated prefix of the field name. It takes help text from
 * Description and adds no option for fields marked ExcludeFromCommandLine. applyArguments converts
 * each option's text to the field's declared type.
 */
package com.cyteto.v20.util.commandLine;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class PoiCommandLine extends AbstractCommandLine {
  
  private Object poi;

  
  public PoiCommandLine ( Object poi ) {
    
    super ( poi.getClass().getSimpleName() );
        
    this.poi = poi;

    // getFields returns only public fields, including inherited ones, so private or protected
    // fields never become options.
    for ( Field field : poi.getClass().getFields() ) {
      
      String shortName = null;
      ShortName shortAnnotation = field.getAnnotation ( ShortName.class );
      if ( shortAnnotation != null ) {
        shortName = shortAnnotation.value();
      }
      
      // The name is reserved before the exclusion check, so excluded fields still take a prefix;
      // with fields name and number, for example, they get n and nu.
      String name = createArgumentName ( field.getName(), shortName );      
      
      Description descriptionAnnotation = field.getAnnotation ( Description.class );
      String description = field.getName();
      if ( descriptionAnnotation != null ) {
        description = descriptionAnnotation.value();
      }
      
      if ( field.getAnnotation ( ExcludeFromCommandLine.class ) == null ) {

        Option option = null;

        if ( field.getType() == boolean.class || field.getType() == Boolean.class ) {
          option = new Option ( name, description );
        } else {
          // The argument placeholder shown in the help text is the type's simple name, for example
          // int or File.
          OptionBuilder.withArgName( field.getType().getSimpleName() );
          OptionBuilder.hasArg();
          OptionBuilder.withDescription(description);
          option = OptionBuilder.create(name);
        }

        // Add another argument that is the full field name, if this might be desired.
        if ( ! field.getName().equals ( name) )
          option.setLongOpt(field.getName());

        options.addOption ( option );
      } 
    }
  }
  
  
  @Override
  public void applyArguments( CommandLine cmd ) {

    Class<?> poiClass = poi.getClass();

    // Every reserved name is visited, so a boolean field is set to false when its flag is absent,
    // while other fields keep their value.
    for ( String argName : getArgNames() ) {

      boolean hasOption = cmd.hasOption( argName );

      String fieldName = getFieldNameForArgument ( argName );
      
      try {
        
        Field field = poiClass.getField ( fieldName );
        Class<?> type = field.getType();

        if ( type == boolean.class ) {

          field.setBoolean ( poi, hasOption );
          
        } else 
          
        if ( type == Boolean.class ) {
          
          field.set ( poi, new Boolean ( hasOption ) );

          
        } else {

          // Without the option, a non-boolean field is left unchanged.
          if ( hasOption ) {

            String value = cmd.getOptionValue(argName);

            if ( type == Integer.class || type == int.class ) {

              // Parse errors such as NumberFormatException for 12x reach the catch below, which
              // names the field and the raw text.
              field.set ( poi, Integer.parseInt ( value ) );
              
            } else
              
            if ( type == Long.class || type == long.class ) {

              field.set ( poi, Long.parseLong ( value ) );
              
            } else

            if ( type == Float.class || type == float.class ) {

              field.set ( poi, Float.parseFloat ( value ) );
              
            } else

            if ( type == Double.class || type == double.class ) {

              field.set ( poi, Double.parseDouble(value) );
              
            } else

            if ( type == File.class ) {

              field.set ( poi, new File ( value ) );
              
            } else
              
            if ( type == URL.class ) {

              field.set ( poi, new URL ( value ) );
              
            } else
              
            if ( type == URI.class ) {

              field.set ( poi, new URI ( value ) );
              
            } else
              
            if ( Enum.class.isAssignableFrom ( type ) ) {
              
              Class<Enum> enumType = (Class<Enum>)type;
              Object valueObject = null;

              // Try the value as given, then upper case, then lower case
              try {
                // The lookup is exact first, so for a constant FAST the text fast fails, then
                // matches on the upper-case try; text matching no form throws from the last
                // valueOf.
                valueObject = Enum.valueOf ( enumType, value );
              } catch ( IllegalArgumentException ex ) {
                try {
                  valueObject = Enum.valueOf ( enumType, value.toUpperCase() );
                } catch ( IllegalArgumentException ex1 ) {
                  valueObject = Enum.valueOf ( enumType, value.toLowerCase() );
                }
              }
              
              field.set ( poi, valueObject );
              
            } else
              
            if ( String.class.isAssignableFrom ( type ) ) {
              
              field.set ( poi, value );
              
            } else {
              
              // Any other type, for example a Date field, fails here, and the catch below wraps
              // this exception once more.
              throw new RuntimeException ( "Error while setting field '" + fieldName + "' in poi with value '" + cmd.getOptionValue(argName) + "'. Reason unsupported type: " + type );
            }

          }
        }

      } catch ( Exception ex ) {

        throw new RuntimeException ( "Error while setting field '" + fieldName + "' in poi with value '" + cmd.getOptionValue(argName) + "'", ex );
      }


    }
  }

}
