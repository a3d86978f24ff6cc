/*
 * Reads and writes links that are bare key strings rather than '^'-prefixed links. The datastore
 * and document type are supplied at construction instead of being parsed. parse returns datastore,
 * type and then the keys, splitting on '|' when more than one key is configured, and asks
 * StandardDocumentLinkFormat for the length of any key that is itself a standard link. format
 * joins a link's keys with '|', so plain keys written by format can be read back by parse.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;

import java.util.ArrayList;
import java.util.List;

public class SimpleKeyDocumentLinkFormat implements DocumentLinkFormat {

    private String datastore;
    private String documentType;
    /**
     * Number of keys parse expects; at 1 or less the whole input is one key, even if it contains
     * '|'.
     */
    private int keyCount;
    private StandardDocumentLinkFormat standardDocumentLinkFormat
            = new StandardDocumentLinkFormat();


    public SimpleKeyDocumentLinkFormat( String datastore, String documentType, int keyCount ) {
        this.datastore = datastore;
        this.documentType = documentType;
        this.keyCount = keyCount;
    }


    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }


    /**
     * Accepts every string, null included, because any text can serve as a bare key.
     */
    @Override
    public boolean isDocumentLink( String key ) {
        return true;
    }


    @Override
    public ParseResult parse(String link) throws MalformedDocumentLinkException {

        // Kept unchanged for error messages and the parse length, because link is cut down as keys
        // are consumed.
        String original = link;

        List<String> result = new ArrayList<>();

        result.add( datastore );
        result.add( documentType );

        if( keyCount > 1 ) {

            if( J.isNull(link) ) result.add( link );
            else for( int i=0; i<keyCount; i++ ) {

                int pos = 0;

                // A key starting with '^' may itself contain '|', so its end comes from the
                // standard parser's length, and the character after it is skipped as the
                // separator.
                if( standardDocumentLinkFormat.isDocumentLink(link) ) {

                    pos = standardDocumentLinkFormat.parse(link).getParseLength();

                    result.add( link.substring( 0, pos ) );

                    if( i<keyCount-1 ) {
                        if( link.length() <= pos )
                            throw new MalformedDocumentLinkException(
                                    "Syntax error '" + original + "' has less keys than expected" );
                        link = link.substring( pos+1 );
                    } else {
                        if( link.length() > pos )
                            throw new MalformedDocumentLinkException(
                                    "Syntax error '" + original + "' has more keys than expected" );
                    }
                } else {
                    // Example with keyCount 2: "a|b" yields keys "a" and "b"; "a" fails with too
                    // few keys, and "a|b|c" fails on the second pass with too many, because the
                    // last key may not contain '|'.
                    pos = link.indexOf( '|' );
                    if( pos != -1 ) {
                       if( i<keyCount-1 ) {
                           result.add( link.substring( 0, pos ) );
                           link = link.substring( pos+1 );
                        } else throw new MalformedDocumentLinkException(
                               "Syntax error '" + original + "' has more keys than expected" );
                    } else {
                        if( i<keyCount-1 ) throw new MalformedDocumentLinkException(
                                "Syntax error '" + original + "' has less keys than expected" );
                        else result.add( link );
                    }
                }
            }
        } else {
            result.add(link);
        }

        ParseResult parseResult = new ParseResult( result );
        // Reports the whole original input as consumed, or 0 for a null link.
        parseResult.setParseLength( original != null?original.length():0 );
        return parseResult;

    }


    @Override
    public String format(DocumentLink link) {
        if( link.getKeyCount() > 1 ) {
            String result = link.getKey( 0, false );
            for( int i=1; i<link.getKeyCount(); i++ ) {
                result += '|' + link.getKey( i, false );
            }
            return result;
        } else {
            return link.getKey( 0, false );
        }
    }

}
