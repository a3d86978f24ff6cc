/*
 * Provides a format piece whose value is constant text from the TEXT attribute. The base format
 * method can pad or cut that text with LENGTH and FILL and change its case. The piece adds TEXT to
 * the base attribute rules, defaults FILL to an underscore, and reports itself as fixed in both
 * size and value. NumberFormat can therefore use its text to end a preceding variable-size piece,
 * or as a known prefix or suffix when searching stored numbers.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

public class FixedNumberElement extends NumberFormatElement {
    
    //======================================================================
    //
    //                             static 
    //
    //======================================================================
    
    protected static boolean isValidAttribute(
            String _type,
            String _name,
            String _value)
        {
            // TEXT is accepted only when non-empty; every other name falls through to the base
            // rules, which reject names they do not know.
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

            if (_name.equals("TEXT")) {
                if (!_value.equals("")) {
                    return(true);
                } else {
                    return(false);
                }
            }

            return(NumberFormatElement.isValidAttribute(
                _type,
                _name,
                _value));
        }
    

    //======================================================================
    //
    //                             object 
    //
    //======================================================================

    
    public FixedNumberElement(
                Document _specificationDocument)
            throws FormatException
    {
        super(_specificationDocument);
        // checkSpecification already ran inside super, so a TEXT that is present here is known to
        // be non-empty.
        if (!specification.hasTEXT()) {
            throw(new FormatException("FixedNumberElement requires attribute TEXT"));
        }
    }
    
    
    public FixedNumberElement(
                Document _specificationDocument,
                String _initialText)
            throws FormatException
    {
        // The given text overwrites any TEXT from the specification; createElement uses this
        // constructor for type "$".
        super(_specificationDocument);
        if (!specification.hasTEXT()) {
            specification.setTEXT(_initialText);
        } else {
            specification.setTEXT(_initialText);
        }
    }
    
    
    protected void assureValues()
    {
        // Runs from the base constructor before validation, so the default must itself pass the
        // one-character FILL rule.
        if (!specification.hasFILL()) {
            specification.setFILL("_");
        }
    }
    
    
    public String getValue(
                    Document _actualDocument,
                    String _delimeter)
    {
        // Padding goes at the end: TEXT "AB" with LENGTH 4 and the default fill gives "AB__", and
        // with LENGTH 1 it gives "A".
        return(format(specification.getTEXT(), false, null));
    }
    
    
    public boolean isValid(
            String _value,
            Document _actualDocument,
            String _delimeter) {
        // Only an exact, case-sensitive match of the stored TEXT is valid.
        if (specification.getTEXT().equals(_value)) {
            return(true);
        }

        return(false);
    }
    
    
    protected boolean isValidAttribute(
        String _name,
        String _value)
    {
        return(isValidAttribute(
                specification.getDocumentType(),
                _name,
                _value));
    }
    

    protected boolean isFixedSize()
    {
        return(true);
    }
        
        
    protected boolean isFixedValue()
    {
        return(true);
    }
        
    
    protected int getLength(
            Document _actualDocument,
            String _delimeter)
    {
        // LENGTH wins when set, because format pads or cuts the text to it; otherwise the raw text
        // length is used.
        if (specification.hasLENGTH()) {
            return(specification.getLENGTH());
        } else {
            return(specification.getTEXT().length());
        }
    }

    
    protected boolean allowSaveCurrentNumber()
    {
        return(true);
    }
}
