/*
 * Checks the Roman numeral formatter, including subtractive pairs such as CM and IV and the
 * rejection of zero, and a decimal format that scales by a factor.
 */
package com.cyteto.v20.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberFormatsTest {


    @Test
    public void romanNumerals() {
        assertEquals( "MMXXIV", new RomanNumberFormat().format( 2024 ) );
        assertEquals( "MCMXCIX", new RomanNumberFormat().format( 1999 ) );
        assertEquals( "IV", new RomanNumberFormat().format( 4 ) );
    }


    @Test( expected = IllegalArgumentException.class )
    public void noRomanZero() {
        new RomanNumberFormat().format( 0 );
    }


    @Test
    public void factorAppliesToFormatAndParse() throws Exception {
        // With factor 100, -12.34 formats as -1234, 0.05 as 5 padded to +005, and parsing +1234
        // divides back to 12.34.
        ExtendedDecimalFormat format = new ExtendedDecimalFormat( "+#000;-#000", 100.0 );
        assertEquals( "-1234", format.format( -12.34 ) );
        assertEquals( "+005", format.format( 0.05 ) );
        assertEquals( 12.34, format.parse( "+1234" ).doubleValue(), 1e-9 );
    }

}
