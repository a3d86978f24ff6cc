/*
 * Static helpers for producing HTML, URL and JavaScript text: escaping and encoding through
 * replacement tables, whitespace and line-break handling, a rough character-width estimate, color
 * formatting, parsing and adjustment, and HTML normalization and text extraction through the
 * htmlparser lexer and parser. The URL tables and the HTML table are filled once by the static
 * initializer when the class loads, and afterwards only read by the methods that loop over them.
 * Each method works only on its arguments, these tables and constants, keeping no other state.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.beans.StringBean;
import org.htmlparser.lexer.InputStreamSource;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.util.ParserException;

/**
 * HTML utilities
 */
public class HtmlUtils {

    // ---------------------------------------------------------------------------

    /**
     * Transform combinations of whitespaces to &nbsp; entities.
     * @param text
     * @param convertTabsTo
     * @return expanded
     */
    public static String retainLeaderTrailer( String text, int convertTabsTo ) {
        // mode 0 is leading whitespace, 1 the body, 2 trailing whitespace; only modes 0 and 2 turn
        // spaces and tabs into &nbsp;.
        StringBuffer result = new StringBuffer();
        // Example with convertTabsTo 4: "  a b " becomes "&nbsp;&nbsp;a b&nbsp;", and a leading
        // tab becomes four &nbsp;; blanks inside the body are copied unchanged.
        int mode = 0; // 0=init, 1=body, 2=tail
        for ( int i = 0; i < text.length(); ++i ) {
            char c = text.charAt( i );
            if ( mode == 0 || mode == 2 ) {
                if ( c == ' ' ) {
                    result.append( "&nbsp;" );
                } else if ( c == '\t' ) {
                    result.append( StringUtils.repeat( "&nbsp;", convertTabsTo ) );
                } else {
                    // Stepping i back and continuing makes the next pass handle this same
                    // character as body text.
                    mode = 1;
                    --i;
                    continue;
                }
            } else { // mode == 1
                if ( c == ' ' || c == '\t' ) {
                    // A blank starts the tail only when nothing but whitespace, as String.trim
                    // sees it, follows; otherwise it is an inner blank and is kept as is.
                    if ( text.substring( i ).trim().equals( "" ) ) {
                        mode = 2;
                        --i;
                        continue;
                    }
                }
                result.append( c );
            }
        }

        return result.toString();
    }

    // ---------------------------------------------------------------------------

    private static final Map<String, String> htmlMappings = new HashMap<String, String>();

    private static final Map<String, String> urlMappings = new HashMap<String, String>();

    /**
     * Reverse of urlMappings, filled by mapUrlCharacter with each pair swapped, and used for
     * decoding.
     */
    private static final Map<String, String> urlReMappings = new HashMap<String, String>();

    /**
     * Separate table used only by encodeReservedCharsInUrl; it shares some keys, such as # and [,
     * with urlMappings.
     */
    private static final Map<String, String> reservedCharMappings = new HashMap<String, String>();

    /**
     * Registering both directions in one place keeps urlMappings and urlReMappings exact inverses
     * of each other.
     */
    private static void mapUrlCharacter(String original, String url) {
        urlMappings.put( original, url );
        urlReMappings.put( url, original );
    }

    /**
     * Correct umlauts and special characters and map them to
     * URL compliant variants.
     *
     * @param filename
     * @return corrected filename
     */
    public static String fixSpecialCharsInUrl(String filename) {

        // HashMap order is unspecified, and "%" is itself mapped to "%25", so it is replaced
        // first and skipped in the loop to keep earlier replacements from being re-encoded.
        filename = StringUtils.replace( filename, "%", urlMappings.get( "%" ) );
        // Example: for "a b%" the first replace gives "a b%25" and the loop then gives "a%20b%25".
        for (Map.Entry<String, String> entry : urlMappings.entrySet() ) {
            if ( entry.getKey().equals( "%" ) ) continue;
            filename = StringUtils.replace( filename, entry.getKey(), entry.getValue() );
        }

        return filename;

    } // fixSpecialCharsInUrl

    // ---------------------------------------------------------------------------

