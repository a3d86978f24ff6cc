/*
 * Parses and writes '^'-prefixed links that carry either a primary key after '=' or a key count
 * followed by that many '|'-separated keys. parse walks the string left to right, with lastPos on
 * the last separator and pos on the next one. When a key is itself a link, parse recurses and uses
 * the nested parse length to skip past it. The result list holds datastore, type and keys but not
 * the server part, and format always writes "." as the server.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Document links of the following format:
 * ^s|d|dt|c[|k]+
 * or
 * ^s|d|dt=n
 *
 * with
 * s  - the server part
 * d  - the datastore
 * dt - the document type
 * c  - the number of keys (k) in this document
 * k  - a key of this document, which may itself be a document link
 * n  - the primary key of this document
 */
public class StandardDocumentLinkFormat implements DocumentLinkFormat {

    @Override
    public boolean isDocumentLink( String key ) {

        return key != null && key.length() > 0 && key.charAt(0) == '^';
    }


    @Override
    public ParseResult parse( String link ) throws MalformedDocumentLinkException {

        if( link == null || link.trim().length() == 0 )
            throw new MalformedDocumentLinkException( "Syntax error '" + link + "' is a null link." );

        if( link.charAt(0) != '^' )
            throw new MalformedDocumentLinkException(
                    "Syntax error '" + link + "' does not start with '^'." );

        // The server part between '^' and the first '|' only has to exist; it is never stored.
        int pos = link.indexOf( '|' );

        int lastPos = 0;

        if( pos == -1 )
            throw new MalformedDocumentLinkException(
                    "Syntax error '" + link + "' has no valid server name." );

        List<String> result = new ArrayList<>();

        /*
         * link holds an entry in the format:
         * ^s|d|dt=123
         * or
         * ^s|d|dt|c[|k]+
         */


        lastPos = pos;
        pos = link.indexOf( '|', lastPos+1 );

        if( pos == -1 )
            throw new MalformedDocumentLinkException(
                    "Syntax error '" + link + "' has no valid datastore name." );

        result.add(link.substring(lastPos + 1, pos));

        lastPos = pos;
        pos = link.indexOf('|', lastPos + 1);
        int pos2 = link.indexOf('=', lastPos + 1);
        boolean isStandardLink = false;

        // An '=' before the next '|' marks a primary-key link even when more '|' follow, as
        // happens when this link is embedded as a key; e.g. "^s|d|T=5|x" gives type "T", digits
        // "5" and parse length 8.
        if( pos2 != -1 && pos != -1 && pos2 < pos ) { isStandardLink = true; pos = pos2; }
        // With no further '|', the rest must contain '=' for a primary-key link, e.g.
        // "^s|ds|User=42".
        if( !isStandardLink && pos == -1 ) {

            pos = link.indexOf('=', lastPos + 1);

            if( pos == -1 )
                throw new MalformedDocumentLinkException(
                        "Syntax error '" + link + "' has no valid document type name." );

            isStandardLink = true;
        }

        result.add(link.substring(lastPos + 1, pos));


        lastPos = pos;
        Long primaryKey = null;

        if( isStandardLink ) {
            int index = lastPos+1;
            String num = link.substring( index );
            int len = num.length();

            // Only the leading digits are taken, so the parse length stops at the first non-digit:
            // "^s|ds|User=42" passes "42" to Value.toLong and reports length 13.
            for( index = 0; index < len; index++ )
                if( !Character.isDigit( num.charAt( index ) ) ) break;

            primaryKey = Value.toLong( num.substring( 0, index ) );
            pos = lastPos + 1 + index;

        } else {

            pos = link.indexOf( '|', lastPos+1 );

            if( pos == -1 )
                throw new MalformedDocumentLinkException(
                        "Syntax error '" + link + "' has no valid key count." );

            // A non-numeric count raises NumberFormatException from Integer.parseInt rather than
            // MalformedDocumentLinkException.
            int keyCount = Integer.parseInt( link.substring( lastPos+1, pos ) );

            for( int keyCounter = 0; keyCounter < keyCount; keyCounter++ ) {

                lastPos = pos;

                // After the last key pos equals the string length, so a count larger than the
                // number of keys present fails here on the next pass.
                if( lastPos < 0 || lastPos >= link.length() )
                    throw new MalformedDocumentLinkException(
                            "Syntax error '" + link + "' is missing some keys." );

                if( isDocumentLink( link.substring( lastPos + 1 ) ) ) {

                    // pos sits on the separator before the key, so adding 1 plus the nested link's
                    // length leaves it just past that link.
                    pos += 1 + parse( link.substring( lastPos + 1 ) ).getParseLength();

                } else {
                    // A plain key ends at the next '|' or at the end of the string; e.g.
                    // "^s|ds|T|2|a|b" yields keys "a" and "b" with parse length 13.
                    pos = link.indexOf('|', lastPos + 1);
                    if (pos == -1) pos = link.length();
                }

                String key = link.substring( lastPos + 1, pos );

                if( result != null ) result.add( key );

                if( pos == -1 && keyCounter+1 < keyCount)
                    throw new MalformedDocumentLinkException(
                            "Syntax error '" + link + "' needs " + keyCount
                                    + " keys, but has only " + (keyCounter + 1) + " keys: " + result );
            }
        }

        ParseResult parseResult = new ParseResult( result );
        parseResult.setParseLength( pos );
        if( primaryKey != null ) parseResult.setPrimaryKey( primaryKey );
        return parseResult;
    }


    @Override
    public String format(DocumentLink link) {

        String datastore = link.getDatastore();
        String documentType = link.getDocumentType();

        int keyCount = link.getKeyCount();

        // Returns an empty string when the link lacks a datastore or type, or is key-based with no
        // keys.
        if( datastore == null || documentType == null || (!link.isStandardLink() && keyCount == 0) )
            return "";

        StringBuffer result = new StringBuffer();

        result.append( "^." );
        result.append( '|' );
        result.append( datastore );

        result.append( '|' );

        result.append( documentType );

        if( link.isStandardLink() ) result.append( "=" + link.getPrimaryKey() );
        else {

            result.append('|');
            result.append(keyCount);

            for (int i = 0; i < keyCount; i++) {

                String key = link.getKey(i, false);

                result.append('|');
                // A null key is written as an empty segment, so the count still matches the number
                // of separators.
                result.append(key == null ? "" : key);
            }
        }

        return result.toString();

    }

}
