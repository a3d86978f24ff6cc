package com.cyteto.tablestream.tsfile;

import com.cyteto.tablestream.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes rows to a table stream file, which {@link TSReader} reads back. One writer writes one file
 * at a time; after close it may open the next.
 */
public class TSWriter {

    private ObjectOutputStream out;


    public void open( File file ) throws IOException {
        out = new ObjectOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) );
    }


    public void write( Row row ) throws IOException {
        out.writeObject( row );
        // Forgets the rows written so far, which the stream would otherwise keep.
        out.reset();
    }


    public void close() throws IOException {
        if( out != null ) {
            out.close();
            out = null;
        }
    }

}
