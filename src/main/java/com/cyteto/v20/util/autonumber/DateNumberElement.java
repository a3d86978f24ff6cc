/*
 * Builds and evaluates the date or time part of an auto-number pattern. createElement maps a
 * pattern code such as YYYY, MMM or TIME to TYPE, LENGTH and SUBTYPE values. It adds whichever of
 * these the caller left out, rewrites the specification's type to DATE and builds the element. The
 * constructor then fills in any SUBTYPE or LENGTH that is still unset. getValue reads the current
 * date and time through DateTime and renders the chosen part, isValid compares a value with that
 * output when reset-on-change is on, and the static isValidAttribute checks TYPE and SUBTYPE
 * against each other.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.text.RomanNumberFormat;

import java.util.Calendar;

public class DateNumberElement extends NumberFormatElement {

   /**
    * Evaluated right after the superclass constructor returns, so it reads the specification field
    * as the superclass left it; getValue uses it for the month, weekday and AM/PM captions.
    */
   protected Application application = specification.getApplication();


   /**
    * Returns an element for a specification already typed DATE, or for one whose type is a known
    * pattern code. Values the caller set explicitly are kept: a YYYY pattern that already has
    * LENGTH 2 keeps 2, while TYPE and SUBTYPE get YEAR and DECIMAL.
    */
   public static NumberFormatElement createElement ( Document specification ) throws FormatException {

      // Only this check ignores case; the pattern codes below must match exactly, so a lower-case
      // yyyy ends in the FormatException.
      if ( specification.getType ().toUpperCase ().equals ( "DATE") ) {
         return new DateNumberElement ( specification );
      }

      // The flags are taken before any addValue call, so each reflects only what the caller
      // supplied.
      boolean setType = false;
      boolean setSubType = false;
      boolean setLength = false;

      if ( !specification.hasValue ( "TYPE") ) {
         setType = true;
      }
      if ( !specification.hasValue ( "LENGTH") ) {
         setLength = true;
      }
      if ( !specification.hasValue ( "SUBTYPE") ) {
         setSubType = true;
      }

      if ( specification.getType ().equals ( "YYYY") ) {

         // This is a year pattern

         try {
            // If addValue reports a duplicate, the catch below drops the exception and the element
            // is still built; every branch handles it the same way.
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "YEAR" ), false );
            }
            if ( setLength ) {
               specification.addValue ( "LENGTH", new Value ( 4 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( "DECIMAL" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         // After this the specification carries type DATE, so passing it to createElement again
         // takes the first shortcut.
         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }
      else if ( specification.getType ().equals ( "YY") ) {

         // This is a year pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "YEAR" ), false );
            }
            if ( setLength ) {
               // Two digits, so getValue takes the year modulo 100.
               specification.addValue ( "LENGTH", new Value ( 2 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( "DECIMAL" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }

      else if ( specification.getType ().equals ( "MM") ) {

         // This is a month pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "MONTH" ), false );
            }
            if ( setLength ) {
               specification.addValue ( "LENGTH", new Value ( 2 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( "DECIMAL" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }

      else if ( specification.getType ().equals ( "MMM") ) {

         // This is a month name pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "MONTH" ), false );
            }
            if ( setLength ) {
               specification.addValue ( "LENGTH", new Value ( 3 ), false );
            }
            if ( setSubType ) {
               // NAME makes getValue emit the month caption instead of its number.
               specification.addValue ( "SUBTYPE", new Value ( "NAME" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }

      else if ( specification.getType ().equals ( "DD") ) {

         // This is a day pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "DAY" ), false );
            }
            if ( setLength ) {
               specification.addValue ( "LENGTH", new Value ( 2 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( "DECIMAL" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }

      else if ( specification.getType ().equals ( "DDD") ) {

         // This is a day name pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "DAY" ), false );
            }
            if ( setLength ) {
               specification.addValue ( "LENGTH", new Value ( 3 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( "NAME" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }
      else if ( specification.getType ().equals ( "CW") ) {

         // This is a calendar week pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "WEEK" ), false );
            }
            if ( setLength ) {
               specification.addValue ( "LENGTH", new Value ( 2 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( "DECIMAL" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }
      else if ( specification.getType ().equals ( "TIME") ) {

         // This is a time pattern

         try {
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "TIME" ), false );
            }
            if ( setLength ) {
               // Five characters fit the HH:MM text that getValue builds for subtype 24.
               specification.addValue ( "LENGTH", new Value ( 5 ), false );
            }
            if ( setSubType ) {
               specification.addValue ( "SUBTYPE", new Value ( 24 ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }
      else if ( specification.getType ().equals ( "YYYYROMAN") ) {

         // This is a roman year pattern

         try {
            // Only TYPE is set here; the constructor supplies defaults for any SUBTYPE or LENGTH
            // its specification still lacks.
            if ( setType ) {
               specification.addValue ( "TYPE", new Value ( "YEARROMAN" ), false );
            }
         }
         catch ( DuplicateValueException ex ) {
         }

         specification.setType ( "DATE" );
         return new DateNumberElement ( specification );

      }
      else {

         // Error
         throw new FormatException ( "No Such Date Type" );
      }

   }


   /**
    * Valid Attributes: Type=Year, Day, Month, Week, Time, YearRoman
    */
   protected static boolean isValidAttribute ( String type, String attribute, String value,
                                               AutoNumberSpecification specification ) {

      // Any null argument makes the attribute invalid.
      if ( type == null ) {
         return false;
      }
      if ( attribute == null ) {
         return false;
      }
      if ( value == null ) {
         return false;
      }

      // Type and attribute are trimmed and uppercased, but value is only uppercased, so decimal
      // passes as DECIMAL while a value with a leading space fails.
      type = type.toUpperCase ().trim ();
      attribute = attribute.toUpperCase ().trim ();
      value = value.toUpperCase ();


      // Attribute==Type
      if ( attribute.equals ( "TYPE") ) {
         // The TYPE check ignores the specification, whereas the SUBTYPE check below depends on
         // the TYPE it already holds.
         if ( value.equals ( "YEAR") ) {
            return true;
         }
         else if ( value.equals ( "YEARROMAN") ) {
            return true;
         }
         else if ( value.equals ( "MONTH") ) {
            return true;
         }
         else if ( value.equals ( "DAY") ) {
            return true;
         }
         else if ( value.equals ( "WEEK") ) {
            return true;
         }
         else if ( value.equals ( "TIME") ) {
            return true;
         }
         else {
            return false;
         }
      }

         // Attribute==SubType
      else if ( attribute.equals ( "SUBTYPE") ) {

         // Type==Year
         if ( specification.hasTYPE () && specification.getTYPE ().equals ( "YEAR") ) {
            // SUBTYPE is judged against the TYPE already in the specification, so TYPE has to be
            // set first; with no TYPE, or with TYPE YEARROMAN, every SUBTYPE falls to the final
            // else and is rejected.
            if ( value.equals ( "DECIMAL") ) {
               return true;
            }
            else {
               return false;
            }
         }

            // Type==Month
         else if ( specification.hasTYPE () && specification.getTYPE ().equals ( "MONTH") ) {
            if ( value.equals ( "DECIMAL") ) {
               return true;
            }
            else if ( value.equals ( "NAME") ) {
               return true;
            }
            else {
               return false;
            }
         }

            // Type==Week
         else if ( specification.hasTYPE () && specification.getTYPE ().equals ( "WEEK") ) {
            if ( value.equals ( "DECIMAL") ) {
               return true;
            }
            else {
               return false;
            }
         }

            // Type==Time
         else if ( specification.hasTYPE () && specification.getTYPE ().equals ( "TIME") ) {
            // TIME takes a clock format, 24 or 12, rather than DECIMAL or NAME.
            if ( value.equals ( "24") ) {
               return true;
            }
            else if ( value.equals ( "12") ) {
               return true;
            }
            else {
               return false;
            }
         }

            // Type==Day
         else if ( specification.hasTYPE () && specification.getTYPE ().equals ( "DAY") ) {
            if ( value.equals ( "DECIMAL") ) {
               return true;
            }
            else if ( value.equals ( "NAME") ) {
               return true;
            }
            else {
               return false;
            }
         }




         else {
            return false;
         }
      }
      else {
         // Any other attribute goes to the shared checks in NumberFormatElement, with the
         // normalized type.
         return NumberFormatElement.isValidAttribute ( type, attribute, value );
      }
   }


   /**
    * Requires TYPE, then defaults SUBTYPE and LENGTH: TIME gets 24 and 5, and every other type
    * gets DECIMAL and 2. YEARROMAN receives these defaults as well, although getValue's YEARROMAN
    * branch reads neither.
    */
   protected DateNumberElement ( Document specificationDocument ) throws FormatException {
      super ( specificationDocument );
      if ( !specification.hasTYPE () ) {
         throw new FormatException ( "No Date Type Set" );
      }
      if ( !specification.hasSUBTYPE () ) {
         if ( specification.getTYPE ().equals ( "TIME") ) {
            specification.setSUBTYPE ( "24" );
         }
         else {
            specification.setSUBTYPE ( "DECIMAL" );
         }
      }
      if ( !specification.hasLENGTH () ) {
         if ( specification.getTYPE ().equals ( "TIME") ) {
            specification.setLENGTH ( 5 );
         }
         else {
            specification.setLENGTH ( 2 );
         }
      }
   }

   @Override
   protected void assureValues () {
      // Uses a single space as FILL when none is configured.
      if ( !specification.hasFILL () ) {
         specification.setFILL ( " " );
      }
   }

   /**
    * Reads a new DateTime on every call, so two calls on either side of a day or minute boundary
    * can return different text.
    */
   @Override
   public String getValue ( Document actualDocument, String delimeter ) {

      // Current Date
      DateTime now = new DateTime ();

      int value = 0;

      String type = specification.getTYPE ();
      String subType = specification.getSUBTYPE ();
      int length = specification.getLENGTH ();

      // Modulus that keeps the last LENGTH digits. LENGTH 1 to 4 map to 10 through 10000, and any
      // other LENGTH, including 0 or 6, keeps 10000. For example, a value of 1234 with LENGTH 2
      // gives 1234 % 100 = 34; with LENGTH 6 it stays 1234 and is padded to 001234.
      int lengthValue = 10000;
      if ( length == 1 ) {
         lengthValue = 10;
      }
      else if ( length == 2 ) {
         lengthValue = 100;
      }
      else if ( length == 3 ) {
         lengthValue = 1000;
      }
      else if ( length == 4 ) {
         lengthValue = 10000;
      }

      // Type==Year
      if ( type.equals ( "YEAR") ) {
         value = now.get ( Calendar.YEAR );
         value %= lengthValue;
         String timeString = new Integer ( value ).toString ();
         // Left-pads with zeros up to LENGTH; a string already that long or longer is left
         // unchanged.
         while ( timeString.length () < length ) {
            timeString = "0" + timeString;
         }

         return format ( timeString, false, delimeter );
      }

         // Type==Month
      else if ( type.equals ( "MONTH") ) {
         // Calendar.MONTH counts from 0 (JANUARY is 0), which is what the NAME switch below
         // compares against.
         value = now.get ( Calendar.MONTH );
         if ( subType.equals ( "DECIMAL") ) { // Decimal
            // Turns the zero-based month into 1 to 12: 0 becomes (0 + 12) % 12 + 1 = 1, and 11
            // becomes (11 + 12) % 12 + 1 = 12.
            value += 0;
            value += 12;
            value %= 12;
            value += 1;

            // With LENGTH 1, month 12 becomes 12 % 10 = 2.
            value %= lengthValue;
            String timeString = new Integer ( value ).toString ();
            while ( timeString.length () < length ) {
               timeString = "0" + timeString;
            }

            return format ( timeString, false, delimeter );
         }
         else if ( subType.equals ( "NAME") ) { // Name


            // Stays null if the month value matches none of the cases, and is passed to format as
            // null.
            String name = null;
            switch ( value ) {
               case Calendar.JANUARY:
                  name = application.getCaption ( "Calendar", "Jan" );
                  break;
               case Calendar.FEBRUARY:
                  name = application.getCaption ( "Calendar", "Feb" );
                  break;
               case Calendar.MARCH:
                  name = application.getCaption ( "Calendar", "Mar" );
                  break;
               case Calendar.APRIL:
                  name = application.getCaption ( "Calendar", "Apr" );
                  break;
               case Calendar.MAY:
                  name = application.getCaption ( "Calendar", "May" );
                  break;
               case Calendar.JUNE:
                  name = application.getCaption ( "Calendar", "Jun" );
                  break;
               case Calendar.JULY:
                  name = application.getCaption ( "Calendar", "Jul" );
                  break;
               case Calendar.AUGUST:
                  name = application.getCaption ( "Calendar", "Aug" );
                  break;
               case Calendar.SEPTEMBER:
                  name = application.getCaption ( "Calendar", "Sep" );
                  break;
               case Calendar.OCTOBER:
                  name = application.getCaption ( "Calendar", "Oct" );
                  break;
               case Calendar.NOVEMBER:
                  name = application.getCaption ( "Calendar", "Nov" );
                  break;
               case Calendar.DECEMBER:
                  name = application.getCaption ( "Calendar", "Dec" );
                  break;
               default:
                  break;
            }

            return format ( name, false, delimeter );
         }
      }

         // Type==Day
      else if ( type.equals ( "DAY") ) {

         // SubType==Decimal
         if ( subType.equals ( "DECIMAL") ) { // Decimal
            // DAY_OF_MONTH starts at 1, so with LENGTH 2 the fifth day gives 05.
            value = now.get ( Calendar.DAY_OF_MONTH );
            value %= lengthValue;

            String timeString = new Integer ( value ).toString ();
            while ( timeString.length () < length ) {
               timeString = "0" + timeString;
            }

            return format ( timeString, false, delimeter );
         }

            // SubType==Name
         else if ( subType.equals ( "NAME") ) { // Name
            // DAY_OF_WEEK counts SUNDAY as 1 through SATURDAY as 7; name stays null for any other
            // value.
            value = now.get ( Calendar.DAY_OF_WEEK );

            String name = null;
            switch ( value ) {
               case Calendar.SUNDAY:
                  name = application.getCaption ( "Calendar", "Sun" );
                  break;
               case Calendar.MONDAY:
                  name = application.getCaption ( "Calendar", "Mon" );
                  break;
               case Calendar.TUESDAY:
                  name = application.getCaption ( "Calendar", "Tue" );
                  break;
               case Calendar.WEDNESDAY:
                  name = application.getCaption ( "Calendar", "Wed" );
                  break;
               case Calendar.THURSDAY:
                  name = application.getCaption ( "Calendar", "Thu" );
                  break;
               case Calendar.FRIDAY:
                  name = application.getCaption ( "Calendar", "Fri" );
                  break;
               case Calendar.SATURDAY:
                  name = application.getCaption ( "Calendar", "Sat" );
                  break;
               default:
                  break;
            }

            return format ( name, false, delimeter );
         }
      }

         // Type==Week
      else if ( type.equals ( "WEEK") ) {

         // Decimal
         value = now.get ( Calendar.WEEK_OF_YEAR );
         // The week number is cut and padded like the year, so week 7 with LENGTH 2 gives 07.
         value %= lengthValue;

         String timeString = new Integer ( value ).toString ();
         while ( timeString.length () < length ) {
            timeString = "0" + timeString;
         }

         return format ( timeString, false, delimeter );
      }

         // Type==Time
      else if ( type.equals ( "TIME") ) {

         String timeString = "";

         // Format 24
         if ( subType.equals ( "24") ) {
            // HOUR_OF_DAY runs from 0 to 23; a one-digit hour gives a two-character string such as
            // 9:, which the check below pads to 09:.
            value = now.get ( Calendar.HOUR_OF_DAY );
            timeString = new Integer ( value ).toString () + ":";
            if ( timeString.length () == 2 ) {
               timeString = "0" + timeString;
            }

            value = now.get ( Calendar.MINUTE );
            String minuteString = new Integer ( value ).toString ();
            // Pads the minute the same way, so 7 becomes 07 and the result reads HH:MM.
            if ( minuteString.length () == 1 ) {
               minuteString = "0" + minuteString;
            }
            timeString += minuteString;

            return format ( timeString, false, delimeter );
         }

            // Format 12
         else if ( subType.equals ( "12") ) {

            // AM or PM comes from HOUR_OF_DAY, while the displayed hour comes from HOUR (0 to 11),
            // with 0 shown as 12. So HOUR_OF_DAY 0 gives 12 with the AM caption, and HOUR_OF_DAY
            // 12 gives 12 with the PM caption.
            boolean am = true;
            value = now.get ( Calendar.HOUR_OF_DAY );
            if ( value >= 12 ) {
               am = false;
            }
            value = now.get ( Calendar.HOUR );
            if ( value == 0 ) {
               value = 12;
            }

            timeString = new Integer ( value ).toString () + ":";
            if ( timeString.length () == 2 ) {
               timeString = "0" + timeString;
            }

            value = now.get ( Calendar.MINUTE );
            String minuteString = new Integer ( value ).toString ();
            if ( minuteString.length () == 1 ) {
               minuteString = "0" + minuteString;
            }
            timeString += minuteString;
            // The AM or PM caption comes from the application's Calendar captions and is appended
            // after a space, so this text is longer than five characters.
            timeString += " " + (am ? application.getCaption ( "Calendar", "AM") : application.getCaption ( "Calendar", "PM") );

            return format ( timeString, false, delimeter );
         }
      }

         // Type==YearRoman
      else if ( type.equals ( "YEARROMAN") ) {

         // The year is converted by RomanNumberFormat and returned directly, without format, so
         // neither delimeter nor this element's formatting is applied.
         value = now.get ( Calendar.YEAR );

         com.cyteto.v20.util.text.RomanNumberFormat romanNumberFormat = new RomanNumberFormat ();
         return romanNumberFormat.format ( value );

      }


      // Reached for a TYPE that none of the branches handles, for a MONTH or DAY subtype other
      // than DECIMAL or NAME, or for a TIME subtype other than 24 or 12.
      return null;
   }


   @Override
   public boolean isValid ( String value, Document actualDocument, String delimeter ) {

      // With reset-on-change, a value is accepted only if it equals what getValue produces at this
      // moment, so text generated under an earlier month or day fails; without it, every value
      // passes.
      if ( onChangeReset () ) {
         if ( getValue ( actualDocument, delimeter ).equals ( value ) ) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         // No ResetOnChange (All is allowed).
         return true;
      }
   }

   @Override
   protected boolean isValidAttribute ( String attribute, String value ) {
      // Validates against the specification's document type and the TYPE it currently holds.
      return isValidAttribute ( specification.getDocumentType (), attribute, value, specification );
   }

   @Override
   protected boolean isFixedSize () {

      return true;
   }

   @Override
   protected boolean isFixedValue ( ) {

      return true;
   }

   @Override
   protected int getLength ( Document actualDocument, String delimeter ) {

      // Reports LENGTH, which the constructor sets whenever it is missing.
      return specification.getLENGTH ();
   }

   @Override
   protected boolean allowSaveCurrentNumber ( ) {
      // Allowed regardless of reset-on-change, unlike the two document-based elements.
      return true;
   }

}