    /**
     * Restore umlauts from URL-encoded names
     *
     * @param filename
     * @return uncorrected filename
     */
    public static String unfixSpecialCharsInUrl(String filename) {

        // %25 is decoded last, so an encoded percent sign followed by other text is not read as a
        // second escape: "%2520" gives "%20", not a space.
        for (Map.Entry<String, String> entry : urlReMappings.entrySet() ) {
            if ( entry.getKey().equals( "%25" ) ) continue;
            filename = StringUtils.replace( filename, entry.getKey(), entry.getValue() );
        }
        filename = StringUtils.replace( filename, "%25", urlReMappings.get( "%25" ) );

        return filename;

    } // unfixSpecialCharsInUrl

    // ---------------------------------------------------------------------------

    /**
     * Encode reserved characters in an URL.
     * @param text
     * @return encoded text
     */
    public static String encodeReservedCharsInUrl(String text) {

        // Every replacement value consists of % and hex digits, none of which is a key, so the
        // HashMap order cannot re-encode earlier output; % itself is not encoded here.
        for (Map.Entry<String, String> entry : reservedCharMappings.entrySet() ) {
            text = StringUtils.replace( text, entry.getKey(), entry.getValue() );
        }

        return text;

    } // encodeReservedCharsInUrl

    // ---------------------------------------------------------------------------

    /**
     * Format a color as used in css or html
     * @param color
     * @return
     */
    public static String format(Color color) {
        // getRGB packs alpha into the top byte, so the hex string can have eight digits; padding
        // with zeros and keeping the last six gives RRGGBB, e.g. opaque red 0xFFFF0000 gives
        // #FF0000 and a value of 0 gives #000000. Null yields a fixed default.
        if (color==null) return "#4455aa";
        String result = "000000" + Integer.toHexString( color.getRGB() );
        return "#" + result.substring(result.length()-6).toUpperCase();
    }
    // format

    /**
     * Format a text as used in an html attribute value
     */
    public static String format(String text) {
        return escapeHtml( text );
    }

    // ---------------------------------------------------------------------------

    public static String getAlignment(byte valueType) {

        // INTEGER and FLOAT align right, BOOLEAN centered, every other type left.
        switch ( valueType ) {

            case Value.INTEGER:
                return "right";

            case Value.FLOAT:
                return "right";

            case Value.BOOLEAN:
                return "center";

            default:
                return "left";

        } // switch

    } // getAlignment

    // ---------------------------------------------------------------------------

