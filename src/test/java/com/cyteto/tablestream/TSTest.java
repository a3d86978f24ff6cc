/*
 * Writes twenty one-cell rows through a SplitWriter that spreads them over part files of three
 * rows. The test then joins the parts into one sorted file and reads it back to check the order,
 * the row count and the last value.
 */
package com.cyteto.tablestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyteto.tablestream.tsfile.TSReader;
import com.cyteto.tablestream.tsfile.TSWriter;
import com.cyteto.tablestream.util.SplitWriter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TSTest {


    @Test
    public void splitPartsAreJoinedInSortOrder() throws Exception {
        File dir = Files.createTempDirectory( "ts-test" ).toFile();
        File sorted = new File( dir, "sorted.out" );
        // The index built from an empty array and then given -1 is the order the join must
        // produce; the loop below checks the joined file against it.
        SortIndex sortIndex = new SortIndex( new int[0] );
        sortIndex.add( -1 );
        SplitWriter writer = new SplitWriter( 3, new TSWriter(), dir, "part-${num}.ts", sortIndex );
        for( int i = 0; i < 20; i++ ) {
            Row row = new Row();
            // Every fourth row (i = 0, 4, 8, 12, 16) holds null and the others hold i mod 7, so
            // values repeat (1 at i = 1, 8 and 15). setOriginalIndex lets the check see whether
            // equal keys keep their write order.
            row.add( new Cell( i % 4 == 0 ? null : Integer.valueOf( i % 7 ) ) );
            row.setOriginalIndex( i );
            writer.write( row );
        }
        writer.close();
        new TS().join( dir, sorted, sortIndex, 2 );

        TSReader reader = new TSReader( sorted );
        Row previous = reader.next();
        int count = 1;
        for( Row row = reader.next(); row != null; row = reader.next(), count++ ) {
            Integer a = previous.getCell( 0 ).getInt();
            Integer b = row.getCell( 0 ).getInt();
            // descending, nulls last; equal values keep their original order
            boolean ordered = b == null ? a != null || previous.getOriginalIndex() < row.getOriginalIndex()
                : a != null && ( a > b || a.equals( b ) && previous.getOriginalIndex() < row.getOriginalIndex() );
            assertEquals( previous + " before " + row, true, ordered );
            previous = row;
        }
        reader.close();
        assertEquals( 20, count );
        // The last row read must hold null, because all five null rows sort after the numbers.
        assertNull( previous.getCell( 0 ).getInt() );
        for( File file : dir.listFiles() )
            file.delete();
        dir.delete();
    }

}
