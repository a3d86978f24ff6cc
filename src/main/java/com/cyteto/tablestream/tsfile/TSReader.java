/*
 * Reads rows back one at a time from a Java serialization stream, the format TSWriter produces.
 */
package com.cyteto.tablestream.tsfile;

import com.cyteto.tablestream.Row;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;

/**
 * Reads the rows of a table stream file written by {@link TSWriter}.
 */
public class TSReader {

    private ObjectInputStream in;


    public TSReader( File file ) throws IOException {
        in = new ObjectInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
    }


    /**
     * Null after the last row.
     */
    public Row next() throws IOException {
        try {
            return (Row) in.readObject();
        } catch( EOFException ex ) {
            // The end of the stream means there are no more rows; the file holds no row count, so
            // this is how the last row is detected.
            return null;
        } catch( ClassNotFoundException ex ) {
            // A class that is missing on the reading side surfaces as an IOException, so callers
            // handle a single exception type.
            throw (IOException) new InvalidObjectException( "Not a table stream file" ).initCause( ex );
        }
    }


    public void close() throws IOException {
        in.close();
    }

}
