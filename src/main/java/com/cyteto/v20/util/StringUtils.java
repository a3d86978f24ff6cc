package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.templating.BsmContext;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * String processing methods. Not part of PureStringUtils, because they belong to
 * other packages and take a dependency to other packages in terms of method
 * calls.
 * 
 */

public class StringUtils {

   /**
    * Shared German-locale format, using comma decimals and dot grouping. It is only used under the
    * printPrecision lock.
    */
   private static NumberFormat numberFormat = NumberFormat.getNumberInstance(
            Locale.GERMAN);

   static public byte CUT_BEGIN = 0;

   static public byte CUT_END = 1;

   static public byte CUT_MIDDLE = 2;

   static public char INFINITY = '\u221E';

   /**
    * Change occurrences of "item" in "text" to "substitute".
    */
   public static String change(
         String item,
         String substitute,
         String text) {

      return PureStringUtils.change(item, substitute, text);

   }

   /**
    * Count how often item occures in text.
    *
    * @param text
    *           Text.
    * @param searchItem
    *           Item to search for.
    *
    * @return How often searchItem occours in text.
    */
   public static int countOccurrence(
         String text,
         String searchItem) {
      int count = 0;
      int lastIndex = 0;
      int currentIndex = text.indexOf(searchItem, lastIndex);

      if (currentIndex == -1) {
         return count;
      }

      while (currentIndex != -1) {

         // Continues after the match, so overlapping occurrences are not counted. "aaa" with "aa"
         // gives 1. An empty searchItem never advances.
         lastIndex = currentIndex + searchItem.length();
         currentIndex = text.indexOf(searchItem, lastIndex);
         count++;

      }

      return count;

   }

   /**
    * Replace all occurrences of oldPattern with newPattern in text.
    *
    * @param text
    *           Input text.
    * @param oldPattern
    *           Pattern to replace.
    * @param newPattern
    *           New pattern to be inserted.
    *
    * @return Changed text.
    */
   public static String replace(String text, String oldPattern,
            String newPattern) {
      return PureStringUtils.replace(text, oldPattern, newPattern);
   }

   /**
    * Split a string into a String array of parts with the given size.
    *
    * @param text
    *           Text.
    * @param size
    *           Length of each part.
    * @return Split text.
    */
   public static String[] split(String text, int size) {
      // Ceiling division yields at least one part. Example: length 10 with size 4 gives 3 parts
      // (4, 4, 2). Empty text gives one empty part. size must be positive.
      String[] result = new String[(text.length() - 1) / size + 1];
      for (int i = 0; i < result.length - 1; i++) {
         result[i] = text.substring(i * size, i * size + size);
      }
      // The last part takes the remainder, which may be shorter than size.
      result[result.length - 1] = text.substring((result.length - 1) * size);
      return result;
   }

   public static String purifyFileName(String filename) {
      return FileUtils.purifyFileName(filename);
   }

   public static String printPrecision(
         double value,
         int precisionDigits) {
      return printPrecision(value, precisionDigits, null);
   }

   /**
    * synchronized because the shared numberFormat is reconfigured on every call.
    */
   public static synchronized String printPrecision(
         double value,
         int precisionDigits,
         DecimalFormat decimalFormat) {

      return printPrecision(value, precisionDigits, decimalFormat, null);

   }

   public static synchronized String printPrecision(
         double value,
         int precisionDigits,
         DecimalFormat decimalFormat,
         NumberFormat userNumberFormat) {

      // Rounding happens before the -0.0 test because rounding a small negative can produce -0.0.
      value = Value.round(value, precisionDigits);

      //
      // Workaround for negative zero
      //
      if (value == -0.0) {

         value = 0.0;

      }

      // NaN is also shown as the infinity sign.
      if (Double.isInfinite(value) || Double.isNaN(value)) {

         return "" + INFINITY;

      } else {

         String result;

         if (decimalFormat != null) {

            // The caller's format is changed in place, and the new fraction digits stay on it
            // after the call.
            decimalFormat.setMinimumFractionDigits(precisionDigits);
            decimalFormat.setMaximumFractionDigits(precisionDigits);
            result = decimalFormat.format(value);

         } else {

            if (userNumberFormat != null) {

               userNumberFormat.setMinimumFractionDigits(precisionDigits);
               userNumberFormat.setMaximumFractionDigits(precisionDigits);
               result = userNumberFormat.format(value);

            } else {

               numberFormat.setMinimumFractionDigits(precisionDigits);
               numberFormat.setMaximumFractionDigits(precisionDigits);
               result = numberFormat.format(value);

            }

         }

         return result;

      }

   }

   public static String writeDigits(int value, int precision) {

      char text[] = new char[precision];

      // Fills from the right and keeps only the lowest precision digits. 7 with precision 3 gives
      // "007", 1234 with precision 2 gives "34". A negative remainder hits default and writes '0'.
      for (int i = precision; i > 0; i--) {

         char tmp = '0';

         switch (value % 10) {

         case 1:
            tmp = '1';
            break;

         case 2:
            tmp = '2';
            break;

         case 3:
            tmp = '3';
            break;

         case 4:
            tmp = '4';
            break;

         case 5:
            tmp = '5';
            break;

         case 6:
            tmp = '6';
            break;

         case 7:
            tmp = '7';
            break;

         case 8:
            tmp = '8';
            break;

         case 9:
            tmp = '9';
            break;

         default:
         }

         text[i - 1] = tmp;
         value = value / 10;

      }

      return new String(text);

   }

   /**
    * Indicate, if a string is a valid URL.
    *
    * @param text
    *           The string to be checked.
    *
    * @return true, if it is a valid URL. false otherwise.
    */
   public static boolean isURL(String text) {

      boolean result = false;

      try {

         new URL(text);
         result = true;

      } catch (MalformedURLException ex) {

         if (text.length() < 7) {

            return false;

         }

         if (text.substring(0, 7).toUpperCase().equals("FILE://")) {
            // Currently not valid, but will be treated as valid.
            result = true;
         }

      }

      return result;

   }

   /**
    * Encode a text in a string. Quotes with \, and add strings at the beginning
    * and the end.
    *
    * @param data
    *           The text to be encoded.
    * @param stringIndicator
    *           Begin and end indicator string.
    * @param withStringIndicator
    *           Indicate, if the indicator string should be added at begin and
    *           end.
    *
    * @return Encoded text.
    */
   public static String encode(String data, String stringIndicator,
            boolean withStringIndicator) {

      if (data == null) {

         return "";

      }

      // Backslashes are escaped first. Otherwise the backslashes added for the indicator would be
      // doubled again.
      data = change("\\", "\\\\", data);
      data = change(stringIndicator, "\\" + stringIndicator, data);

      if (withStringIndicator) {

         return stringIndicator + data + stringIndicator;

      }

      return data;

   }

