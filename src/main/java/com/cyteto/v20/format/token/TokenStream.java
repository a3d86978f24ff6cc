/*
 * Buffers tokens and closing marks in arrival order so they can be replayed later into another
 * writer. write and close only append to the buffer. flush walks the buffer and sends each entry
 * on, can keep only the part before or after the first page number, and can flatten tables into
 * text split by line breaks. Flushing does not clear the buffer, so one stream can be replayed
 * more than once, for example once per side of a page number.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.Context;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A buffered stream of {@link Token}s. Note that this class
 * implements both {@link Block} and {@link Writer}.
 *
 * New tokens can be added with the write(Token) method.
 *
 * Call the flush(Writer) method to write the buffered tokens and
 * closers to another Writer.
 */
public class TokenStream extends NestedToken implements Block, Writer, Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Modes for flush: ALL keeps everything, LEFT_OF_PAGE_NUMBER keeps entries up to and including
     * the first PageNumber, and RIGHT_OF_PAGE_NUMBER keeps the entries after it.
     */
    public static final byte ALL = 0;


    public static final byte LEFT_OF_PAGE_NUMBER = 1;


    public static final byte RIGHT_OF_PAGE_NUMBER = 2;


    /**
     * write adds Tokens and close adds Closer markers; flush casts every entry that is not a Token
     * to Closer.
     */
    private List<Object> buffer = new ArrayList<Object>();


    @Override
    synchronized public void write ( Token token ) throws FormatterException {
        buffer.add( token );
    }


    @Override
    synchronized public void close ( NestedToken nestedToken ) throws FormatterException {
        buffer.add( new Closer( nestedToken ) );
    }



    synchronized public void flush ( Writer writer ) throws FormatterException {
        flush( writer, false );
    }



    synchronized public void flush ( Writer writer, boolean noTables ) throws FormatterException {
        flush( writer, noTables, ALL );
    }



    synchronized public void flush ( Writer writer, byte mode ) throws FormatterException {
        flush( writer, false, mode );
    }


    /**
     * Example: for [Text a, PageNumber, Text b], LEFT writes a and the page number, RIGHT writes
     * only b, and ALL writes all three. Only the first PageNumber switches sides.
     */
    synchronized public void flush ( Writer writer, boolean noTables, byte mode ) throws FormatterException {

        int col = 0;
        int cols = 0;
        boolean leftOfPageNumber = true;

        for ( int i = 0; i < buffer.size(); i++ ) {
            Object o = buffer.get( i );
            if ( o instanceof Token ) {
                // The flag flips before the mode check, which is why the page number itself counts
                // as left.
                if ( leftOfPageNumber ) {
                    if ( o instanceof PageNumber )
                        leftOfPageNumber = false;
                    if ( mode == RIGHT_OF_PAGE_NUMBER )
                        continue;
                }
                else {
                    if ( mode == LEFT_OF_PAGE_NUMBER )
                        continue;
                }
                if ( noTables ) {
                    if ( o instanceof Table ) {
                        cols = ( (Table) o ).getColumns();
                        col = 0;
                    }
                    else if ( o instanceof Cell ) {
                        // Starts a new row once the spans so far fill the column count. Example: a
                        // 2-column table with one-span cells A, B and C writes A, B, a line break,
                        // then C.
                        if ( col >= cols ) {
                            col = 0;
                            writer.write( new LineBreak() );
                        }
                        col += ( (Cell) o ).getColSpan();
                        // Only simple cells keep their content, written as Text of their rendered
                        // string; other Cell tokens are dropped.
                        if ( o instanceof SimpleCell ) {
                            writer.write(
                                    new Text( ( (SimpleCell) o ).stringValue() ) );
                        }
                    }
                    else {
                        writer.write( (Token) o );
                    }
                }
                else {
                    writer.write( (Token) o );
                }
            }
            else {
                Closer closer = (Closer) o;

                // Closers use the side flag as it stands when they are reached, so a closer after
                // the page number is kept only by ALL and RIGHT.
                if ( !( ( leftOfPageNumber && mode == RIGHT_OF_PAGE_NUMBER ) ||
                         ( ( !leftOfPageNumber ) && mode == LEFT_OF_PAGE_NUMBER ) ) ) {
                    if ( noTables ) {
                        // Closing a table ends its last row with a line break. Cell closers are
                        // dropped because the cells themselves were never written.
                        if ( closer.nestedToken instanceof Table ) {
                            writer.write( new LineBreak() );
                        }
                        else
                            if ( !( closer.nestedToken instanceof Cell ) ) {
                                writer.close( closer.nestedToken );
                            }
                    }
                    else {
                        writer.close( closer.nestedToken );
                    }
                }
            }
        }
    }

    private class Closer implements Serializable {

        private static final long serialVersionUID = 1L;

        NestedToken nestedToken;

        Closer ( NestedToken nestedToken ) {
            this.nestedToken = nestedToken;
        }

        public String toString () {
            return "close( " + nestedToken + " )";
        }
    }


    public String toString () {
        return buffer.toString();
    }


    /**
     * Returns the live buffer, so changes made through the list show up in later flushes.
     */
    public List<Object> getTokens () {
        return buffer;
    }


    /**
     * Builds the copy through the synchronized flush and leaves this stream unchanged.
     */
    public TokenStream noTables ( byte mode ) throws FormatterException {
        TokenStream tokenStream = new TokenStream();
        flush( tokenStream, true, mode );
        return tokenStream;
    }


    public TokenStream noTables () throws FormatterException {
        return noTables( ALL );
    }


    /**
     * Ignores the context and returns this same stream.
     */
    @Override
    public TokenStream evaluate ( Context context ) {
        return this;
    }
}
