/*
 * Defines the base of every format piece and a factory that picks the subclass from the
 * specification's type. The constructor wraps the specification, lets the subclass add defaults
 * through assureValues, and then validates every attribute with the subclass's isValidAttribute. A
 * subclass therefore accepts only the names that it or the static base rules allow. format turns a
 * raw value into final text by applying LENGTH and FILL, the case attributes and delimiter
 * masking; FixedNumberElement calls it from getValue.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

/**
 * Supported format types:
 *
 * "AUTO" // auto generated
 * "UID" // unique ID
 * "NICE_UID" // date based unique ID
 * "NAME" // document name
 * "FIXED" // fixed text, requires TEXT:"ABCD"
 * "$" // fixed text "$"
 * "YY", "YYYY", "MM", "MMM", "DD", "DDD", "CW", "DATE", "TIME", "YYYYROMAN" // date elements
 * "APP.FIELD" // any type containing a '.', document field
 *
 * General writing and length attributes:
 * - UPPERCASE
 * - LOWERCASE
 * - LENGTH:X (where X is an integer > 0)
 * - FILL:char (a single character)
 * - ONCHANGE:RESET|CONTINUE (not for types AUTO and FIXED)
*/

public abstract class NumberFormatElement {

    /**
     * The piece's wrapped attribute set, created in the base constructor before any subclass code
     * runs.
     */
    protected AutoNumberSpecification specification;
    
    //
    // static
    //
    
    public static NumberFormatElement createElement(
                Document _specification)
            throws FormatException {
        // Types are matched after upper-casing and trimming. Every date kind goes to
        // DateNumberElement.createElement, and any other type containing a dot becomes a
        // document-field piece.
        String type = _specification.getType();
        if (type == null) {
            throw(new FormatException("No type for format set"));
        }
        type = type.toUpperCase().trim();
        if (type.equals("AUTO")) {
            return(new AutoNumberElement(_specification));
        }
        if (type.equals("UID")) {
            return(new UniqueIdElement(_specification));
        }
        if (type.equals("NICE_UID")) {
            return(new NiceUidElement(_specification));
        }
        if (type.equals("NAME")) {
            return(new DocumentNameElement(_specification));
        }
        if (type.equals("YY")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("YYYY")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("MM")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("MMM")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("DD")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("DDD")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("CW")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("DATE")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("TIME")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("YYYYROMAN")) {
            return(DateNumberElement.createElement(_specification));
        }
        if (type.equals("$")) {
            // "$" reuses the fixed-text piece, with its text supplied instead of a TEXT attribute.
            return(new FixedNumberElement(_specification, "$"));
        }
        if (type.equals("FIXED")) {
            return(new FixedNumberElement(_specification));
        }
        if (type.indexOf(".") != (-1)) {
            return(new DocumentFieldElement(_specification));
        }
        throw(new FormatException("Invalid type for format:\"" + type + "\""));
    }

    
    //
    // object
    // 
    
    public abstract String getValue(
            Document _actualDocument,
            String _delimeter);
            
    
    public abstract boolean isValid(
            String _value,
            Document _actualDocument, 
            String _delimeter);

    
    protected abstract boolean isValidAttribute(
        String _name,
        String _value);

    
    /**
     * NumberFormat reads fixed-size pieces by width, and lets only pieces that are fixed in size
     * and value end a preceding variable piece.
     */
    protected abstract boolean isFixedSize();

        
    protected abstract boolean isFixedValue();

    
    /**
     * If the element is of fixed size:
     * Returns the length of the element itself;
     * _actualDocument and _delimeter can be null.
     * If the element is of variable size:
     * Returns the length of the element before
     * _delimeter.
     */
    protected abstract int getLength(
            Document _actualDocument,
            String _delimeter);

    
    /**
    * Return true if the current ID can be stored
    * in a single field.
    */
    protected abstract boolean allowSaveCurrentNumber();
    
    
    /**
     * Called from the base constructor before checkSpecification, so any default it adds must pass
     * validation. It runs before the subclass's own constructor body and field initializers.
     */
    protected abstract void assureValues();