   /**
    * Retrieve the original data from an encoded text.
    *
    * @param data
    *           The data to be decoded.
    * @param stringIndicator
    *           Begin and end of string indicator.
    * @param withStringIndicator
    *           Indicate, if the data starts and ends with the indicator string.
    *
    * @return The decoded data, or null, if "" was passed.
    */
   public static String decode(String data, String stringIndicator,
            boolean withStringIndicator) {

      if (data.equals("")) {

         return null;

      }

      if (withStringIndicator) {

         if (stringIndicator != null) {

            // Strips one indicator from each end without checking that they are there.
            data = data.substring(stringIndicator.length(),
                     data.length() - stringIndicator.length());
         }

      }

      // Undoes encode in reverse order: the indicator first, then the backslashes.
      data = change("\\" + stringIndicator, stringIndicator, data);
      data = change("\\\\", "\\", data);

      return data;

   }

   public final static String UTF8 = "UTF-8";

   private static final String PRINTABLE =

            " ,.-;:_<>|#'+*~´`@?^!\"§$%&/()=?\\{[]}"
                     + "0123456789abcdefghijklmnopqrstuvwxyzöüäßABCDEFGHIJKLMNOPQRSTUVWXYZÖÜÄ";

   private final static String STANDARD_RTF_CHARACTERS =

            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 ,.;:!\"$%&/{}()=?#+*~";

   /**
    * Encode a string so that it is suitable to be used in or as an XML tag.
    *
    * @param text
    *           The text to be encoded.
    * @param encoding
    *           The encoding to be used.
    * @param escapeXML
    *           Indicates, if the XML code should be escaped.
    *
    * @param noNull
    *           Indicate, if null should be returned as empty string.
    *
    * @return The encoded form.
    *
    * @see #decodeXML
    * @see #UTF8
    */
   public static String encodeXML(
         String text,
         String encoding,
         boolean escapeXML,
         boolean noNull) {
      if (text == null) {

         if (noNull) {

            return "";

         }

         return null;

      }

      // Each call gets its own stream and writer in the given encoding.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      PrintWriter uout;

      try {

         uout = new PrintWriter(new OutputStreamWriter(bout, encoding));

      } catch (UnsupportedEncodingException ex) {

         BsmLogger.logger.fatal("Error while encoding xml", ex);
         return text;

      }

      for (int i = 0; i < text.length(); i++) {

         if (text.charAt(i) == '<') {

            uout.print("&lt;");

         } else if (text.charAt(i) == '>') {

            uout.print("&gt;");

         } else if (text.charAt(i) == '&') {

            uout.print("&amp;");

         } else if (text.charAt(i) == '"') {

            uout.print("&quot;");

         } else if (text.charAt(i) == '\'') {

            uout.print("&apos;");

         } else {

            uout.print(text.charAt(i));

         }

      }

      uout.flush();

      // Decodes with the same encoding that was written.
      return bout.toString(Charset.forName(encoding));

   }

   /**
    * Decode a text encoded by encodeXML.
    *
    * @param text
    *           The text to be decoded.
    *
    * @return The original data.
    *
    * @see #encodeXML
    */
   public static String decodeXML(

   String text) {
      if (text == null) {

         return null;

      }

      text = StringUtils.changeCaseLess(text, "&lt;", "<");
      text = StringUtils.changeCaseLess(text, "&gt;", ">");
      text = StringUtils.changeCaseLess(text, "&quot;", "\"");
      text = StringUtils.changeCaseLess(text, "&apos;", "'");

      /*
       * Should be the last one, because other encode usually
       * start with &
       */

      text = StringUtils.changeCaseLess(text, "&amp;", "&");

      return text;

   }

   /**
    * Like change, but ignore the case of the pattern.
    * <p>
    * Example:
    *
    * <pre>
    * <code>
    *   StringUtils.changeCaseLess("Good evening or evening again.", "eVeNinG", "Morning");
    * </code>
    * </pre>
    *
    * Will be changed to or "Good Morning or Morning again."
    *
    * @param text
    *           The string to change.
    * @param source
    *           The pattern to be replaced.
    * @param target
    *           The pattern to substitute.
    *
    * @return The changed string.
    */
   public static String changeCaseLess(
         String text,
         String source,
         String target) {

      if (text == null) {

         return text;

      }

      source = source.toLowerCase();

      String lowText = text.toLowerCase();
      int index;
      int len = source.length();

      // Searches on after the inserted target, so replaced text is not searched again.
      for (index = lowText.indexOf(source); index != -1; index = lowText
               .indexOf(source, index + target.length())) {

         text = text.substring(0, index) + target
                  + text.substring(index + len);

         // lowText is edited in step with text so indexes stay aligned. This relies on toLowerCase
         // keeping the length.
         lowText = lowText.substring(0, index) + target
                  + lowText.substring(index + len);

      }

      return text;

   }

   /**
    * Indicate, if two strings are content equal.
    *
    * @param string1
    *           First string.
    * @param string2
    *           Second string.
    * @param nullEqualsEmpty
    *           null equals the empty string.
    * @param trim
    *           Trim strings before comparing them.
    * @param ignoreCase
    *           Indicate, if case should be ignored.
    *
    * @return true, if string1 equals string2.
    */
   public static boolean equal(
         String string1,
         String string2,
         boolean nullEqualsEmpty,
         boolean trim,
         boolean ignoreCase) {

      if (trim) {

         if (string1 != null) {

            string1 = string1.trim();

         }

         if (string2 != null) {

            string2 = string2.trim();

         }

      }

      if (nullEqualsEmpty) {

         if (string1 != null) {

            if (string1.length() == 0) {

               string1 = null;

            }

         }

         if (string2 != null) {

            if (string2.length() == 0) {

               string2 = null;

            }

         }

      }

      if (string1 == null) {

         return string2 == null;

      }

      if (string2 == null) {

         return false;

      }

      if (ignoreCase) {

         return string1.equalsIgnoreCase(string2);

      }

      return string1.equals(string2);

   }

   /**
    * Compare two strings.
    *
    * @param string1
    *           First string.
    * @param string2
    *           Second string.
    * @param nullEqualsEmpty
    *           null equals the empty string.
    * @param trim
    *           Trim strings before comparing them.
    * @param ignoreCase
    *           Indicate, if case should be ignored.
    *
    * @return &lt;0, if string1 is less than string2.<br>
    *         &gt;0, if string1 is greater than string2.<br>
    *         =0, if string1 equals string2.<br>
    */
   public static int compare(
         String string1,
         String string2,
         boolean nullEqualsEmpty,
         boolean trim,
         boolean ignoreCase) {

      return compare(string1, string2, nullEqualsEmpty, trim, ignoreCase,
               false, null);

   }

