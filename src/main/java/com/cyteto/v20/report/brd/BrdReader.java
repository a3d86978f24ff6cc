/*
 * Iterates the rows of a file read as an XStream object stream: the constructor opens the file,
 * reads and drops the header object, and reads the first row ahead into nextRow. hasNext only
 * checks that buffered row. next hands it out and first reads its successor, so the reader always
 * stays one object ahead of the caller. Reaching the end of the stream closes it and leaves
 * nextRow null.
 */
package com.cyteto.v20.report.brd;

import com.cyteto.v20.J;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the rows of a file written by BrdWriter, one ahead; the file is closed after the last row.
 */
public class BrdReader extends BrdInOut implements Iterator<BrdRow>
{

    private ObjectInputStream oin;

    private BrdRow nextRow;


    public BrdReader( File file ) throws IOException
    {
        FileInputStream in = new FileInputStream( file );
        // Stays false until the first row has been read, so a failure in any step before that
        // closes the raw file stream in the finally block.
        boolean opened = false;
        try
        {
            oin = createXStream().createObjectInputStream( new InputStreamReader( in, charset ) );
            try
            {
                // the header comes first
                oin.readObject();
            }
            catch ( ClassNotFoundException e )
            {
                throw new IOException( e );
            }
            // With a file holding only the header, this already hits the end, closes the stream
            // and makes hasNext false from the start.
            nextRow = read();
            opened = true;
        }
        finally
        {
            if ( !opened )
            {
                J.close( in );
            }
        }
    }


    private BrdRow read() throws IOException
    {
        try
        {
            // An EOFException below marks the end of the data; closing here and returning null is
            // what ends the iteration.
            return (BrdRow) oin.readObject();
        }
        catch ( EOFException e )
        {
            oin.close();
            return null;
        }
        catch ( ClassNotFoundException e )
        {
            throw new IOException( e );
        }
    }


    public boolean hasNext()
    {
        return nextRow != null;
    }


    public BrdRow next()
    {
        if ( nextRow == null )
        {
            throw new NoSuchElementException();
        }
        BrdRow row = nextRow;
        try
        {
            // The successor is read before the current row is returned, so a read failure surfaces
            // in this call as a RuntimeException.
            nextRow = read();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
        return row;
    }

}
