/*
 * Implements FilenameFilter by matching names against a pattern with "*" and "?" wildcards. The
 * constructor splits the pattern into text runs and single-character wildcard elements. accept
 * walks the name left to right, with each element advancing a position, and rejects the name as
 * soon as one element fails or when the name is not used up.
 */
package com.cyteto.v20.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

/**
 * Eine Klasse, obgekte der Klasse filenameFilter zur Verfügung stellt.
 */

public class FileFilter implements FilenameFilter {

   protected Vector nameElements;
   protected boolean caseSensitive;


   /**
    * When not case-sensitive, parse upper-cases the pattern and accept upper-cases each name, so
    * the two compare in upper case.
    */
   public FileFilter(String name, boolean caseSensitive) {
      nameElements = parse(name, caseSensitive);
      this.caseSensitive = caseSensitive;
   }


   public boolean accept(File dir, String name) {
      if (!caseSensitive) {
         name = name.toUpperCase();
      }
      int index = 0;
      boolean ignoreBeginPos = false;
      // index is the position in the name matched so far. ignoreBeginPos is true just after a "*",
      // so the next text element may start anywhere at or after index.
      for (int i=0; i<nameElements.size(); i++) {
         ParseElement element = (ParseElement) nameElements.elementAt(i);

         index = element.match(name, index, ignoreBeginPos);
         if (index == -1) {
            return false;
         }
         // After a "*" with no later "*", the position jumps so the remaining fixed-length
         // elements end exactly at the end of the name. Example: pattern "A*B?" with name "AXBBC":
         // "A" gives 1, and tail = 2 moves index to 3. "B" then matches at 3, giving 4, and "?"
         // gives 5 = length, so the name is accepted.
         if (element.isWildcard() && (element.length() == -1)) {
            int tail = fixedTailLength(i + 1);
            if (tail > 0) {
               // last "*": the remaining elements must end exactly at the end of the name
               if (name.length() - tail < index) {
                  return false;
               }
               index = name.length() - tail;
            }
         }
         ignoreBeginPos = element.isWildcard() && (element.length() == -1);
      }
      // A name that is not fully consumed passes only when the pattern ends in "*".
      if (index != name.length()) {
         ParseElement lastElement = (ParseElement) nameElements.lastElement();
         if (lastElement.isWildcard() && lastElement.length() == -1) {
            // trailing "*" matches the rest of the name
         }
         else {
            return false;
         }
      }
      return true;
   }


   /**
    * Sums the lengths of the elements from position from to the end of the list. It returns -1 if
    * another "*" follows, because the tail then has no fixed length. It returns 0 when no elements
    * follow, and accept then leaves index unchanged.
    */
   private int fixedTailLength(int from) {
      int tail = 0;
      for (int j = from; j < nameElements.size(); j++) {
         ParseElement e = (ParseElement) nameElements.elementAt(j);
         if (e.isWildcard() && (e.length() == -1)) {
            return -1;
         }
         tail += e.length();
      }
      return tail;
   }


   /**
    * Repeatedly finds the next "*" or "?" at or after index. The text before it becomes one TEXT
    * element, and a wildcard found right at index becomes its own element. Example: "A*B?" yields
    * "A", "*", "B", "?".
    */
   protected Vector parse(String name, boolean caseSensitive) {
      if (!caseSensitive) {
         name = name.toUpperCase();
      }
      int index = 0;
      Vector elements = new Vector();
      int nextIndex = name.length();
      int p = name.indexOf("*");
      int p2 = name.indexOf("?");
      if (p2 != -1) {
         nextIndex = p2;
      }
      if ((p != -1) && (p < nextIndex)) {
         nextIndex = p;
      }
      while (index < name.length()) {
         String elementString = name.substring(index, nextIndex);
         if (nextIndex == index) {
            // nextIndex zeigt direkt auf ein Sonderzeichen
            nextIndex++;
            elementString = name.substring(index, nextIndex);
         }
         if (elementString.equals("?")) {
            elements.addElement(new ParseElement(1));
         }
         else if (elementString.equals("*")) {
            elements.addElement(new ParseElement(-1));
         }
         else {
            elements.addElement(new ParseElement(elementString));
         }
         index = nextIndex;
         nextIndex = name.length();
         p = name.indexOf("*", index);
         p2 = name.indexOf("?", index);
         if (p2 != -1) {
            nextIndex = p2;
         }
         if ((p != -1) && (p < nextIndex)) {
            nextIndex = p;
         }
      }
      return elements;
   }


   /**
    * For a wildcard, length is 1 for "?" and -1 for "*". The text field is set only for TEXT
    * elements.
    */
   protected class ParseElement {
      public static final int TEXT = 0;
      public static final int WILDCARD = 1;
      protected int type;
      protected int length;
      protected String text;


      public ParseElement(String text) {
         type = TEXT;
         this.text = text;
      }


      public ParseElement(int wildcardLength) {
         type = WILDCARD;
         length = wildcardLength;
      }


      /**
       * Returns the position after the match, or -1 on failure. A "?" consumes one character if
       * one is left. A "*" consumes nothing and leaves the rest of the name to later elements and
       * to accept.
       */
      public int match(String text, int pos, boolean ignoreBeginPos) {
         int index;

         switch (type) {
            case TEXT:
               // After a "*", indexOf takes the first occurrence; after the last "*", accept()
               // has already moved the position so the remaining elements end at the name's end.
               index = text.indexOf(this.text, pos);
               if (index == -1) {
                  return -1;
               }
               if (!ignoreBeginPos && (index != pos)) {
                  return -1;
               }
               return index + this.text.length();
            case WILDCARD:
               if (length == -1) {
                  return pos;
               }
               if (pos + length <= text.length()) {
                  return pos + length;
               }
               else {
                  return -1;
               }
         }
         return -1;
      }


      public boolean isWildcard() {
         if (type == WILDCARD) {
            return true;
         }
         return false;
      }


      /**
       * Returns -1 for "*", and accept and fixedTailLength use this to tell it apart from "?".
       */
      public int length() {
         if (type == WILDCARD) {
            return length;
         }
         else {
            return text.length();
         }
      }
   }
}