   /**
    * Compare two strings.
    *
    * @param string1
    *           First string.
    * @param string2
    *           Second string.
    * @param nullEqualsEmpty
    *           null equals the empty string.
    * @param trim
    *           Trim strings before comparing them.
    * @param ignoreCase
    *           Indicate, if case should be ignored.
    * @param tryNumeric
    *           Indicate, if string values should be parsed as numbers and be
    *           compared as such.
    * @param collator
    *           Optional collator.
    *
    * @return &lt;0, if string1 is less than string2.<br>
    *         &gt;0, if string1 is greater than string2.<br>
    *         =0, if string1 equals string2.<br>
    */
   public static int compare(
         String string1,
         String string2,
         boolean nullEqualsEmpty,
         boolean trim,
         boolean ignoreCase,
         boolean tryNumeric,
         Collator collator) {

      if (string1 == null && string2 == null) {

         return 0;

      }

      // With nullEqualsEmpty, null equals "" and, when trim is set, also blank text.
      if (nullEqualsEmpty) {

         if (string1 == null) {

            if (string2 == null) {

               return 0;

            }

            if (string2.length() == 0) {

               return 0;

            }

            if (trim) {

               if (string2.trim().length() == 0) {

                  return 0;

               }

            }

         }

         if (string2 == null) {

            if (string1 == null) {

               return 0;

            }

            if (string1.length() == 0) {

               return 0;

            }

            if (trim) {

               if (string1.trim().length() == 0) {

                  return 0;

               }

            }

         }

      }

      // Otherwise null sorts before any non-null string.
      if (string1 == null) {

         return -1;

      }

      if (string2 == null) {

         return 1;

      }

      if (trim) {

         // Trimming only happens when both strings start with the same number of "\n". Otherwise
         // the untrimmed strings decide, and leading newlines sort first.
         if (checkStartingLineBreaks(string1, string2)) {

            // when only string1 starts with line breaks, string1 will be
            // sorted before string2
            // when only string2 starts with line breaks, string1 will be
            // sorted after string2

            string1 = string1.trim();
            string2 = string2.trim();

         }

      }

      if (tryNumeric) {

         return numericCompare(string1, string2, ignoreCase, collator);

      }

      if (collator != null) {

         return collator.compare(string1, string2);

      } else {

         if (ignoreCase) {

            return string1.compareToIgnoreCase(string2);

         } else {

            return string1.compareTo(string2);

         }

      }

   }

   /**
    * Will return true, if both strings start with the same amount of line
    * breaks.
    */

   private static boolean checkStartingLineBreaks(
         String string1,
         String string2) {

      if (string1.startsWith("\n")) {

         if (string2.startsWith("\n")) {

            return checkStartingLineBreaks(string1.substring(1), string2
                     .substring(1));

         } else {

            return false;

         }

      } else {

         if (string2.startsWith("\n")) {

            return false;

         } else {

            return true;

         }

      }

   }

   /**
    * Compares two strings as numbers. Numbers come before non-numbers. If the
    * numbers are equal or both are not numeric, the strings are compared as
    * text (using the collator, if given).
    */

   private static int numericCompare(
         String string1,
         String string2,
         boolean ignoreCase,
         Collator collator) {

      boolean numeric1 = false;
      boolean numeric2 = false;

      Double num1 = null;

      try {

         num1 = NumberUtils.parseNumber(string1).doubleValue();
         numeric1 = true;

      } catch (ParseException e) {
         // not numeric
      }

      Double num2 = null;

      try {

         num2 = NumberUtils.parseNumber(string2).doubleValue();
         numeric2 = true;

      } catch (ParseException e) {
         // not numeric
      }

      // Numbers sort before non-numbers. Equal numbers such as "1" and "1.0" fall back to text
      // comparison so the order stays deterministic.
      if (numeric1) {

         if (!numeric2) {

            return -1;

         }

         // num2 is non-null here because numeric2 was checked just above.
         int result = num1.compareTo(num2);

         if (result == 0) {

            if (collator != null) {

               return collator.compare(string1, string2);

            } else {

               if (ignoreCase) {

                  return string1.compareToIgnoreCase(string2);

               } else {

                  return string1.compareTo(string2);

               }

            }

         } else {

            return result;

         }

      } else {

         if (numeric2) {

            return 1;

         }

         if (collator != null) {

            return collator.compare(string1, string2);

         } else {

            if (ignoreCase) {

               return string1.compareToIgnoreCase(string2);

            } else {

               return string1.compareTo(string2);

            }

         }

      }

   }

   /**
    * Trim a string.
    *
    * @param text
    *           The string to be trimmed.
    * @param trimmedChars
    *           Characters to be trimmed, e.g. "0" to remove leading zeros.
    *
    * @return The trimmed string.
    */
   public static String trim(
         String text,
         String trimmedChars) {

      return trimLeft(trimRight(text, trimmedChars), trimmedChars);

   }

   /**
    * Trim a string left.
    *
    * @param text
    *           The string to be trimmed.
    * @param trimmedChars
    *           Characters to be trimmed, e.g. "0" to remove leading zeros.
    *
    * @return The trimmed string.
    */
   public static String trimLeft(
         String text,
         String trimmedChars) {

      if (text == null || trimmedChars == null) {

         return text;

      }

      boolean trimmedAny = true;

      while (trimmedAny) {

         trimmedAny = false;

         for (int i = 0; i < trimmedChars.length(); i++) {

            String trim = "" + trimmedChars.charAt(i);

            // Repeats over all trim characters until none match, so "0x0x" trimmed with "0x"
            // becomes empty.
            while (text.startsWith(trim)) {

               text = text.substring(1);
               trimmedAny = true;

            }

         }

      }

      return text;

   }

   /**
    * Trim a string right.
    *
    * @param text
    *           The string to be trimmed.
    * @param trimmedChars
    *           Characters to be trimmed, e.g. "0" to remove trailing zeros.
    *
    * @return The trimmed string.
    */
   public static String trimRight(
         String text,
         String trimmedChars) {

      if (text == null || trimmedChars == null) {

         return text;

      }

      boolean trimmedAny = true;

      while (trimmedAny) {

         trimmedAny = false;

         for (int i = 0; i < trimmedChars.length(); i++) {

            String trim = "" + trimmedChars.charAt(i);

            while (text.endsWith(trim)) {

               text = text.substring(0, text.length() - 1);
               trimmedAny = true;

            }

         }

      }

      return text;

   }

