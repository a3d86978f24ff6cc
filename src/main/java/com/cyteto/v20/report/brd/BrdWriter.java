/*
 * Streams report rows to XML one at a time. It writes an XML header, opens an XStream object
 * stream under the root element "BsmReportData", and writes a BrdHeader with the row count first.
 * Callers then fill currentRow(), call newLine() for each row, and finish with close().
 */
package com.cyteto.v20.report.brd;

import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class BrdWriter extends BrdInOut
{

    private Writer writer;

    private ObjectOutputStream oout;

    private BrdRow currentRow;


    /**
     * The rowCount argument is only recorded in the header; nothing checks it against the number
     * of rows actually written.
     */
    public BrdWriter( OutputStream out, int rowCount ) throws IOException
    {
        // writing the xml header
        writer = new OutputStreamWriter( out, charset );
        XStreamFile.writeXmlHeader( writer, charset );
        // The header must be flushed before XStream writes to the same writer, so that it comes
        // ahead of the root element.
        writer.flush();

        // an xstream object output stream writing the rows as xml
        XStream xStream = createXStream();
        oout = xStream.createObjectOutputStream( writer, "BsmReportData" );

        BrdHeader brdHeader = new BrdHeader();
        brdHeader.rowCount = rowCount;

        oout.writeObject( brdHeader );
    }


    /**
     * @return The current row, created if there is none yet
     */
    public BrdRow currentRow()
    {
        if ( currentRow == null )
        {
            currentRow = new BrdRow();
        }

        return currentRow;
    }


    /**
     * Write the current row.
     */
    public void newLine() throws IOException
    {
        // If no row was started since the last call, nothing is written, so blank newLine() calls
        // add no empty rows.
        if ( currentRow != null )
        {
            write( currentRow );
        }

        currentRow = null;
    }


    public void close() throws IOException
    {
        // The pending row is written first; closing the object stream then ends the root element.
        newLine();
        oout.close();
    }


    public void write( BrdRow currentRow ) throws IOException
    {
        oout.writeObject( currentRow );
    }

}
