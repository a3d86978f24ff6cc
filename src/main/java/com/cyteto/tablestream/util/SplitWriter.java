package com.cyteto.tablestream.util;

import com.cyteto.tablestream.Row;
import com.cyteto.tablestream.SortIndex;
import com.cyteto.tablestream.tsfile.TSWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows into part files of at most a given number of rows each, every part sorted. The parts
 * are named by a pattern in which "${num}" stands for the part number from 1, e.g. "part-${num}.ts".
 */
public class SplitWriter {

    private final int partSize;
    private final TSWriter writer;
    private final File dir;
    private final String namePattern;
    private final SortIndex sortIndex;

    private List<Row> rows = new ArrayList<Row>();
    private int parts = 0;


    public SplitWriter( int partSize, TSWriter writer, File dir, String namePattern, SortIndex sortIndex ) {
        this.partSize = Math.max( 1, partSize );
        this.writer = writer;
        this.dir = dir;
        this.namePattern = namePattern;
        this.sortIndex = sortIndex;
    }


    public void write( Row row ) throws IOException {
        rows.add( row );
        if( rows.size() >= partSize )
            writePart();
    }


    /**
     * Writes the rows not yet written.
     */
    public void close() throws IOException {
        if( !rows.isEmpty() )
            writePart();
    }


    private void writePart() throws IOException {
        rows.sort( sortIndex );
        parts++;
        writer.open( new File( dir, namePattern.replace( "${num}", String.valueOf( parts ) ) ) );
        try {
            for( Row row : rows ) {
                writer.write( row );
            }
        } finally {
            writer.close();
        }
        rows = new ArrayList<Row>();
    }

}