   /**
    * Make a string to fit into the passed length. If it is shorter than that,
    * fill up, if it is longer than that, , cut it to the proper length.
    *
    * @param text
    *           The string to modify.
    * @param length
    *           The requested length.
    * @param method
    *           Method to be used when cutting. One of CUT_BEGIN, CUT_END or
    *           CUT_MIDDLE.
    * @param cutMarker
    *           Indicator string to be used to indicate a cut, e.g. "...".
    *
    * @param filler
    *           Character used to fill up.
    *
    * @return The string in its proper length.
    */
   public static String makeFit(
         String text,
         int length,
         byte method,
         String cutMarker,
         String filler) {

      // The filler is only checked when padding is needed.
      if (text.length() < length) {

         if (filler == null || filler.length() == 0) {

            throw new RuntimeException(

                     "Cannot fill up string with empty filler");

         }

      }

      if (text.length() < length) {

         // Repeats the filler and then truncates, so multi-character fillers work. Example: "ab"
         // to 5 with "-." gives "ab-.-".
         while (text.length() < length) {

            text += filler;

         }

         text = text.substring(0, length);

         return text;

      }

      return cutToFit(text, length, method, cutMarker);

   }

   /**
    * Cut a string to fit into a certain length.
    *
    * @param text
    *           The string to modify.
    * @param length
    *           The requested length.
    * @param method
    *           Method to be used when cutting. One of CUT_BEGIN, CUT_END or
    *           CUT_MIDDLE.
    * @param cutMarker
    *           Indicator string to be used to indicate a cut, e.g. "...".
    *
    * @return The string not longer than the requested length.
    */
   public static String cutToFit(
         String text,
         int length,
         byte method,
         String cutMarker) {

      if (text == null) {

         return text;

      }

      // Text that already fits is returned unchanged, even when a marker is given.
      if (text.length() <= length) {

         return text;

      }

      if (cutMarker == null) {

         cutMarker = "";

      }

      if (method == CUT_BEGIN) {

         // Drops text.length() - length + marker length leading characters so that marker plus
         // tail is exactly length. Example: 20 characters, length 10, marker "..." drops 13 and
         // keeps the last 7.
         return cutMarker + text.substring(Math.min(text.length(),
                  text.length() - length + cutMarker.length()));

      } else if (method == CUT_END) {

         // Keeps length - marker length leading characters. A marker longer than length gives a
         // negative end index, and substring throws.
         return text.substring(0, length - cutMarker.length()) + cutMarker;

      } else {

         // Middle cut keeps (length - marker) / 2 characters on each side, so an odd remainder
         // loses one character. Example: length 10 with marker "..." keeps 3 + 3, giving 9
         // characters.
         return text.substring(0, (length - cutMarker.length()) / 2)
                  + cutMarker
                  + text.substring(text.length()
                           - (length - cutMarker.length()) / 2);

      }

   }

   /**
    * Quoted printable encode a text. Uses = to quote. With this method, a text
    * without special characters remains original.
    *
    * @param input
    *           Input string
    *
    * @return QP encoded string.
    *
    * @see #decodeQP
    */
   public static String encodeQP(String input) {

      return encodeQP(input, null);

   }

   /**
    * Quoted printable encode a text. Characters in encodeables will be encoded.
    * If encodables is null, characters whose ascii value is less than a blank
    * will be encoded.
    *
    * @param input
    *           Input string
    * @param encodeables
    *           Characters to be encoded.
    *
    * @return QP encoded string.
    *
    * @see #decodeQP
    */
   public static String encodeQP(
         String input,
         String encodeables) {

      return encodeQP(input, encodeables, (int) '=');

   }

   /**
    * Quoted printable encode a text. Characters in encodeables will be encoded.
    * If encodeables is null, characters whose ascii value is less than a blank
    * will be encoded.
    *
    * @param input
    *           Input string
    * @param encodeables
    *           Characters to be encoded.
    * @param quoteChar
    *           Character to be used for quoting.
    *
    * @return QP encoded string.
    *
    * @see #decodeQP
    * @see #needDecode
    */
   public static String encodeQP(
         String input,
         String encodeables,
         int quoteChar) {

      return encodeQP(input, encodeables, null, quoteChar);

   }

   /**
    * Escape the passed string. The escaped characters are those, that are given
    * in notAllowedChars. If allowedChars is not null, only these characters
    * will be allowed directly in the text. However, only if not empty.
    *
    * @param input
    *           The text to be escaped.
    * @param notAllowedChars
    *           Characters that are not allowed to appear.
    * @param allowedChars
    *           Characters that are allowed to appear. Takes precedence over
    *           notAllowedChars.
    * @param quoteChar
    *           Character used for quoting.
    *
    * @return Escaped string.
    */
   public static String encodeQP(
         String input,
         String notAllowedChars,
         String allowedChars,
         int quoteChar) {

      if (input == null) {

         return null;

      }

      StringBuffer qp = new StringBuffer();

      for (int i = 0; i < input.length(); i++) {

         char c = input.charAt(i);

         if (allowedChars != null) {

            if (allowedChars.indexOf(c) != -1) {

               qp.append(c);
               continue;

            }

         }

         boolean notAllowed;

         notAllowed = notAllowedChars != null
                  && notAllowedChars.indexOf(c) != -1;

         // The quote char itself and all control characters below 32 are always escaped, so
         // decoding stays unambiguous.
         notAllowed = notAllowed || c == quoteChar || c < 32;

         // When allowedChars is non-empty, every character not already appended above is escaped,
         // so notAllowedChars only matters when allowedChars is null or empty.
         if (!notAllowed && !J.notEmpty(allowedChars)) {

            qp.append(c);

         } else {

            qp.append((char) quoteChar);
            String hex = Integer.toHexString(c);

            // Pads single hex digits to two, so 0x0A becomes "0a".
            if (hex.length() == 1) {

               qp.append('0');

            }

            // Characters above 0xFF get "_", the digit count, and the hex digits. Example: 0x20AC
            // gives "=_420ac".
            if (hex.length() > 2) {

               qp.append("_" + hex.length() + hex);

            } else {

               qp.append(hex);
            }

         }

      }

      return qp.toString();

   }

   /**
    * Quoted printable decode a string.
    *
    * @param qp
    *           Encoded string.
    *
    * @return Decoded string. If qp was not encoded, it will be returned
    *         unchanged.
    *
    * @see #encodeQP
    */
   public static String decodeQP(String qp)

   {

      return decodeQP(qp, (int) '=');

   }

