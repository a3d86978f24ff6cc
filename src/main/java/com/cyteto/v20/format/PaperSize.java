package com.cyteto.v20.format;

/**
 * Paper size.
 * 
 * According to DIN / ISO 216. However, legacy values for PDF are supported.
 */
public enum PaperSize {
    
    A0,
    A1,
    A2,
    A3,
    A4,
    A5,
    A6,
    A7,
    A8,
    A9,
    A10,
    B0,
    B1,
    B2,
    B3,
    B4,
    B5,
    Letter,
    Note,
    Legal,
    Halfletter,
    Ledger,
    _11x17;
    
    
    /**
     * @return This enum as a legacy PDF coded byte.
     */
    public byte toLegacy () {
        // Legacy codes start at one, so A0 is 1 and A4 is 5; inserting or reordering constants
        // changes every code after that point.
        return (byte)(ordinal () + 1);
    }
    
    
    @Override
    public String toString () {
        String name = super.toString ();
        if ( equals ( _11x17 )) {
            name = name.substring ( 1 );
        }
        return name;
    }
    
    
}
