/*
 * Collects tokens in order and, depending on the collection display, inserts extra tokens as it
 * goes. These are either "n: " number prefixes or separators such as commas, semicolons, spaces,
 * tabs or line breaks. Callers then iterate over, count or index the stored list, which includes
 * these inserted tokens.
 */
package com.cyteto.v20.format;

import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.report.CollectionDisplay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of tokens.
 * 
 * Added tokens are numbered or separated according to the collection display.
 */
public class TokenList implements Iterable<Token> {
    
    
    /**
     * Holds the caller's tokens together with the inserted number and separator tokens, in write
     * order.
     */
    private List<Token> tokens = new ArrayList<> ();

    /**
     * Null means no numbering and no separators: tokens are appended as they are.
     */
    private CollectionDisplay collectionDisplay;
    
    /**
     * Next number for Numbered display; it starts at 1 and grows by one with each added token.
     */
    private int index = 1;

    
    public TokenList () {
    }
    
    
    public TokenList ( CollectionDisplay collectionDisplay ) {
        this.collectionDisplay = collectionDisplay;
    }

    
    /**
     * Example with CommaSeparated: adding a, b and c stores a, ", ", b, ", ", c. With Numbered,
     * adding a and b stores "1: ", a, "2: ", b.
     */
    public void add ( Token token ) {
        
        if ( collectionDisplay == CollectionDisplay.Numbered ) {
            tokens.add ( new Text ( index + ": " ) );
            ++ index;
        }
        
        // The isEmpty check stops a separator from being placed before the first token. Numbered
        // matches none of the branches below, so it never gets a separator.
        if ( !tokens.isEmpty () && collectionDisplay != null ) {
            if ( collectionDisplay == CollectionDisplay.CommaSeparated ) {
                tokens.add ( new Text ( ", " ) );
            } else
            if ( collectionDisplay == CollectionDisplay.MultiRow ) {
                tokens.add ( new LineBreak () );
            } else
            if ( collectionDisplay == CollectionDisplay.NewLineSeparated ) {
                tokens.add ( new LineBreak ( true ) );
            } else
            if ( collectionDisplay == CollectionDisplay.SemicolonSeparated ) {
                tokens.add ( new Text ( "; " ) );
            } else
            if ( collectionDisplay == CollectionDisplay.SpaceSeparated ) {
                tokens.add ( new Text ( " " ) );
            } else
            if ( collectionDisplay == CollectionDisplay.TabSeparated ) {
                tokens.add ( new Text ( "\t" ) );
            }
        }
        
        tokens.add ( token );
    }
    
    
    @Override
    public Iterator<Token> iterator () {
        return tokens.iterator ();
    }


    /**
     * Counts the inserted number and separator tokens as well, so three comma-separated entries
     * give 5.
     */
    public int size () {
        return tokens.size ();
    }
    
    
    public boolean isEmpty () {
        return tokens.isEmpty ();
    }


    /**
     * The index runs over the stored list including separators, so get(1) after two
     * comma-separated adds is the ", " text.
     */
    public Token get ( int i ) {
        return tokens.get ( i );
    }

    
    
}