   /**
    * Indicate, if a string is encoded with this encoding.
    *
    * @param qp
    *           String to check for encoding.
    *
    * @return true, if the string must be decoded. false otherwise.
    */
   public static boolean needDecode(String qp) {

      if (qp == null) {

         return false;

      }

      // Checks only for '=', so it ignores any custom quoteChar.
      return qp.indexOf('=') != -1;

   }

   /**
    * Quoted printable decode a string.
    *
    * @param qp
    *           Encoded string.
    * @param quoteChar
    *           Character to be used for quoting.
    *
    * @return Decoded string. If qp was not encoded, it will be returned
    *         unchanged.
    *
    * @see #encodeQP
    */
   public static String decodeQP(

   String qp,
         int quoteChar)

   {
      if (qp == null) {

         return null;

      }

      // Input without the quote char is returned as the same instance, with no copy.
      if (qp.indexOf(quoteChar) == -1) {

         return qp;

      }

      StringBuffer output = new StringBuffer(qp.length());
      int length = qp.length();

      for (int i = 0; i < length; i++) {

         char c = qp.charAt(i);

         // Requires at least two characters after the quote. A quote near the end of the input is
         // copied as is.
         if (c == quoteChar && length >= i + 3) {

            int hexLength = 2;

            // An underscore after the quote char introduces the long form of encodeQP: quote, "_",
            // one digit count N, then N hex digits.
            if (qp.charAt(i + 1) == '_') {

               try {

                  hexLength = Integer.parseInt("" + qp.charAt(i + 2));

               } catch (java.lang.NumberFormatException ex) {

                  output.append(c);
                  continue;

               }

            }

            String hex = null;

            if (hexLength == 2) {

               hex = qp.substring(i + 1, i + 3);

            } else if (length >= i + 3 + hexLength) {

               hex = qp.substring(i + 3, i + 3 + hexLength);
            }

            if (hex != null) {

               try {

                  // The "#" prefix makes Integer.decode read the digits as hex. Invalid hex leaves
                  // the quote char in the output and continues with the next character.
                  output.append((char) (Integer.decode("#" + hex).intValue()));
                  // Skips the consumed characters. Short form "=41" skips 2, long form with N = 4
                  // skips 4 + 2 = 6.
                  i += hexLength == 2 ? 2 : hexLength + 2;

               } catch (java.lang.NumberFormatException ex) {

                  output.append(c);

               }

            } else {

               output.append(c);

            }

         } else {

            output.append(c);

         }

      }

      return output.toString();

   }

   /**
    * Make a URL from a URL string. If url is already valid, return url.
    * Otherwise add a valid protocol.
    *
    * @param url
    *           The URL to validate.
    * @param linkPreference
    *           Prefix for link.
    *
    * @return Valid URL (or null).
    */
   public static String makeURL(
         String url,
         String linkPreference) {

      if (url == null || url.trim().length() == 0) {

         return null;

      }

      url = url.trim();

      String protocolURL;

      if (isURL(url)) {

         return url;

      }

      if (linkPreference != null) {

         if (linkPreference.startsWith("Velocity:")) {

            linkPreference = after(linkPreference, "Velocity:");
            linkPreference = VelocityUtils.mergeString(linkPreference, new BsmContext());

         }

         protocolURL = linkPreference;

      } else {

         protocolURL = "http://";

      }

      if (!url.toLowerCase().startsWith(protocolURL)) {

         try {

            // The prefix is only added when the combined string parses as a URL. Otherwise the
            // trimmed input is returned.
            new URL(protocolURL + url);

            url = protocolURL + url;

         } catch (Exception ex) {

         }

      }

      return url;

   }

   /**
    * Format a duration value - e.g. to produce readable values for hours.
    *
    * @param duration
    *           Duration.
    * @param precision
    *           Precision - number of digits behind the colon.
    * @param mode
    *           Mode style, one of DurationDisplayStyle.INDUSTRIAL or
    *           DurationDisplayStyle.CLASSIC.
    *
    * @return Formatted duration.
    */
   public static String formatDuration(

   String duration,
         int precision,
         DurationDisplayStyle mode)

   {
      return formatDuration(new Value(duration).doubleValue(), precision, mode);

   }

   /**
    * Format a duration value - e.g. to produce readable values for hours.
    *
    * @param duration
    *           Duration.
    * @param precision
    *           Precision - number of digits behind the colon.
    * @param mode
    *           Mode style, one of DurationDisplayStyle.INDUSTRIAL or
    *           DurationDisplayStyle.CLASSIC.
    *
    * @return Formatted duration.
    */
   public static String formatDuration(
         double duration,
         int precision,
         DurationDisplayStyle mode) {

      return formatDuration(duration, precision, mode, null);

   }

   /**
    * Format a duration value - e.g. to produce readable values for hours.
    *
    * @param duration
    *           Duration.
    * @param precision
    *           Precision - number of digits behind the colon.
    * @param mode
    *           Mode style, one of DurationDisplayStyle.INDUSTRIAL or
    *           DurationDisplayStyle.CLASSIC.
    * @param userNumberFormat
    *           User number format. If null, a default number format is used.
    *
    * @return Formatted duration.
    */
   public static String formatDuration(
         double duration,
         int precision,
         DurationDisplayStyle mode,
         NumberFormat userNumberFormat) {

      String formattedDuration = "";

      // NaN is not caught here. An unknown mode returns "".
      if (Double.isInfinite(duration)) {

         formattedDuration = "" + INFINITY;

      } else if (mode == DurationDisplayStyle.INDUSTRIAL) {

         formattedDuration = printPrecision(duration, precision, null,
                  userNumberFormat);

      } else if (mode == DurationDisplayStyle.CLASSIC) {

         boolean isNegative = false;
         // Works on the absolute value and adds the sign in front, so -1.5 gives "-1:30".
         if (duration < 0d) {

            duration = 0d - duration;
            isNegative = true;

         }

         int hours = new Value(duration).intValue();

         double temp = duration - hours;
         // Converts the fractional hour to minutes. 0.6 * 100 is 60, so 1.75 gives 45.
         double parts = temp * 100d * 0.6;

         int min = new Value(Value.round(parts, 0)).intValue();

         // Rounding can produce 60 minutes. For example, 1.999 rounds to 60 and becomes "2:00".
         if (min == 60) {

            hours++;
            min = 0;

         }

         if (isNegative) {

            formattedDuration = "-";

         }

         String minutes = new Value(min).stringValue();
         if (minutes.length() < 2) {

            minutes = "0" + minutes;

         }

         formattedDuration += new Value(hours).stringValue() + ":"
                  + minutes;

      }

      return formattedDuration;

   }