    /**
     * Return name of an image showing a boolean state.
     *
     * @param value
     * @return image name
     */
    public static String getBooleanImage( boolean value ) {
        return value
                ? "checked_i1_16.gif"
                : "unchecked_i1_16.gif";
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified value type a boolean type?
     *
     * @param type
     * @return true if boolean
     */
    public static boolean isBooleanType( byte type ) {
        return type == Value.BOOLEAN;
    }

    // ---------------------------------------------------------------------------

    /**
     * Is the specified value type a collection type?
     *
     * @param type
     * @return true if collection
     */
    public static boolean isCollectionType( byte type ) {
        return type == Value.COLLECTION;
    }

    // ---------------------------------------------------------------------------

    public static String filterHtml( String in ) {

        // & must be replaced first; done later, it would turn the &lt;, &gt;, &quot; and &apos;
        // just produced into &amp;lt; and so on. The argument must not be null.
        if ( in.indexOf( '&' ) != -1 ) {
            in = StringUtils.replace( in, "&", "&amp;" );
        }
        if ( in.indexOf( '<' ) != -1 ) {
            in = StringUtils.replace( in, "<", "&lt;" );
        }
        if ( in.indexOf( '>' ) != -1 ) {
            in = StringUtils.replace( in, ">", "&gt;" );
        }
        if ( in.indexOf( '"' ) != -1 ) {
            in = StringUtils.replace( in, "\"", "&quot;" );
        }
        if ( in.indexOf( '\'' ) != -1 ) {
            in = StringUtils.replace( in, "'", "&apos;" );
        }

        return in;

    } // filterHtml

    // ---------------------------------------------------------------------------

    public static String oneLine(String in) {

        // A \r\n pair becomes two spaces.
        if ( in != null ) {
            return in.replace( '\n', ' ' ).replace( '\r', ' ' );
        } else {
            return in;
        }

    } // oneLine

    // ---------------------------------------------------------------------------

    // a crude model for typographic width

    /**
     * Estimated width of a word, measured in average character widths.
     */
    public static float wordWidth( String word ) {

        return wordWidth( word, 1.0f );

    } // wordWidth

    // ---------------------------------------------------------------------------

    /**
     * Estimated width of a word, scaled by the given width of an average character.
     */
    public static float wordWidth( String word, float characterWidth ) {

        if ( word == null ) return 0;

        float result = 0;

        // Example: "Mil" sums M 1.5 * 1.3 = 1.95, i 0.5 and l 0.5 to 2.95; the sum is in
        // average-character units, so one multiplication at the end scales the whole word.
        for ( int i = 0; i < word.length(); ++i ) {
            result += characterWidth( word.charAt( i ) );
        }

        return result * characterWidth;

    } // wordWidth

    // ---------------------------------------------------------------------------

    private static final String NARROW_CHARS = "iIl!;.,:´`'\"{[]}()1";

    private static final String WIDE_CHARS = "wWmM";

    /**
     * @todo Better handle umlauts and accents.
     */
    public static float characterWidth(char c) {

        float characterWidth = 1.0f;

        if ( NARROW_CHARS.indexOf( c ) != -1 ) {
            characterWidth = 0.5f;
        } else if ( WIDE_CHARS.indexOf( c ) != -1 ) {
            characterWidth = 1.5f;
        }

        if ( Character.isUpperCase( c ) ) {
            characterWidth *= 1.3;
        }

        return characterWidth;

    } // characterWidth

    // ---------------------------------------------------------------------------

    static {

        // Runs once when the class loads, before any method can read the tables.
        mapUrlCharacter( "ä", "%E4" );
        mapUrlCharacter( "ö", "%F6" );
        mapUrlCharacter( "ü", "%FC" );
        mapUrlCharacter( "Ä", "%C4" );
        mapUrlCharacter( "Ö", "%D6" );
        mapUrlCharacter( "Ü", "%DC" );
        mapUrlCharacter( "ß", "%DF" );
        // unsafe characters
        mapUrlCharacter( " ", "%20" );
        mapUrlCharacter( "|", "%7C" );
        mapUrlCharacter( "\"", "%22" );
        mapUrlCharacter( "'", "%27" );
        mapUrlCharacter( "<", "%3C" );
        mapUrlCharacter( ">", "%3E" );
        mapUrlCharacter( "#", "%23" );
        mapUrlCharacter( "%", "%25" );
        mapUrlCharacter( "{", "%7B" );
        mapUrlCharacter( "}", "%7D" );
        mapUrlCharacter( "\\", "%5C" );
        mapUrlCharacter( "^", "%5E" );
        mapUrlCharacter( "~", "%7E" );
        mapUrlCharacter( "[", "%5B" );
        mapUrlCharacter( "]", "%5D" );
        mapUrlCharacter( "`", "%60" );
        // reserved chars
        reservedCharMappings.put( ":", "%3A" );
        reservedCharMappings.put( "/", "%2F" );
        reservedCharMappings.put( "?", "%3F" );
        reservedCharMappings.put( "#", "%23" );
        reservedCharMappings.put( "[", "%5B" );
        reservedCharMappings.put( "]", "%5D" );
        reservedCharMappings.put( "@", "%40" );
        reservedCharMappings.put( "!", "%21" );
        reservedCharMappings.put( "$", "%24" );
        reservedCharMappings.put( "&", "%26" );
        reservedCharMappings.put( "'", "%27" );
        reservedCharMappings.put( "(", "%28" );
        reservedCharMappings.put( ")", "%29" );
        reservedCharMappings.put( "*", "%2A" );
        reservedCharMappings.put( "+", "%2B" );
        reservedCharMappings.put( ",", "%2C" );
        reservedCharMappings.put( ";", "%3B" );
        reservedCharMappings.put( "=", "%3D" );

        htmlMappings.put( "\n", "<br>" );
        htmlMappings.put( "\"", "&quot;" );
        // The key is whatever string StringUtils.INFINITY converts to.
        htmlMappings.put( StringUtils.INFINITY + "", "&infin;" );

    } // static

    // ---------------------------------------------------------------------------

    /**
     * Escape line breaks, quotes and infinity.
     *
     * @param text
     * @return escaped HTML
     */
    public static String escapeHtml_Old( String text ) {

        // Each table key is replaced in turn, in HashMap order: line breaks, double quotes and the
        // infinity string.
        for ( Map.Entry<String, String> entry : htmlMappings.entrySet() ) {
            text = StringUtils.replace( text, entry.getKey(), entry.getValue() );
        }

        return text;
    } // escapeHtml_Old

    // ---------------------------------------------------------------------------

    /**
     * Escape infinity, quotes, umlauts and others.
     *
     * @param text
     * @return escaped HTML
     */
    public static String escapeHtml( String text ) {
        // Delegates to commons-lang, which turns &, <, >, double quotes and characters beyond
        // ASCII into entities and leaves single quotes; null gives null.
        return StringEscapeUtils.escapeHtml( text );
    } // escapeHtml
    
    // ---------------------------------------------------------------------------

    public static boolean equalTextValueRendering( String a, String b ) {
        // Both sides are normalized first, so differences only in surrounding whitespace,
        // line-ending style or tabs do not count; the comparison itself is StringUtils.equal with
        // the flags true, true, false.
        a = normalizeTextValueRendering( a );
        b = normalizeTextValueRendering( b );
        return StringUtils.equal( a, b, true, true, false );
    } // equalTextValueRendering

    // ---------------------------------------------------------------------------
    
    private static String normalizeTextValueRendering(String value) {
        
        if (value!=null) {
            // Example: " a\r\nb\tc " becomes "a\nb  c"; null is returned unchanged.
            value = value.trim();
            value = StringUtils.replace( value, "\r\n", "\n" );
            value = StringUtils.replace( value, "\r", "\n" );
            value = StringUtils.replace( value, "\t", "  " );
            while (value.startsWith( "\n" )) value = value.substring( 1 );
            while (value.endsWith( "\n" )) value = value.substring( 0, value.length()-1 );            
        }
        
        return value;
        
    } // normalizeTextValueRendering
    
    // ---------------------------------------------------------------------------

    /**
     * Create initials from user name. 
     * @param name e.g. "Jane Doe"
     * @return initials e.g. "JD"
     */
    public static String initials( String name ) {
        return StringUtils.initials( name );
    } // initials
    
    // ---------------------------------------------------------------------------

    public static String extractText( String html ) throws ParserException {
        // setLinks(false) keeps link URLs out of the result; the parser visits every node and the
        // bean gathers the text it meets.
        StringBean sb = new StringBean();
        sb.setLinks( false );    
        Parser parser = new Parser(new Lexer( html ) );
        parser.visitAllNodesWith( sb );
        return sb.getStrings();
    } // extractText
    
    // ---------------------------------------------------------------------------

    public static void normalizeHtml( InputStream in, Writer out ) 
            throws UnsupportedEncodingException, ParserException {
        
        PrintWriter pout = new PrintWriter( out );
        
        // The lexer yields a flat stream of tags, text and other nodes with no tree, so code
        // regions are tracked by the inCode flag across iterations.
        Lexer lexer = new Lexer( new Page ( new InputStreamSource ( in )));
        Node node = lexer.nextNode();
        boolean inCode = false;
        while ( node != null ) {
            if ( node instanceof Tag ) {
                Tag tag = (Tag) node;
                // The whole tag text is lowercased, attribute values included.
                pout.print( tag.toHtml().toLowerCase() );
                
                // The tag name is compared with "code", so start and end code tags toggle inCode.
                if ( tag.getTagName().toLowerCase().equals( "code" ) ) {
                    // Only an opening tag outside code starts a region and only a closing tag
                    // inside one ends it, so a nested opening tag is ignored and the first closing
                    // tag ends the region.
                    if ( !tag.isEndTag() && !inCode ) {
                        inCode = true;
                    } else if ( tag.isEndTag() && inCode ) {
                        inCode = false;
                    }                    
                }
                
            } else if ( node instanceof Text ) {
                Text text = (Text) node;
                if ( inCode ) {
                    // Text inside code keeps its whitespace exactly.
                    pout.print( text.getText() );
                } else {
                    pout.print( normalizeHtmlText( text.getText() ) );
                }
            } else {
                // Any other node, such as a comment, is copied unchanged.
                pout.print( node.toHtml() );
            }
            node = lexer.nextNode();
        }        
        
        // Closing the PrintWriter also closes the Writer passed in, so callers cannot write to it
        // afterwards; the input stream is left open.
        pout.close();
        
    } // normalizeHtml
    
    // ---------------------------------------------------------------------------

    private static String normalizeHtmlText( String text ) {
        // Tabs and newlines become spaces before the collapsing loop, so they are collapsed too.
        text = text.replace( '\t', ' ' );
        text = text.replace( '\n', ' ' );
        // Example: "a \t\n  b" becomes "a b"; text that is only whitespace becomes "", so a blank
        // standing alone between two tags disappears.
        while ( text.indexOf( "  " ) != -1 ) {
            text = StringUtils.replace( text, "  ", " " );
        }
        text = text.trim();
        return text;
    } // normalizeHtmlText
    
    // ---------------------------------------------------------------------------

    public static String makeJsString(String input, boolean keepLineBreaks ) {
        return makeJsString( input, keepLineBreaks, 0 );
    }

    // ---------------------------------------------------------------------------

    public static String makeJsString( String input, boolean keepLineBreaks, int maxLen ) {
        // Without keepLineBreaks, tabs, line breaks and <br> become spaces first; a maxLen of zero
        // or less means no shortening.
        if ( !keepLineBreaks ) input = singleLine( input );
        if ( maxLen > 0 ) {
            input = StringUtils.cutToFit( input, maxLen, StringUtils.CUT_END, "..." );
        }
        return makeJsString( input );
    } // makeJsString

    // ---------------------------------------------------------------------------

    public static String makeJsString(String input) {

        // null becomes the empty JavaScript string literal.
        if ( input == null ) return "''";
        
        // careful with scripts
        if ( input.contains( "</" ) && input.toLowerCase().contains( "script" ) ) {
            // Every </ is rewritten, not only the one before script, so the literal carries no
            // sequence that could close an enclosing script element.
            input = input.replace( "</", "&lt;BSM/" );
        }
        
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for
        // each quote would be doubled too; \r\n is handled before \n so a Windows line break
        // becomes one \n escape. Example: It's becomes 'It\'s'.
        return "'" +
                input.replace( "\\", "\\\\" ).replace( "'", "\\'" )
                    .replace( "\r\n", "\\n" )
                    .replace( "\n", "\\n" )
                + "'";
    } // makeJsString

    public static String singleLine( String input ) {
        if ( input != null ) {
            // A \r\n pair becomes two spaces.
            input = input.replace( '\t', ' ' ).replace( '\n', ' ' ).replace( '\r', ' ' );
            input = StringUtils.replace( input, "<br>", " " );
        }
        return input;
    }
    
    public static String singleLine( String input, String sep ) {
        
        // With a null separator the one-argument version is used, which maps to spaces instead.
        if ( sep == null ) return singleLine( input );
        
        if ( input != null ) {
            // Example: "a\nb" with separator " / " becomes "a / b".
            input = StringUtils.replace( input, "\t", sep );
            input = StringUtils.replace( input, "\n", sep );
            input = StringUtils.replace( input, "<br>", sep );
        }
        return input;
    }
    
    public static String filterEuro( String value ) {
        if ( value != null ) {
            // The numeric entity, U+20AC and U+00A4 all end up as the single character U+0080.
            value = StringUtils.replace( value, "&#128;", "\u0080" );
            value = value.replace( '\u20AC', '\u0080' );
            value = value.replace( '\u00A4', '\u0080' );
        }
        return value;
    } // filterEuro

    // ---------------------------------------------------------------------------
    
    public static final int CONTENT_TITLE_CUT_LENGTH = 200;
    
    public static String createWindowTitle( String title ) {
        if ( title != null ) {
            // The cut happens before newlines are dropped and before escaping, so the 200
            // characters include newlines; e.g. a 250-character title keeps its first 200 plus
            // "...". Newlines are removed, not replaced, so "a\nb" becomes "ab".
            title = title.length() > CONTENT_TITLE_CUT_LENGTH ? title.substring( 0, CONTENT_TITLE_CUT_LENGTH ) + "..." : title;
            title = escapeHtml( StringUtils.replace( title, "\n", "" ) );
        }
        return title;
    } // createWindowTitle
    
    public static Color parseColor( String color ) {
        
        Color result = null;
        // Only text starting with # or with rgb, after trimming and lowercasing, yields a color;
        // any other text, and any that fails this first check, yields null.
        if ( J.notEmpty( color ) ) {
            color = color.trim().toLowerCase();
            if ( color.startsWith( "#" ) ) {
                result = new Value( color ).colorValue(); 
            } else if ( color.startsWith( "rgb" ) ) {
                color = J.after( color, "rgb" ).trim();
                if ( color.startsWith( "(" ) ) color = J.after( color, "(" );
                if ( color.endsWith( ")" ) ) color = J.before( color, ")" );
                color = color.trim();
                Iterator<String> tokens = J.tokenize( color, ", \t" ).iterator();
                // Up to three tokens become red, green and blue in that order, and a missing one
                // counts as 0; java.awt.Color throws IllegalArgumentException for a component
                // outside 0 to 255.
                int r = tokens.hasNext() ? Value.toInt( tokens.next() ) : 0;
                int g = tokens.hasNext() ? Value.toInt( tokens.next() ) : 0;
                int b = tokens.hasNext() ? Value.toInt( tokens.next() ) : 0;
                result = new Color( r, g, b );
            }
        }
        return result;
    } // parseColor
    
    public static Color warmer( Color color, int amount ) {
        // Half the amount, by integer division, is applied: red rises, green and blue fall, each
        // clamped to 0..255; e.g. (100, 100, 100) with 20 gives (110, 90, 90), and an amount of 1
        // changes nothing.
        amount /= 2;
        int r = range( color.getRed() + amount );
        int g = range( color.getGreen() - amount );
        int b = range( color.getBlue() - amount );
        return new Color( r, g, b );
    } // warmer
    
    public static Color brighter( Color color, int amount ) {
        // Example: (250, 10, 0) with 10 gives (255, 20, 10).
        int r = range( color.getRed() + amount );
        int g = range( color.getGreen() + amount );
        int b = range( color.getBlue() + amount );
        return new Color( r, g, b );
    } // brighter
    
    public static Color grayer( Color color, int amount ) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        // Each component moves toward the integer mean by at most amount; e.g. (200, 100, 0) with
        // 50 has mean 100 and gives (150, 100, 50).
        int med = ( r + g + b ) / 3;
        r = closer( r, amount, med );
        g = closer( g, amount, med );
        b = closer( b, amount, med );
        return new Color( r, g, b );
    } // grayer
    
    private static int closer( int value, int amount, int target ) {
        int diff = Math.abs( target - value );
        // Capping at the distance keeps the value from passing the target.
        amount = Math.min( amount, diff );
        if ( value < target ) {
            value += amount;
        } else {
            value -= amount;
        }
        return value;
    } // closer
    
    private static int range( int amount ) {
        return Math.max( 0, Math.min( 255, amount ) );
    } // range
    
    // ---------------------------------------------------------------------------

    public static String normalizeHtml( InputStream content ) throws UnsupportedEncodingException, ParserException {
        // Closing a StringWriter has no effect, so its text is still available after normalizeHtml
        // has closed it.
        StringWriter sout = new StringWriter();
        HtmlUtils.normalizeHtml( content, sout );
        return sout.toString();
    } // normalizeHtml
    
    // ---------------------------------------------------------------------------

    public static String normalizeHtml( File file ) throws UnsupportedEncodingException, ParserException, FileNotFoundException {
        // The stream opened here is not closed by the methods it is passed to, so it is closed
        // here.
        InputStream in = new FileInputStream( file );
        try {
            return normalizeHtml( in );
        } finally {
            J.close( in );
        }
    } // normalizeHtml
    
    // ===========================================================================

} // HtmlUtils
