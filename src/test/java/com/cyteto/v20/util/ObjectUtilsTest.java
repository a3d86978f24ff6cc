/*
 * Pins a few ObjectUtils, StringUtils and HttpUtils helpers by asserting exact results on small
 * inputs, one rule per test and no shared state.
 */
package com.cyteto.v20.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class ObjectUtilsTest {


    @Test
    public void emptyValuesCountAsNull() {
        // isNull counts empty values as null: empty string, collection, map, zero-length array and
        // a Nullable lambda returning true; a blank string, a list holding one null and the number
        // 0 are values.
        assertTrue( ObjectUtils.isNull( null ) );
        assertTrue( ObjectUtils.isNull( "" ) );
        assertTrue( ObjectUtils.isNull( Collections.emptyList() ) );
        assertTrue( ObjectUtils.isNull( Collections.emptyMap() ) );
        assertTrue( ObjectUtils.isNull( new int[0] ) );
        assertTrue( ObjectUtils.isNull( (com.cyteto.v20.util.lang.Nullable) () -> true ) );
        assertFalse( ObjectUtils.isNull( " " ) );
        assertFalse( ObjectUtils.isNull( Collections.singletonList( null ) ) );
        assertTrue( ObjectUtils.isNotNull( 0 ) );
    }


    @Test
    public void nullsAreEqualOnlyWhenAsked() {
        // The third argument decides whether two nulls are equal; null never equals the empty
        // string, and non-null values compare by equals rather than identity.
        assertTrue( ObjectUtils.equal( null, null, true ) );
        assertFalse( ObjectUtils.equal( null, null, false ) );
        assertFalse( ObjectUtils.equal( null, "", true ) );
        assertTrue( ObjectUtils.equal( "a", new String( "a" ), false ) );
    }


    @Test
    public void decodedXmlKeepsAnEscapedEntity() {
        // Decoding is one pass: &amp;amp; loses one level to &amp; and is not decoded again to &.
        assertEquals( "&amp; <", StringUtils.decodeXML( "&amp;amp; &lt;" ) );
    }


    @Test
    public void encodedXmlUsesTheEncodingOfEachCall() {
        // UTF-8 keeps the euro sign; ISO-8859-1 has no euro, so it becomes ?, while < is escaped
        // in both.
        assertEquals( "\u20ac&lt;", StringUtils.encodeXML( "\u20ac<", "UTF-8", true, true ) );
        assertEquals( "?&lt;", StringUtils.encodeXML( "\u20ac<", "ISO-8859-1", true, true ) );
    }


    @Test
    public void encodedXmlKeepsUmlautsInALatinEncoding() {
        // ü exists in ISO-8859-1, so it is kept rather than replaced.
        assertEquals( "M\u00fcller", StringUtils.encodeXML( "M\u00fcller", "ISO-8859-1", true, true ) );
    }


    @Test
    public void quotedPrintableKeepsTheEuroSign() {
        // The encode-then-decode round trip must give back the input unchanged.
        assertEquals( "5 \u20ac", StringUtils.decodeQP( StringUtils.encodeQP( "5 \u20ac", "\u20ac" ) ) );
    }


    @Test
    public void aVelocityLinkPreferenceIsMergedBeforeItPrefixesTheUrl() {
        assertEquals( "https://example.org", StringUtils.makeURL( "example.org", "Velocity:#set( $p = 'https://' )$p" ) );
    }


    @Test
    public void aCookieKeepsItsPath() {
        assertEquals( "/projectile", HttpUtils.createCookie( "/projectile", "n", "v" ).getPath() );
    }

}