   /**
    * Format a constant. Example: pageUp -> PAGE_UP.
    *
    * @param name
    *           Name to be formatted.
    *
    * @return Formatted output.
    */
   public static String formatConstant(String name) {

      StringBuffer result = new StringBuffer();

      // Remove spaces at begin and end
      name = name.trim();

      for (int i = 0; i < name.length(); i++) {

         char c = name.charAt(i);

         boolean newWord = false;
         boolean output = true;

         // A new word starts at an uppercase letter followed by lowercase. So "HTMLPage" gives
         // "HTML_PAGE", but a trailing uppercase letter does not start a word.
         if (Character.isUpperCase(c) && i > 0) {

            if (i < name.length() - 1) {

               // upper case + next is lower case: start new word

               if (Character.isLowerCase(name.charAt(i + 1))) {

                  newWord = true;

               }

            }

         } else if (c == ' ' || c == '_' || c == '\t' || c == '\r'
                  || c == '\n') {

            // don't output spaces

            newWord = true;
            output = false;
         }

         if (newWord) {

            // check, if the result string end in an underscore;
            // don't allow double underscores

            if (result.length() <= 0
                     || result.charAt(result.length() - 1) != '_') {

               result.append('_');

            }

         }

         if (output) {

            result.append(Character.toUpperCase(c));

         }

      }

      return result.toString();

   }

   /**
    * Give the first substring that comes before a delimiter.
    * 
    * @param text
    *           Text to find the part before the delimiter in.
    * @param suffix
    *           Delimiter.
    * 
    * @return Part that comes before the delimiter, or the whole string, if
    *         delimiter does not occur in the string.
    */
   public static String before(
         String text,
         String suffix) {

      return PureStringUtils.before(text, suffix);

   }

   /**
    * Return the substring that comes after some delimiter.
    * 
    * @param text
    *           Text to find the part before the delimiter in.
    * @param prefix
    *           Delimiter.
    * 
    * @return Part that comes after the delimiter.
    */
   public static String after(
         String text,
         String prefix) {

      return PureStringUtils.after(text, prefix);

   }

   /**
    * Generate a new name for an input name, that comes before a third name. The
    * generated name has the property of coming after the "before" string and
    * before the "after" string.
    * <p>
    * Examples:
    *
    * <pre>
    * <code>
    *   generateName("A", "Z") == "B"
    *   generateName("A", "B") == "A0"
    *   generateName("A", "A0") == null // neither B nor A0 is smaller than A0
    * </code>
    * </pre>
    *
    * @param before
    *           String before the new name.
    * @param after
    *           String after the new name.
    *
    * @return The new name - or null if there is no possible name between those
    *         as indicated in the examples.
    */
   public static String generateName(
         String before,
         String after) {

      if (before == null) {

         if (after == null) {

            return null;

         } else {

            // With only an upper bound, returns the predecessor of after.
            return increment(after, false);

         }

      } else {

         if (after == null) {

            return increment(before, true);

         } else {

            // First tries the plain successor of before. If that is not below after, it tries
            // appending '0', which always sorts just after before.
            String name = increment(before, true);
            if (name.compareTo(after) < 0) {

               return name;

            }

            // cannot do incr - what about: before + something? it will come
            // after "before" ;) - so we try this:

            name = before + '0';
            if (name.compareTo(after) < 0) {

               return name;

            } else {

               return null;

            }

         }

      }

   }

   /**
    * Generate a string after a given string. The following characters follow
    * each other "0...9A...Za...z".
    *
    * @param string
    *           String to be incremented.
    * @param amount
    *           Amount of increments. If 0, input will be returned.
    *
    * @return Generated string. The following applies: increment("A", 1) > "A",
    *         increment("A", -1) < "A".
    */
   public static String increment(
         String string,
         int amount) {

      for (int i = 0; i < Math.abs(amount); i++) {

         string = increment(string, amount > 0);

      }

      return string;

   }

   /**
    * Generate a string after or before a given string. The following characters
    * folow each other "0...9A...Za...z", like the hours on a clock. When
    * incrementing, 9 switches to A, Z to a and z to 0. When decrementing, from 0
    * to z, from a to Z and from A to 9.
    *
    * @param string
    *           String to be incremented.
    * @param incr
    *           Increment or decrement.
    *
    * @return Generated string.
    */
   public static String increment(
         String string,
         boolean incr) {

      StringBuffer text = new StringBuffer(string);

      // char used to carry to the left
      char c;

      for (int position = text.length() - 1; position >= 0; position--) {

         c = text.charAt(position);

         char next = increment(c, incr);

         if (incr) {

            // A wrap to a smaller character means a carry. Incrementing 'z' gives '0', which is
            // smaller than 'z'.
            if (next >= c) {

               // no carry needed
               text.setCharAt(position, next);
               return text.toString();

            }

         } else {

            if (next <= c) {

               // no carry needed
               text.setCharAt(position, next);
               return text.toString();

            }

         }

         // On carry, this and all positions to the right are reset to '0' ('z' when decrementing).
         for (int i = position; i < text.length(); i++) {

            text.setCharAt(i, incr ? '0' : 'z');

         }

      }

      // Full overflow appends a character. Example: "zz" gives "zz0", which still compares greater
      // than "zz".
      if (incr) {

         return string + (incr ? '0' : 'z');

      } else {

         // Full underflow drops the last character. Example: "00" gives "0", which compares
         // smaller.
         return string.substring(0, string.length() - 1);

      }

   }

   /**
    * Increment a character - characters following each other are 0..9A..Za..z.
    *
    * @param c
    *           Character to incremet.
    * @param inc
    *           Increment or decrement.
    *
    * @return The next character.
    */
   public static char increment(char c, boolean inc)

   {
      if (inc) {

         c++;

      } else {

         c--;

      }

      // Any character outside 0-9A-Za-z falls into one of these ranges and snaps to the nearest
      // range end.
      if (c < '0') {

         return inc ? '0' : 'z';

      }

      if (c > '9' && c < 'A') {

         return inc ? 'A' : '9';

      }

      if (c > 'Z' && c < 'a') {

         return inc ? 'a' : 'Z';

      }

      if (c > 'z') {

         return inc ? '0' : 'z';

      }

      return c;

   }

   /**
    * Replace all characters out of a group of characters.
    *
    * @param text
    *           Text string to be modified.
    * @param characters
    *           Set of characters to be replaced.
    * @param replacement
    *           Replacement.
    *
    * @return New string with replaced characters.
    */
   public static String replaceAny(String text, String characters,
            String replacement) {

      for (int i = 0; i < characters.length(); i++) {

         char c = characters.charAt(i);
         if (text.indexOf(c) != -1) {

            text = replace(text, "" + c, replacement);

         }

      }

      return text;

   }

