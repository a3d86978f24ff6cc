package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * A dynamic NumberFormatElement which increases incoming numbers by STEP.
 * The IDTYPE selects the kind of number: ALPHA, ROMAN or DECIMAL. The values
 * allowed for START and MAX depend on this type. If MAX is defined and
 * exceeded, WRAP resets the increased value to START, otherwise a
 * NumberExceededException is thrown.
 */
public class AutoNumberElement extends NumberFormatElement {

    /**
     * Returns true if character is one of the valid characters of type.
     */
    protected static boolean characterMatchType(char character, IdType type) {
        if (type == IdType.ALPHA) {
            if (Character.isLetter(character)) {
                return true;
            } else {
                return false;
            }
        } else if (type == IdType.DECIMAL) {
            if (Character.isDigit(character)) {
                return true;
            } else {
                return false;
            }
        } else if (type == IdType.ROMAN) {
            // Case-insensitive: lower-case roman letters match too, while getRomanCharValue only
            // knows upper case, so callers must upper-case before valuing.
            switch (Character.toUpperCase(character)) {
                case 'I':
                    return true;
                case 'V':
                    return true;
                case 'X': {
                    return true;
                }
                case 'L': {
                    return true;
                }
                case 'C': {
                    return true;
                }
                case 'M': {
                    return true;
                }
                case 'D': {
                    return true;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Searches for the first chain of characters in value which match type.
     * If left is true the search starts from the left, else from the right.
     * Non-matching characters before the chain are skipped; the first
     * non-matching character after the chain ends it. Returns null if no
     * matching character is found.
     */
    protected static String getNumberPart(String value, boolean left, IdType type) {
        if (value == null) {
            return null;
        }
        boolean startValue = false;
        boolean gotValue = false;
        int startIndex = 0;
        if (left) {
            for (int i = 0; i < value.length(); i++) {
                if (!characterMatchType(value.charAt(i), type)) {
                    if (startValue) {
                        // The chain ends at the first non-matching char after it, so "A12B34" with
                        // DECIMAL from the left gives "12".
                        value = value.substring(startIndex, i);
                        gotValue = true;
                        break;
                    }
                } else {
                    if (!startValue) {
                        startIndex = i; // this is the first valid char
                        startValue = true;
                    }
                }
            }
            // Chain runs to the end of the string, so no terminating character was seen; take the
            // rest.
            if (startValue && !gotValue) {
                value = value.substring(startIndex);
            }
        } else {
            for (int i = value.length() - 1; i >= 0; i--) {
                if (!characterMatchType(value.charAt(i), type)) {
                    if (startValue) {
                        // startIndex is one past the last matching char, so from the right
                        // "A12B34" gives "34".
                        value = value.substring(i + 1, startIndex);
                        gotValue = true;
                        break;
                    }
                } else {
                    if (!startValue) {
                        startIndex = i + 1; // this is the last valid char
                        startValue = true;
                    }
                }
            }
            if (startValue && !gotValue) {
                value = value.substring(0, startIndex);
            }
        }
        // Returning null here is what isValid relies on to reject a value with no number part at
        // all.
        if (!startValue) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Returns true if the value of attribute is valid to spec, returns false on
     * invalid attribute or value.
     */
    protected static boolean isValidAttribute(String type, String attribute, String value,
                                              AutoNumberSpecification specification) {
        if (type == null) {
            return false;
        }
        if (attribute == null) {
            return false;
        }
        if (value == null) {
            return false;
        }
        type = type.toUpperCase().trim();
        attribute = attribute.toUpperCase().trim();
        // Only the value is upper-cased, not trimmed, so surrounding blanks can still make a check
        // fail.
        value = value.toUpperCase();

        if (attribute.equals("START")) {
            if (!specification.hasIDTYPE() || specification.getIDTYPE() == IdType.DECIMAL) {
                // DECIMAL is assumed when IDTYPE is unset, matching the default chosen in
                // assureValues.
                if (new Value(value).intValue() > 0) {
                    return true;
                }
                return false;
            }
            if (specification.getIDTYPE() == IdType.ALPHA) {
                for (int i = 0; i < value.length(); i++) {
                    if (!Character.isLetter(value.charAt(i))) {
                        return false;
                    }
                }
                return true; // all letters ...
            }
            if (specification.getIDTYPE() == IdType.ROMAN) {
                // Only the first roman chain is taken, so trailing text after it is ignored rather
                // than rejected.
                value = getNumberPart(value, true, IdType.ROMAN); // there should be only one value
                if (value == null) {
                    return false;
                }
                if (getIntFromRoman(value) > 0) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
        if (attribute.equals("STEP")) {
            if (new Value(value).intValue() > 0) {
                return true;
            }
            return false; // an empty value is not allowed
        }
        if (attribute.equals("WRAP")) {
            if (value.equals("0")) {
                return true;
            } else if (value.equals("1")) {
                return true;
            } else {
                return false;
            }
        }
        if (attribute.equals("MAX")) {
            if (new Value(value).intValue() > 0) {
                // Without MINLENGTH there is nothing to compare MAX against, so any positive MAX
                // passes.
                if (!specification.hasMINLENGTH()) // we cant test for just one value
                {
                    return true;
                }
                int minlength = specification.getMINLENGTH();
                if (!specification.hasIDTYPE() || specification.getIDTYPE() == IdType.DECIMAL) {
                    // The MAX must be at least MINLENGTH digits wide; with MINLENGTH 3, MAX "99"
                    // is rejected.
                    if (new Value(value, Value.INTEGER).stringValue().length() < minlength) {
                        return false;
                    }
                    return true;
                }
                if (specification.getIDTYPE() == IdType.ALPHA) {
                    for (int i = 0; i < value.length(); i++) {
                        if (!Character.isLetter(value.charAt(i))) {
                            return false;
                        }
                    }
                    if (value.length() < minlength) {
                        return false;
                    }
                    return true;
                }
                // ROMAN with MINLENGTH set always fails the MAX check here.
                return false;
            } else {
                return false;
            }
        }
        if (attribute.equals("MINLENGTH")) {
            if (new Value(value).intValue() > 0) {
                return true;
            }
            return false;
        }
        if (attribute.equals("IDTYPE")) {
            if (value.equals("ALPHA")) {
                return true;
            }
            if (value.equals("DECIMAL")) {
                return true;
            }
            if (value.equals("ROMAN")) {
                return true;
            }
            return false;
        }
        // Any attribute not handled above is left to the base class rules.
        return (NumberFormatElement.isValidAttribute(type, attribute, value));
    }

    /**
     * Converts number numeric value to ROMAN. number must be between 1 and 3999
     * inclusive.
     *
     * @param number the number as integer
     * @throws NumberExceededException if number is out of allowed range
     */
    protected static String getRomanFromInt(int number) throws NumberExceededException {
        // Roman output here has no symbol above M, so 3999 (MMMCMXCIX) is the largest value
        // produced.
        if (number >= 4000 || number <= 0) {
            throw new NumberExceededException("Roman Numbers must be between 0 and 4000");
        }
        int tmpvalue = number;
        StringBuffer roman = new StringBuffer();
        // Each step removes the largest remaining unit, largest first; e.g. 1994 gives M, CM, XC,
        // IV = "MCMXCIV".
        while (tmpvalue >= 1000) {
            tmpvalue = tmpvalue - 1000;
            roman.append("M");
        }
        if (tmpvalue >= 900) {
            tmpvalue = tmpvalue - 900;
            roman.append("CM");
        }
        if (tmpvalue >= 500) {
            tmpvalue = tmpvalue - 500;
            roman.append("D");
        }
        if (tmpvalue >= 400) {
            tmpvalue = tmpvalue - 400;
            roman.append("CD");
        }
        while (tmpvalue >= 100) {
            tmpvalue = tmpvalue - 100;
            roman.append("C");
        }
        if (tmpvalue >= 90) {
            tmpvalue = tmpvalue - 90;
            roman.append("XC");
        }
        if (tmpvalue >= 50) {
            tmpvalue = tmpvalue - 50;
            roman.append("L");
        }
        if (tmpvalue >= 40) {
            tmpvalue = tmpvalue - 40;
            roman.append("XL");
        }
        while (tmpvalue >= 10) {
            tmpvalue = tmpvalue - 10;
            roman.append("X");
        }
        if (tmpvalue == 9) {
            tmpvalue = tmpvalue - 9;
            roman.append("IX");
        }
        if (tmpvalue >= 5) {
            tmpvalue = tmpvalue - 5;
            roman.append("V");
        }
        if (tmpvalue == 4) {
            tmpvalue = tmpvalue - 4;
            roman.append("IV");
        }
        while (tmpvalue >= 1) {
            tmpvalue = tmpvalue - 1;
            roman.append("I");
        }
        return roman.toString();
    }

    /**
     * Converts a roman number into integer numeric. The input is not checked
     * for being strictly valid roman; a character followed by a higher one is
     * subtracted from it, so "XM" means 1000-10 = 990.
     */
    protected static int getIntFromRoman(String roman) {
        int number = 0;
        // The index is advanced inside the body because a subtractive pair consumes two
        // characters.
        for (int i = 0; i < roman.length(); ) {
            char current = Character.toUpperCase(roman.charAt(i));
            // M is added directly, never compared with the next char, since no higher symbol can
            // follow it.
            if (current == 'M') {
                i++;
                number = number + 1000;
                continue;
            } // M is always 1000;
            if (i < roman.length() - 1)
            {
                char next = Character.toUpperCase(roman.charAt(i + 1));
                // A char with a higher successor forms a pair: "IX" adds 10 - 1 = 9 and skips
                // both.
                if (getRomanCharValue(next) > getRomanCharValue(current)) {
                    number = number + getRomanCharValue(next) - getRomanCharValue(current);
                    i = i + 2;
                } else {
                    number = number + getRomanCharValue(current);
                    i = i + 1;
                }
            } else {
                number = number + getRomanCharValue(current);
                i = i + 1;
            }
        } // end for
        return number;
    }

    /**
     * Returns the value of a roman numeral character, or 0 for any other
     * character.
     */
    protected static int getRomanCharValue(char letter) {
        // Only upper-case letters are recognised; getIntFromRoman upper-cases before calling.
        switch (letter) {
            case 'I':
                return 1;
            case 'V':
                return 5;
            case 'X':
                return 10;
            case 'L':
                return 50;
            case 'C':
                return 100;
            case 'D':
                return 500;
            case 'M':
                return 1000;
        }
        return 0;
    }

    // start the AutoNumberLogic

    public AutoNumberElement(final Document document1) throws FormatException {
        super(document1);
        // With MAX and MINLENGTH set, LENGTH defaults to MINLENGTH so the element becomes fixed
        // size.
        if (specification.hasMAX() && specification.hasMINLENGTH()) {
            if (!specification.hasLENGTH()) {
                specification.setLENGTH(specification.getMINLENGTH());
            }
        }
    }

    @Override
    protected void assureValues() {
        // Defaults must be set in this order: START and FILL depend on IDTYPE being already set.
        if (!specification.hasIDTYPE()) {
            specification.setIDTYPE(IdType.DECIMAL);
        }
        specification.makeIdTypeUpperCase();

        if (!specification.hasWRAP()) {
            specification.setWRAP(true);
        }
        if (!specification.hasSTEP()) {
            specification.setSTEP(1);
        }
        if (!specification.hasSTART()) {
            if (specification.getIDTYPE() == IdType.DECIMAL) {
                specification.setSTART("1");
            }
            if (specification.getIDTYPE() == IdType.ALPHA) {
                specification.setSTART("A");
            }
            if (specification.getIDTYPE() == IdType.ROMAN) {
                specification.setSTART("I");
            }
        }
        // ROMAN gets no FILL default.
        if (!specification.hasFILL()) {
            if (specification.getIDTYPE() == IdType.DECIMAL) {
                specification.setFILL("0");
            }
            if (specification.getIDTYPE() == IdType.ALPHA) {
                specification.setFILL("_");
            }
        }

    }

    /**
     * Returns the value generated from no previous value, which is the
     * formatted START.
     * @param actualDocument the actual document which contains this Element.
     * @param delimeter      the value which is set between this elements data.
     */
    @Override
    public String getValue(final Document actualDocument, String delimeter) {
        try {
            // A null old value is never valid, so this yields the formatted START.
            return increase(actualDocument, null, delimeter);
        } catch (NumberExceededException e) {
            return generateNumber(specification.getSTART(), delimeter);
        }
    }

    /**
     * Increases the oldValue and returns a newValue.
     *
     * @param actualDocument the actual document which contains this Element.
     * @param oldValue       the actual value as String
     * @param delimeter      the value which is set between this elements data.
     */
    public String increase(Document actualDocument, String oldValue, String delimeter)
            throws NumberExceededException {
        // An old value with no number part restarts the sequence at START instead of throwing.
        if (!isValid(oldValue, actualDocument, delimeter)) {
            return generateNumber(specification.getSTART(), delimeter);
        }

        return generateNumber(increaseNumber(oldValue, delimeter), delimeter);
    }

    protected String getNumberPart(String value) {
        IdType type = specification.getIDTYPE();
        return getNumberPart(value, true, type);
    }

    /**
     * Formats a number into a complete value. Generally the number is
     * delivered by increaseNumber.
     */
    protected String generateNumber(String oldNumber, String delimeter) {
        return format(oldNumber, true, delimeter);
    }

    /**
     * Increases the string, which is a fully generated value, using the
     * specification. Finding the part to increase and increasing it
     * depending on IDType is made in this method.
     */
    protected String increaseNumber(String oldNumber, String delimeter)
            throws NumberExceededException {
        String number = oldNumber;
        number = getNumberPart(number);
        if (number == null) {
            return generateNumber(specification.getSTART(), delimeter);
        }

        IdType type = specification.getIDTYPE();
        if (type == IdType.ALPHA) { // increase letter by letter, STEP times
            // ALPHA has no arithmetic, so STEP is applied as STEP single increments.
            for (int i = 0; i < specification.getSTEP(); i++) {
                number = alphaInc(number);
            }
            // The new number passes when MAX is still the higher of the two or they compare equal.
            if (!specification.hasMAX() || getHigher(specification.getMAX(), number).equals(specification.getMAX())) {
                return number;
            }
            if (specification.getWRAP()) {
                return specification.getSTART();
            }
            throw new NumberExceededException("old number was " + oldNumber + ", new number is " + number + ", step is "
                    + specification.getSTEP() + ", max is " + specification.getMAXAsLong());

        }

        if (type == IdType.DECIMAL) { // its a number ...
            // Parsing as long lets values above int range be handled; the number part is digits
            // only.
            long numericNumber = new Long(number).longValue();
            numericNumber = numericNumber + specification.getSTEP();
            if (specification.hasMAX() && numericNumber > specification.getMAXAsLong()) {
                if (specification.getWRAP()) {
                    return specification.getSTART();
                }
                throw new NumberExceededException("old number was " + oldNumber + ", new number is "
                        + numericNumber + ", step is " + specification.getSTEP() + ", max is "
                        + specification.getMAXAsLong());
            }
            return new Long(numericNumber).toString();
        }

        if (type == IdType.ROMAN) { // its roman
            int numericNumber = getIntFromRoman(number);
            numericNumber = numericNumber + specification.getSTEP();
            // Throws when the sum leaves 1..3999, before the MAX or WRAP check is reached.
            number = getRomanFromInt(numericNumber);
            if (!specification.hasMAX() || getHigher(specification.getMAX(), number).equals(specification.getMAX())) {
                return number;
            }
            if (specification.getWRAP()) {
                return specification.getSTART();
            }
            throw new NumberExceededException("old number was " + oldNumber + ", new number is " + number + ", step is "
                    + specification.getSTEP() + ", max is " + specification.getMAXAsLong());
        }

        // Only reached for an IDTYPE other than the three handled above.
        return null;
    }

    @Override
    public boolean isValid(String oldValue, Document actualDocument, String delimeter) {
        // only the value is valid not that it could be the highest untill now
        return (getNumberPart(oldValue) != null);
    }

    /**
     * Checks START, STEP, WRAP, MAX, MINLENGTH and IDTYPE; other attributes
     * are checked by NumberFormatElement.
     */
    @Override
    protected boolean isValidAttribute(String attribute, String value) {
        return isValidAttribute(specification.getDocumentType(), attribute, value, specification);
    }

    @Override
    protected boolean isFixedSize() {
        if (specification.hasLENGTH()) {
            return true;
        }
        return false;
    }

    @Override
    protected int getLength(Document document, String delimeter) {
        if (specification.hasLENGTH()) {
            return specification.getLENGTH();
        }
        return -1; // no fixed size
    }

    /**
     * Returns the higher of oldValue1 and oldValue2, compared by their number
     * parts according to IDType. If one of them is null the other is
     * returned. For ALPHA a longer number part is higher, so "AAA" is higher
     * than "ZZ"; in that case the number part itself is returned.
     */
    protected String getHigher(String oldValue1, String oldValue2) {
        if (oldValue1 == null) {
            return oldValue2;
        }
        if (oldValue2 == null) {
            return oldValue1;
        }
        IdType type = specification.getIDTYPE();
        String value1 = getNumberPart(oldValue1);
        String value2 = getNumberPart(oldValue2);

        if (type == IdType.ALPHA) {
            // A longer ALPHA part is higher regardless of letters, as alphaInc grows the length
            // after all Z.
            if (value1.length() < value2.length()) {
                return value2;
            }
            if (value2.length() < value1.length()) {
                return value1;
            }
            for (int i = 0; i < value1.length(); i++) {
                // Equal-length parts compare by character code, so mixed case orders differently
                // from letters.
                if (value1.charAt(i) > value2.charAt(i)) {
                    return oldValue1;
                }
                if (value1.charAt(i) < value2.charAt(i)) {
                    return oldValue2;
                }
            }
            return oldValue1; // same 
        }
        if (type == IdType.DECIMAL) {
            // Both values must hold a digit chain here, otherwise getNumberPart returns null and
            // parsing fails.
            long v1 = new Long(value1).longValue();
            long v2 = new Long(value2).longValue();
            if (v2 > v1) {
                return oldValue2;
            }
            return oldValue1;
        }
        if (type == IdType.ROMAN) {
            int v1 = getIntFromRoman(value1);
            int v2 = getIntFromRoman(value2);
            if (v2 > v1) {
                return oldValue2;
            } else {
                return oldValue1;
            }
        }
        return null;
    }

    /**
     * Works like an odometer: "AZ" becomes "BA", and all Z such as "ZZ" becomes "AAA".
     */
    private String alphaInc(String current) {
        for (int i = current.length() - 1; i >= 0; i--) {
            if (Character.toUpperCase(current.charAt(i)) != 'Z') {
                StringBuffer tmp = new StringBuffer(current.substring(0, i));
                // The char is bumped by code point, so only letters short of Z make sense here.
                tmp.append((char) (current.charAt(i) + 1));
                while (tmp.length() < current.length()) tmp.append('A');
                return tmp.toString();
            }
        }
        // this means all values are 'Z' ;-)
        StringBuffer tmp = new StringBuffer();
        while (tmp.length() <= current.length()) tmp.append('A');
        return tmp.toString();
    }

    @Override
    protected boolean isFixedValue() {
        return false;
    }

    /**
     * Returns true because the current number may be saved.
     */
    @Override
    protected boolean allowSaveCurrentNumber() {
        return true;
    }
}