    protected static boolean isValidAttribute(
            String _type,
            String _name,
            String _value) {
        // Shared rules that subclasses fall back on. The value is upper-cased, so RESET and
        // CONTINUE match in any case.
        if (_type == null) {
            return(false);
        }
        if (_name == null) {
            return(false);
        }
        if (_value == null) {
            return(false);
        }

        _type = _type.toUpperCase().trim();
        _name = _name.toUpperCase().trim();
        _value = _value.toUpperCase();

        // Attribute ONCHANGE is not allowed for types AUTO and FIXED
        if ((!_type.equals("AUTO")) && (!_type.equals("FIXED"))) {
            // An ONCHANGE value other than RESET or CONTINUE falls through and is rejected at the
            // end.
            if (_name.equals("ONCHANGE")) {
                if ((_value.equals("RESET")) ||
                        (_value.equals("CONTINUE"))) {
                    return(true);
                }
            }
        }
        if ((_name.equals("LOWERCASE")) ||
                (_name.equals("UPPERCASE"))) {
            return(true);
        }
        if (_name.equals("LENGTH")) {
            // LENGTH must give a positive integer through Value.intValue, so "0" fails.
            if (new Value(_value).intValue() > 0) {
                return(true);
            } else {
                return(false);
            }
        }
        if (_name.equals("FILL")) {
            // FILL must be exactly one character, so each padding step in format adds one
            // character.
            if (_value.length() == 1) {
                return(true);
            } else {
                return(false);
            }
        }

        return(false);
    }

    
    protected NumberFormatElement(
        Document _specification) 
    throws FormatException {
        // Defaults come first so that checkSpecification validates them too.
        specification = new AutoNumberSpecification(_specification);
        assureValues();
        checkSpecification();
    }
    
    
    protected void checkSpecification()
    throws FormatException {
        if (specification == null) {
            throw(new FormatException("No Specification!"));
        }
        String type = specification.getDocumentType();
        if (type == null) {
            throw(new FormatException("No type for format set"));
        }
        type = type.toUpperCase().trim();

        // Every attribute is checked with the overridable two-argument isValidAttribute; the first
        // rejected one throws with its name and value.
        for (int i = 0; i < specification.size(); i++) {
            if (!isValidAttribute(
                    specification.getName(i),
                    specification.stringValue(i))) {
                throw(new FormatException("Error in format: type=\"" + type + "\", attribute=\"" + specification.getName(i) + "\", value=\"" + specification.stringValue(i) + "\""));
            }
        }
    }
    
    
    protected String format(
            String _value,
            boolean _front,
            String _delimeter) {
        // Cutting happens before padding. Value "7" with LENGTH 3, FILL "0" and _front true gives
        // "007"; "ABCDE" with LENGTH 3 gives "ABC".
        if (specification.hasLENGTH()) {
            //
            // cut variable if oversized and fill given character
            //
            int size = specification.getLENGTH();
            String filler = specification.getFILL();
            if (_value.length() > size) {
                _value = _value.substring(0, size);
            }
            while (_value.length() < size) {
                if (_front) {
                    _value = filler + _value;
                } else {
                    _value += filler;
                }
            }
        }

        if ((specification.hasLOWERCASE()) &&
                (specification.getLOWERCASE())) {
            _value = _value.toLowerCase();
        }

        // Applied after LOWERCASE, so UPPERCASE wins when both are true.
        if ((specification.hasUPPERCASE()) &&
                (specification.getUPPERCASE())) {
            _value = _value.toUpperCase();
        }

        if ((_delimeter != null) && (!isFixedSize())) {
            //
            // mask occurrences of the delimiter inside the value
            //
            StringBuffer replacement = new StringBuffer();
            // Builds a replacement of the same length that differs at every position: '_' becomes
            // '-' and every other character becomes '_'. A delimiter "-" therefore maps to "_",
            // and occurrences of the delimiter inside the value are swapped for text unlike it.
            for (int i = 0; i < _delimeter.length(); i++) {
                if (_delimeter.charAt(i) == '_') {
                    replacement.append('-');
                } else {
                    replacement.append('_');
                }
            }
            _value = StringUtils.change(
                _delimeter,
                replacement.toString(),
                _value);
        }

        return(_value);
    }
    
    
    protected boolean onChangeReset() {
        //
        // true only if ONCHANGE is set to RESET
        //
        if (!specification.hasONCHANGE()) {
            return(false);
        }
        if (specification.getONCHANGEisRESET()) {
            return(true);
        } else {
            return(false);
        }
    }
}