   /**
    * Create a string containing the passed string count times.
    *
    * @param text
    *           Text.
    * @param count
    *           How often the text should be repeated.
    *
    * @return Text repeated count times.
    */
   public static String repeat(String text, int count) {

      StringBuffer result = new StringBuffer();

      for (int i = 0; i < count; i++) {

         result.append(text);

      }

      return result.toString();

   }

   /**
    * Format the passed text so that it fits into width lines.
    *
    * @param text
    *           Input text.
    * @param width
    *           Width of lines, in characters.
    *
    * @return Formatted output.
    */
   public static String wrapLines(String text, int width) {

      List<String> lines = new ArrayList<String>();

      String delims = " \t\n\r\f";

      StringTokenizer words = new StringTokenizer(text, delims, true);
      String line = null;

      while (words.hasMoreTokens()) {

         String word = words.nextToken();

         int lineLength = line == null ? 0 : line.length();

         if (word.equals("\n")) {

            lines.add(line);
            line = null;

         } else if (lineLength + word.length() > width) {

            // ensure that at least one word is printed per line

            if (line == null) {

               lines.add(word);
               line = null;

            } else {

               lines.add(line);

               // An overflowing delimiter token is dropped so the next line does not start with a
               // space.
               if (delims.indexOf(word) != -1) {

                  line = null;

               } else {

                  line = word;

               }

            }

         } else {

            // ignore spaces at the beginning of lines

            if (line == null && delims.indexOf(word) != -1) {

               // ignore the space

            } else {

               if (line == null) {

                  line = word;

               } else {

                  line += word;
               }

            }

         }

      }

      if (line != null) {

         lines.add(line);

      }

      return CollectionUtils.toString(lines, "\n");

   }

   /**
    * Shuffle a string, but not necessarily ensure that work stays the same.
    * 
    * @param input
    *           String to be shuffled.
    * @param keepCase
    *           true, if the case of the original string should be kept (e.g. to
    *           scramble passwords, but allow uppercase/lowercase/digit rules to
    *           keep fulfilled).
    * @param keepSpaces
    *           Keep spaces?
    * 
    * @return Shuffled string.
    */
   public static String scramble(String input,
         boolean keepCase, boolean keepSpaces) {

      return RandomUtils.scramble(input, keepCase, keepSpaces);

   }

   /**
    * Hide a string with another character.
    * 
    * @param input
    *           String to hide.
    * @param replace
    *           Character to be used for hiding.
    * @param keepCase
    *           true, if case should be left.
    * @param keepSpaces
    *           true, if spaces should be kept.
    * 
    * @return Hidden string.
    */
   public static String hide(String input, char replace,
         boolean keepCase, boolean keepSpaces) {

      if (input == null) {

         return null;

      }

      char r = Character.toLowerCase(replace);
      char R = Character.toUpperCase(replace);

      StringBuffer result = new StringBuffer();

      for (int i = 0; i < input.length(); i++) {

         char c = input.charAt(i);
         if (Character.isWhitespace(c) && keepSpaces) {
            result.append(c);

         } else if (keepCase) {
            // With keepCase, uppercase input maps to the uppercase replacement and everything else
            // to lowercase.
            result.append(Character.isUpperCase(c) ? R : r);

         } else {
            result.append(replace);

         }

      }
      return result.toString();

   }

   public static boolean isEmpty(String text) {

      return J.isEmpty(text);

   }

   /**
    * Remove all characters from input that cannot be printed and substitute them
    * by the replacement character.
    * 
    * @param input
    *           String.
    * @param replacement
    *           Replacer character.
    * 
    * @return Same character count, but no control characters, delete characters,
    *         non-printables, etc.
    */
   public static String debugPrintable(

   String input, char replacement) {

      StringBuffer result = new StringBuffer(input.length());

      for (int i = 0; i < input.length(); i++) {

         char c = input.charAt(i);
         if (PRINTABLE.indexOf(c) != -1) {

            result.append(c);

         } else {

            result.append(replacement);
         }

      }

      return result.toString();

   }

   public static String unicodeRtf(String source) {

      StringBuffer result = new StringBuffer();

      for (int i = 0; i < source.length(); i++) {

         char c = source.charAt(i);
         if (StringUtils.STANDARD_RTF_CHARACTERS.indexOf(c) == -1) {

            result.append(unicodeRtf(c));

         } else {
            result.append(c);

         }

      }

      return result.toString();

   }

   public static String unicodeRtf(char c) {

      char[] euro = { 0x80 };
      char[] carriageReturn = { '\r' };
      char[] newLine = { '\n' };
      char[] escapeSequence = { '\\' };

      if (c == euro[0]) {

         // 0x80 is mapped to code point 8364, the euro sign in Windows-1252.
         return "\\u8364\\'3f";

      }

      if (c == carriageReturn[0]) {

         // CR is dropped so that CRLF produces a single \par.
         return "";

      }

      if (c == newLine[0]) {

         return "\\par ";

      }

      if (c == escapeSequence[0]) {

         return ("\\");

      }

      return "\\u" + (int) c + "\\'3f";

   }

   /**
    * If a text (e.g. read from a file) has CRLF line breaks, change them to LF
    * style line breaks.
    *
    * @param input
    *           Text to convert.
    *
    * @return Input text, in LF text break format.
    */
   public static String normalizeLineBreaks(String input) {

      return replace(input, "\r\n", "\n");

   }

   public static String initials(String name) {

      return initials(name, 0);

   }

   public static String initials(String name, int addSmallCaps) {

      name = name.trim();

      String result = "";
      int after = 0;
      char last = '*';

      for (int i = 0; i < name.length(); i++) {

         char c = name.charAt(i);

         if (c != ' ') {
            // Only the first letter of each word and uppercase letters are taken in capitals. Up
            // to addSmallCaps following lowercase letters are kept. "Anna Maria" with 1 gives
            // "AnMa".
            if (i != 0 && last != ' ' && !Character.isUpperCase(c)) {

               if (after < addSmallCaps) {

                  result += name.charAt(i);
                  after++;

               } else {

                  after++;

               }

            } else {

               result += Character.toUpperCase(name.charAt(i));
               after = 0;

            }

         }

         last = c;

      }

      return result;

   }

   public static String beforeFirst(
         String text,
         char separator) {

      return beforeFirst(text, "" + separator);

   }

