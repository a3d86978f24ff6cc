/*
 * Writes a small two-column file with BrdWriter and reads it back with BrdReader. It checks a row
 * link, a value with its own caption, a background color returned as hex text, a row whose second
 * cell was never opened, and the end of the rows. A writer given zero columns produces a file with
 * no rows.
 */
package com.cyteto.v20.report.brd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.document.Value;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.NoSuchElementException;

import org.junit.Test;

public class BrdReaderTest {


    @Test
    public void readsBackTheRowsTheWriterWrote() throws Exception {
        File file = File.createTempFile( "brd", ".brd" );
        file.deleteOnExit();
        // The writer starts on a first row with its first cell current; newCell moves to the
        // second column and newLine opens the next row.
        BrdWriter writer = new BrdWriter( new FileOutputStream( file ), 2 );
        writer.currentRow().setLink( "link" );
        writer.currentRow().currentCell().setValue( new BrdValue( new Value( "Müller" ), "<b>Müller</b>" ) );
        writer.currentRow().newCell();
        writer.currentRow().currentCell().setBackgroundColor( Color.red );
        writer.currentRow().currentCell().setValue( new BrdValue( new Value( 3 ), null ) );
        writer.newLine();
        writer.currentRow().currentCell().setValue( new BrdValue( new Value( 2.5 ), null ) );
        writer.close();

        BrdReader reader = new BrdReader( file );
        assertTrue( reader.hasNext() );
        BrdRow first = reader.next();
        assertEquals( "link", first.getLink() );
        assertEquals( "Müller", first.getCell( 0 ).getValue().toValue().stringValue() );
        assertEquals( "<b>Müller</b>", first.getCell( 0 ).getValue().getCaption() );
        assertEquals( 3, first.getCell( 1 ).getValue().toValue().intValue() );
        // Color.red comes back as the hex text #FF0000, not as a Color object.
        assertEquals( "#FF0000", first.getCell( 1 ).getBackgroundColor() );
        BrdRow second = reader.next();
        assertNull( second.getLink() );
        // The second row set only its first cell, so column 1 is absent and has returns false.
        assertFalse( second.has( 1 ) );
        assertFalse( reader.hasNext() );
        // next past the last row must throw NoSuchElementException; reaching the line after the
        // try means it did not.
        try {
            reader.next();
        } catch ( NoSuchElementException expected ) {
            return;
        }
        throw new AssertionError( "next after the last row" );
    }


    @Test
    public void aFileWithoutRowsHasNone() throws Exception {
        File file = File.createTempFile( "brd", ".brd" );
        file.deleteOnExit();
        new BrdWriter( new FileOutputStream( file ), 0 ).close();
        assertFalse( new BrdReader( file ).hasNext() );
    }
}
