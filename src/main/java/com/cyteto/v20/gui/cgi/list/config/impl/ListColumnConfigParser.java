/*
 * Parses one column specification from a list configuration: a whitespace-separated string whose
 * first token is the field name and whose later tokens set a sum flag, caption, width, group or
 * sort order. All parsing happens in the constructor, and the getters only expose the stored
 * results. A token that matches no keyword and is not a valid sort order aborts parsing with a
 * ParseException.
 */
package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SortOrder;

import java.text.ParseException;
import java.util.StringTokenizer;

public class ListColumnConfigParser {

    private String fieldName;
    /**
     * Stays UNSORTED unless a token is accepted by SortOrder.forName.
     */
    private SortOrder sortOrder = SortOrder.UNSORTED;
    private boolean showSum = false;
    /**
     * Stays 0 when there is no Width= token or when its value fails to parse.
     */
    private int width;
    public String caption;
    public String group;

    /**
     * The field name token is read unconditionally, so an empty or blank config throws
     * NoSuchElementException from StringTokenizer before any keyword is checked.
     */
    public ListColumnConfigParser( String config ) throws ParseException {
        StringTokenizer subTokens = new StringTokenizer( config, " \t" );
        fieldName = subTokens.nextToken();
        while( subTokens.hasMoreTokens() ) {
            String token = subTokens.nextToken().trim();
            // SUM is matched in any letter case, while Caption=, Width= and Group= are
            // case-sensitive prefixes. Tokens are split on spaces and tabs, so a value can't
            // contain either. A repeated keyword overwrites the earlier value.
            if( token.toUpperCase().equals( "SUM" ) ) {
                showSum = true;
            } else if( token.startsWith( "Caption=" ) ) {
                caption = J.after( token, "Caption=" );
            } else if( token.startsWith( "Width=" ) ) {
                try {
                    width = NumberUtils.parseInt( J.after( token, "Width=" ) ).intValue();
                } catch( Exception ex ) {
                    // A bad width is only logged and parsing continues, so width keeps its earlier
                    // value.
                    BsmLogger.logger.fatal( "Error parsing Width=" + token + " in column config" );
                }
            } else if( token.startsWith( "Group=" ) ) {
                group = J.after( token, "Group=" );
            } else {
                try {
                    // Any other token is read as a sort order. For example, in "Amount SUM
                    // Width=80 xyz" the token "xyz" goes to SortOrder.forName. If that throws
                    // ClassNotFoundException, the whole config string is reported with error
                    // offset 0.
                    sortOrder = SortOrder.forName( token );
                } catch( ClassNotFoundException ex ) {
                    throw new ParseException( config, 0 );
                }
            }
        }
    }

    public String getField() {
        return fieldName;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public boolean getShowSum() {
        return showSum;
    }

    public int getWidth() {
        return width;
    }

    public String getCaption() {
        return caption;
    }

    public String getGroup() {
        return group;
    }

}