   public static String beforeFirst(
         String text,
         String separator) {

      if (text == null || separator == null) {

         return text;

      }

      int index = text.indexOf(separator);

      if (index == -1) {

         return text;

      }

      return text.substring(0, index);

   }

   public static String beforeLast(
         String text,
         char separator) {

      return beforeLast(text, "" + separator);

   }

   public static String beforeLast(
         String text,
         String separator) {

      if (text == null || separator == null) {

         return text;

      }

      int index = text.lastIndexOf(separator);

      if (index == -1) {

         return text;

      }

      return text.substring(0, index);

   }

   public static String afterFirst(
         String text,
         char separator) {

      return PureStringUtils.afterFirst(text, separator);

   }

   public static String afterFirst(
         String text,
         String separator) {

      return PureStringUtils.afterFirst(text, separator);

   }

   public static String afterLast(
         String text,
         char separator) {

      return PureStringUtils.afterLast(text, separator);

   }

   public static String afterLast(
         String text,
         String separator) {

      return PureStringUtils.afterLast(text, separator);

   }

   /**
    * Indicate, if a string is part of the other string.
    * 
    * @param text
    *           String to check. If null, will be considered as empty.
    * @param subtext
    *           String to search for.
    * @param ignoreCase
    *           Indicate, if case should be ignored.
    * 
    * @return true, if subtext is part of text.
    */
   public static boolean contains(String text,
         String subtext, boolean ignoreCase) {

      if (isEmpty(text)) {

         return isEmpty(subtext);

      }

      if (isEmpty(subtext)) {

         return true;

      }

      if (ignoreCase) {

         text = text.toLowerCase();
         subtext = subtext.toLowerCase();

      }

      return text.indexOf(subtext) != -1;

   }

   /**
    * Indicate, if a string starts with the passed string.
    * 
    * @param text
    *           String to check. If null, will be considered as empty.
    * @param subtext
    *           String to search for.
    * @param ignoreCase
    *           Indicate, if case should be ignored.
    * 
    * @return true, if subtext is at the beginning of the string text.
    */
   public static boolean startsWith(String text, String subtext,
         boolean ignoreCase) {

      if (isEmpty(text)) {

         return isEmpty(subtext);

      }

      if (isEmpty(subtext)) {

         return true;

      }

      if (ignoreCase) {

         text = text.toLowerCase();
         subtext = subtext.toLowerCase();

      }

      return text.startsWith(subtext);

   }

   public static boolean isNotEmpty(String text) {

      return !isEmpty(text);

   }

   /**
    * Largest common substring.
    * 
    * @param name1
    *           String 1.
    * @param name2
    *           String 2.
    * 
    * @return Largest common substrings.
    * 
    * @see #common
    */
   public static Set<String> lcs(
         String name1,
         String name2) {

      return common(name1, name2);

   }

   /**
    * Largest common substring.
    * 
    * @param name1
    *           String 1.
    * @param name2
    *           String 2.
    * 
    * @return Largest common substrings.
    */
   public static Set<String> common(
         String name1,
         String name2) {

      if (isEmpty(name1) || isEmpty(name2)) {

         return Collections.emptySet();

      }

      int m = name1.length();
      int n = name2.length();
      int[][] L = new int[m + 1][n + 1];

      int z = 0; // length of longest common substring
      Set<String> ret = new HashSet<String>();

      for (int i = 0; i < m; i++) {

         for (int j = 0; j < n; j++) {

            if (name1.charAt(i) == name2.charAt(j)) {

               // L[i+1][j+1] holds the length of the common suffix ending at name1[i] and
               // name2[j]. Cells stay 0 on a mismatch.
               int v = L[i][j] + 1;
               L[i + 1][j + 1] = v;

               if (v > z) {

                  z = v;

                  // A longer match discards shorter ones, so the set holds only the longest common
                  // substrings. Ties are all kept.
                  ret.clear();
               }
               if (v == z) {

                  // Adds the z characters ending at i. Example: "abcx" and "zabc" give {"abc"}.
                  ret.add(name1.substring(i - z + 1, i + 1));

               }

            }

         }

      }

      return ret;

   }

   /**
    * Trim all spaces from the given input.
    * 
    * @param input
    *           Input.
    * @param appendSeparator
    *           Separator to be inserted between the parts (null means no
    *           separator)
    * 
    * @return Trimmed input.
    */
   public static String trimAll(String input, String appendSeparator) {

      if (input == null) {

         return null;

      }

      String result = "";
      String sep = "";

      for (String part : J.tokenize(input, " \r\t\n\f")) {

         result += sep + part;
         // The separator goes only between tokens, never in front of the first.
         sep = appendSeparator == null ? "" : appendSeparator;

      }

      return result;

   }

   public static String progressBar(int percent) {

      //"##________"
      return progressBar(percent, 10, '#', '_');

   }

   public static String progressBar(int percent, int width, char full,
         char empty) {

      StringBuffer bar = new StringBuffer(width);

      // Each cell covers 100 / width percent and is filled while its start is below percent. 25%
      // at width 10 fills 3 cells, 0% fills none.
      float step = 100f / width;
      float current = 0f;

      for (int i = 0; i < width; i++) {

         bar.append(current < percent ? full : empty);
         current += step;

      }

      return bar.toString();

   }

   /**
    * Hide occurrences of PASSWORD=... in a URL string (case-insensitive).
    * 
    * @param url
    *           URL to filter.
    * 
    * @return Secure URL, with replaced PASSWORD= content.
    */
   public static String hidePassword(String url) {

      if (url == null) {

         return url;

      }

      String secure = url;
      String URL = url.toUpperCase();

      List<Integer> starts = new ArrayList<Integer>();
      List<Integer> ends = new ArrayList<Integer>();

      int start = URL.indexOf("PASSWORD=");

      while (start != -1) {

         start += "PASSWORD=".length();

         // The value ends at the next "&". Searching the uppercased copy works on url too because
         // toUpperCase keeps the length for typical URLs.
         int end = URL.indexOf("&", start);

         starts.add(start);
         ends.add(end);

         if (end != -1) {

            start = URL.indexOf("PASSWORD=", end);

         } else {

            start = -1;

         }

      }

      String MASK = "***************";

      if (starts.size() > 0) {

         int last = 0;

         secure = "";

         for (int i = 0; i < starts.size(); i++) {

            start = starts.get(i);
            int end = ends.get(i);

            // The mask has a fixed length so the real password length is not revealed.
            secure += url.substring(last, start) + MASK;

            last = end;

         }

         // An end of -1 means the last password ran to the end of the string, so no tail is
         // appended.
         if (last != -1) {

            secure += url.substring(last);

         }

      }

      return secure;

   }

}
