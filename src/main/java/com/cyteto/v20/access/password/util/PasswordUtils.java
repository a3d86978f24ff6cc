/*
 * Helpers for password rules: turning the quality problems reported for a rejected password into
 * localized error entries, and generating a random password that meets given minimum counts.
 * createRandomPassword first collects the required characters of each kind and pads them up to the
 * requested length. It then draws them in random order from the list, keeping a space from leading
 * the result unless every character is a space, and appends one more character if the result would
 * end in a space. All randomness comes from one shared SecureRandom.
 */
package com.cyteto.v20.access.password.util;

import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.access.password.PasswordQuality;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PasswordUtils {

   /**
    * The characters counted as special; the double quote and the backslash are escaped in the
    * literal.
    */
   public static final String SPECIAL_CHARS = "!\"§$%&/()=?\\*+~'#_-<>[]{};:,.|";
   /**
    * The special characters followed by the digits and the upper-case letters.
    */
   public static final String NON_SPACE = SPECIAL_CHARS + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

   private static final SecureRandom RANDOM = new SecureRandom();

   /**
    * Each problem in the list adds one ERROR entry, in list order, with the required minimum taken
    * from config; for example, TOO_SHORT with a minimum length of 8 logs the length text with $0
    * set to "8". A problem not matched below adds nothing, and an empty list gives an empty log.
    */
   public static MemoryLog createLog(List passwordProblems, PasswordManagerConfig config, Application application) {
      MemoryLog log = new SimpleMemoryLog(application);

      for(Iterator i = passwordProblems.iterator(); i.hasNext(); ) {
         PasswordQuality passwordQuality = (PasswordQuality)i.next();

         if(passwordQuality == PasswordQuality.TOO_SHORT) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password min length is $0", "" + config.getPWMinLength())
            );
         } else if(passwordQuality == PasswordQuality.TOO_FEW_DIGITS) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password min number of digits is $0", "" + config.getPWMinDigits())
            );
         } else if(passwordQuality == PasswordQuality.TOO_FEW_SPECIAL_CHARS) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password min number of special chars is $0", "" + config.getPWMinSpecialChar())
            );
         } else if(passwordQuality == PasswordQuality.TOO_FEW_LOWERCASE_CHARS) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password min number of lower case chars is $0", "" + config.getPWMinLowerCase())
            );
         } else if(passwordQuality == PasswordQuality.TOO_FEW_UPPERCASE_CHARS) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password min number of upper case chars is $0", "" + config.getPWMinUpperCase())
            );
         } else if(passwordQuality == PasswordQuality.TOO_FEW_SPACES) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password min number of space chars is $0", "" + config.getPWMinSpace())
            );
         } else if(passwordQuality == PasswordQuality.WRONG_PASSWORD) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Wrong password")
            );
         } else if(passwordQuality == PasswordQuality.PASSWORD_MUST_CHANGE) {
            log.log(
               Log.ERROR,
               new LocalizedString("Password", "Password must change")
            );
         }
      }

      return log;
   }

   public static String createRandomPassword(int length,
                                             int digits,
                                             int spaces,
                                             int specialChars,
                                             int lowercase,
                                             int uppercase) {

      List<Character> chars = new ArrayList<Character>();

      for(int i=0; i<digits; i++) {
         // nextDouble is in [0, 1), so the offset is 0 to 9 and the result a digit from '0' to
         // '9'.
         chars.add(new Character( (char)( '0' + (int)(RANDOM.nextDouble() * 10) ) ));
      }

      for(int i=0; i<spaces; i++) {
         chars.add(new Character(' '));
      }

      for(int i=0; i<specialChars; i++) {
         // Picks an index from 0 to SPECIAL_CHARS.length() - 1.
         chars.add(new Character( SPECIAL_CHARS.charAt( (int)(RANDOM.nextDouble() * SPECIAL_CHARS.length() ) ) ));
      }

      for(int i=0; i<lowercase; i++) {
         chars.add(new Character(randomUppercaseLetter().toLowerCase().charAt(0)));
      }

      for(int i=0; i<uppercase; i++) {
         chars.add(new Character(randomUppercaseLetter().charAt(0)));
      }

      // filler characters come from the special chars part of NON_SPACE
      while(chars.size() < length) {
         chars.add(new Character( NON_SPACE.charAt( (int)(RANDOM.nextDouble() * SPECIAL_CHARS.length() ) ) ));
      }

      // True when spaces make up the whole list, the only case in which the password may start
      // with a space.
      boolean allSpaces = spaces == chars.size();

      String password = "";

      // Each pass draws one entry at random; a space drawn while the password is still empty stays
      // in the list and the draw is repeated. Example: digits 2, spaces 1 and length 5 give two
      // digits, one space and two fillers, five entries in all. The space can land anywhere but
      // first, and if it lands last a sixth character is added below.
      while(chars.size() > 0) {
         int random = (int)(RANDOM.nextDouble() * chars.size());
         char c = chars.get(random).charValue();

         if(c == ' ' && password.length() == 0 && !allSpaces) {
            continue;
         }

         password += c;
         chars.remove(random);
      }

      // This can make the result one character longer than the collected characters.
      if(password.endsWith(" ")) {
         password += NON_SPACE.charAt( (int)(RANDOM.nextDouble() * SPECIAL_CHARS.length() ) );
      }

      return password;
   }

   private static String randomUppercaseLetter() {
      // The offset is 0 to 25, giving 'A' to 'Z'.
      return "" + (char)( 'A' + (int)( RANDOM.nextDouble() * 26 ) );
   }
}
