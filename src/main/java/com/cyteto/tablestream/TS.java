/*
 * Performs an external merge of sorted table stream files. join shrinks the file list in rounds:
 * it merges the first maxOpen files into a numbered intermediate file, appends that file to the
 * end of the list, and stops once at most maxOpen remain, which it merges into the target. merge
 * keeps each reader's current row in a priority queue ordered by the sort index and writes the
 * smallest row each time.
 */
package com.cyteto.tablestream;

import com.cyteto.tablestream.tsfile.TSReader;
import com.cyteto.tablestream.tsfile.TSWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Operations on table stream files.
 */
public class TS {

    /**
     * Merges the sorted table stream files (*.ts) of a directory into one sorted file, reading at
     * most maxOpen files at once; merging in several rounds leaves intermediate files in the
     * directory.
     */
    public void join( File dir, File target, SortIndex sortIndex, int maxOpen ) throws IOException {
        File[] found = dir.listFiles( ( d, name ) -> name.endsWith( ".ts" ) );
        List<File> files = new ArrayList<File>( Arrays.asList( found == null ? new File[ 0 ] : found ) );
        int round = 0;
        // With 10 files and maxOpen 4, join-1 leaves 7 files and join-2 leaves 4, and those 4 are
        // merged into the target.
        while( files.size() > maxOpen ) {
            List<File> group = new ArrayList<File>( files.subList( 0, maxOpen ) );
            files.subList( 0, maxOpen ).clear();
            File merged = new File( dir, "join-" + ( ++round ) + ".ts" );
            merge( group, merged, sortIndex );
            files.add( merged );
        }
        merge( files, target, sortIndex );
    }


    private static void merge( List<File> files, File target, SortIndex sortIndex ) throws IOException {
        // Each entry holds the current row of one reader.
        PriorityQueue<Object[]> heads = new PriorityQueue<Object[]>( Math.max( 1, files.size() ),
            ( a, b ) -> sortIndex.compare( (Row) a[ 0 ], (Row) b[ 0 ] ) );
        List<TSReader> readers = new ArrayList<TSReader>();
        TSWriter writer = new TSWriter();
        try {
            for( File file : files ) {
                TSReader reader = new TSReader( file );
                readers.add( reader );
                Row row = reader.next();
                if( row != null )
                    heads.add( new Object[] { row, reader } );
            }
            writer.open( target );
            while( !heads.isEmpty() ) {
                Object[] head = heads.poll();
                writer.write( (Row) head[ 0 ] );
                // Only the reader whose row was just written moves on, so each file is read in
                // step and at most one row per file is held in memory.
                Row row = ( (TSReader) head[ 1 ] ).next();
                if( row != null )
                    heads.add( new Object[] { row, head[ 1 ] } );
            }
        } finally {
            // If opening a reader fails before the writer is opened, close is a no-op because the
            // writer's stream is still null.
            writer.close();
            for( TSReader reader : readers ) {
                reader.close();
            }
        }
    }

}
