/*
 * Turns a format string into a NumberFormat made of an ordered list of elements. Plain text is
 * collected and added as a FIXED element whenever a '$' field starts and once more at the end.
 * Each '${TYPE:KEY=value:...}' field becomes a Document whose type is TYPE and whose values are
 * the attributes, and NumberFormatElement.createElement turns that Document into an element. For
 * example "A-${COUNTER:LENGTH=4}" gives a FIXED element with TEXT "A-" followed by a COUNTER
 * element with LENGTH "4".
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

public class Parser {



    /**
     * The index i is shared by all the nested loops, so each inner loop resumes where the previous
     * one stopped, and the outer loop's increment steps past the closing '}' of a field.
     */
    public static NumberFormat parseNumberFormat( String formatString, Application application ) throws FormatException {

       NumberFormat format = new NumberFormat(application);

       StringBuffer formatElementString = new StringBuffer();

       for( int i = 0; i < formatString.length(); i++ ) {

           char c = formatString.charAt(i);

           if( c == '$' ) {

              addFixed( format, formatElementString, application );

              formatElementString = new StringBuffer();

              // Skips the '$' itself and any characters up to the opening '{'.
              for( ; i < formatString.length(); i++ ) {

                   c = formatString.charAt(i);

                   if( c == '{' ) {
                       break;
                   }
              }

              // Steps past the '{' so the type name starts at the next character.
              i++;

              Document formatDocument = new DocumentImpl(application);
              // Set when '}' closes the type directly, which means there are no attributes and the
              // attribute loop is skipped.
              boolean end = false;
              for( ; i < formatString.length(); i++ ) {

                   c = formatString.charAt(i);

                   if( c == '}' ) {
                       end = true;
                       break;
                   } else if( c == ':' ) {
                       break;
                   }
                   formatElementString.append(c);
              }

              formatDocument.setType( formatElementString.toString() );

              formatElementString = new StringBuffer();

              // Here i still sits on the ':' that ended the type, so the first pass sees it with
              // an empty buffer; that empty piece holds no '=' and adds nothing.
              if( !end ) {

                  // Counts braces opened inside a value, so a '}' that closes one of them is kept
                  // as text instead of ending the field.
                  int open = 0;
                  for( ; i < formatString.length(); i++ ) {

                       c = formatString.charAt(i);

                       if( c == '{' ) {
                           open++;
                           formatElementString.append(c);
                           continue;
                       } else if( c == '}' && open != 0 ) {
                           open--;
                           formatElementString.append(c);
                           continue;
                       } else if( c == '}' || c == ':' ) {
                           String key = formatElementString.toString();
                           int separator = key.indexOf( "=" );
                           // A piece without '=' is dropped silently.
                           if( separator != -1 ) {

                               String value = key.substring(separator+1);
                               // Keys are converted to upper case and trimmed, but the value keeps
                               // its spaces, so "length = 4" gives key LENGTH and value " 4".
                               key = key.substring(0,separator).toUpperCase().trim();

                               try {
                                   formatDocument.addValue( key, new Value( value ), false);
                               } catch( DuplicateValueException dve ) {
                                   // for sure no duplicate here
                               }
                           }
                           formatElementString = new StringBuffer();

                           if( c == '}' ) {
                               break;
                           }
                           continue;
                       }

                       formatElementString.append(c);
                  }
              }

              format.addElement( NumberFormatElement.createElement( formatDocument ) );

           } else {

              formatElementString.append(c);
           }
       }

       // Trailing literal text after the last field is flushed as a final FIXED element.
       addFixed( format, formatElementString, application );

       return format;
    }

    /**
     * Adds the collected literal text, if any, as a FIXED element.
     */
    private static void addFixed( NumberFormat format, StringBuffer text, Application application ) throws FormatException {

       // Empty text adds nothing, so a leading field or two adjacent fields produce no empty FIXED
       // element.
       if( text.length() != 0 ) {

           Document formatDocument = new DocumentImpl(application);

           formatDocument.setType( "FIXED" );

           try {
               formatDocument.addValue( "TEXT", new Value( text.toString() ), false);
           } catch( DuplicateValueException dve ) {
               // for sure no duplicate here
           }

           format.addElement( NumberFormatElement.createElement( formatDocument ) );
       }
    }
}
