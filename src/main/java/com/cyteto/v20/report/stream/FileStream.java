/*
 * Buffers report rows on disk and returns them sorted by the report's sort columns. add converts
 * each row's visible cells into a tablestream row, storing access-denied, format and link as cell
 * properties, and SplitWriter spreads the rows over part files in a temp directory. The first
 * hasNext or next closes the writer, joins the parts into one sorted file and opens a reader. Each
 * row read back is rebuilt into report cells using the value types recorded in types and
 * listEntryTypes while writing. All rows must therefore be added before the first read call,
 * because that call discards the writer.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.commons.datetime.SimpleDate;
import com.cyteto.commons.datetime.SimpleDateTime;
import com.cyteto.commons.datetime.SimpleTime;
import com.cyteto.tablestream.Cell;
import com.cyteto.tablestream.SimpleList;
import com.cyteto.tablestream.SortIndex;
import com.cyteto.tablestream.TS;
import com.cyteto.tablestream.tsfile.TSReader;
import com.cyteto.tablestream.tsfile.TSWriter;
import com.cyteto.tablestream.util.SplitWriter;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.SortColumn;
import com.cyteto.v20.report.SortColumns;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Disk-based stream.
 */
public class FileStream implements Stream {

    private Translator translator;
    /**
     * Set to null once reading starts.
     */
    private SplitWriter writer;
    /**
     * Temp directory holding the part files; it is removed in finalize.
     */
    private File dir;
    /**
     * Merged, sorted file that the reader reads from.
     */
    private File sorted;
    private SortIndex sortIndex;
    private TSReader reader;
    /**
     * One-row lookahead filled by fetchNext and cleared by next.
     */
    private Row nextRow;
    private Report report;
    private boolean writeMode = true;
    /**
     * Keyed by visible-column position, not definition index. Holds the type of the last non-null
     * Value written in that column; the read side uses it to decide how to decode the cell.
     */
    private Map<Integer,Byte> types = new HashMap<Integer,Byte>();
    /**
     * For collection columns, holds the type of the first entry of the last non-empty list
     * written; only DOCUMENT_LINK changes how entries are read back.
     */
    private Map<Integer,Byte> listEntryTypes = new HashMap<Integer,Byte>();
    
    public FileStream ( SortColumns sorting, Translator translator, int partCount, 
        Report report )
    throws IOException {

        this.translator = translator;
        this.report = report;
        dir = FileUtils.createTempDir( "report-tmpdata-", "" );
        sortIndex = createSortIndex( sorting );
        // Part files are named from the "report-${num}.ts" pattern inside dir, and each part uses
        // the same sort index.
        writer = new SplitWriter( partCount, new TSWriter(), dir, "report-${num}.ts", sortIndex );
    }

    private SortIndex createSortIndex ( SortColumns sorting ) {

        sortIndex = new SortIndex( new int[0] );

        for (SortColumn sortColumn : sorting) {
 
            // The index is made 1-based so the sign can carry the direction; column 0 descending
            // becomes -1, which a 0-based scheme could not express. For example, column 2
            // descending gives -3.
            int index = sortColumn.getColumnIndex() + 1;
            if (!sortColumn.isAscending()) {

                index = -index;
            }
            
            sortIndex.add( index );
        }

        return sortIndex;
    }

    public void add( Row row )   {

        com.cyteto.tablestream.Row tableRow = createTableRow( row );
        try {
            writer.write( tableRow );
        }
        catch ( IOException ex ) {

            // Wrapped as unchecked because Stream.add declares no checked exceptions.
            throw new RuntimeException( ex );
        }
    }

    private com.cyteto.tablestream.Row createTableRow( Row row ) {

        // index counts only visible columns, so tablestream cells are packed densely; c is the
        // position in the report definition.
        int index = 0;

        com.cyteto.tablestream.Row tableRow = new com.cyteto.tablestream.Row();

        // Note: skip all invisible columns
        ReportDefinition definition = report.getDefinition();
        for (int c = 0; c < definition.size(); c++) {

            if (definition.get( c ).isVisible()) {
                
                ReportCell reportCell = row.get( c );
                Value value = reportCell.getValue();
                
                if (value != null) {
                    
                    // The type is recorded even when the Value is null-valued, and a later row
                    // overwrites an earlier one.
                    types.put( index, value.getType() );
                }
                
                Cell cell;
                // Missing, empty and null-valued cells are all written as a null string cell.
                if (reportCell == ReportCell.EMPTY_CELL || value == null || value.isNull()) {
    
                    cell = new Cell( (String) null );
                }
                else {

                    byte type = value.getType();
                    if (type == Value.DOCUMENT_LINK) {
    
                        // The link is stored as its string form, with the translated caption kept
                        // beside it so the read side can restore the displayed text.
                        cell = new Cell( value.toString() );
                        cell.setCaption( translator.getCaption( value.documentLinkValue() ) );
                    }
                    else if (type == Value.COLLECTION) {
                        
                        ValueList collection = value.collectionValue();
                        // A collection is stored as the string form of each entry; only the first
                        // entry's type is remembered for reading back.
                        cell = new Cell( strings( collection ) );
                        if (collection != null && collection.size() > 0) {
                        
                            listEntryTypes.put( index, collection.get( 0 ).getType() );
                        }
                    }
                    else if (type == Value.TIME) {
    
                        // Times, date-times and dates are passed to the tablestream types through
                        // their millisecond values.
                        cell = new Cell( new SimpleTime( value.timeValue().getTime() ) );
                    }
                    else if (type == Value.DATETIME) {
    
                        cell = new Cell( new SimpleDateTime( value.dateTimeValue().getTime() ) );
                    }
                    else if (type == Value.DATE) {
    
                        cell = new Cell( new SimpleDate( value.dateValue().getTime() ) );
                    }
                    else if (type == Value.INTEGER) {
    
                        cell = new Cell( Integer.valueOf( value.intValue() ) );
                    }
                    else if (type == Value.FLOAT) {
    
                        cell = new Cell( Double.valueOf( value.floatValue() ) );
                    }
                    else if (type == Value.BOOLEAN) {
    
                        cell = new Cell( Boolean.valueOf( value.booleanValue() ) );
                    }
                    else {
    
                        // Every other type is stored as its string value.
                        cell = new Cell( value.stringValue() );
                    }
                }
                
                // The property keys "acc", "for" and "lin" must match those read back in
                // createReportRow.
                if (reportCell.getAccessDenied()) {
                    
                    cell.setProperty( "acc", "true" );
                }
                if (reportCell.getFormat() != null) {
                    
                    cell.setProperty( "for", reportCell.getFormat().toString() );
                }
                DocumentLink documentLink = reportCell.getDocumentLink();
                if (documentLink != null) {
                    
                    cell.setProperty( "lin", documentLink.toString() );
                }
                
                tableRow.add( cell );
    
                index++;
            }
        }
        
        // The original position is carried through the sort so the rebuilt row keeps it.
        tableRow.setOriginalIndex( row.getOriginalIndex() );
        
        return tableRow;
    }

    private List<String> strings ( ValueList collection ) {

        List<String> strings = new ArrayList<>();
        for (Value value : collection) {

            strings.add( value.stringValue() );
        }

        return strings;
    }

    public boolean hasNext() {

        // The first call switches the stream into read mode.
        fetchNext();

        return nextRow != null;
    }

    public Row next() {

        // Calling next without hasNext still fetches; it returns null once the data is exhausted.
        fetchNext();

        Row result = nextRow;
        nextRow = null;

        return result;
    }

    private void fetchNext() {

        try {

            checkOpenForRead();

            // Because of this guard, repeated hasNext calls do not skip rows.
            if (nextRow == null) { // Only if nothing has been fetched yet
                
                if (reader != null) {
                    
                    com.cyteto.tablestream.Row tableRow = reader.next();
                    // At end of file the reader is closed and dropped, so later calls leave
                    // nextRow null.
                    if (tableRow == null) {
    
                        reader.close();
                        reader = null;
                    }
                    else {

                        // Create a report row from the table row
                        nextRow = createReportRow( tableRow );
                    }
                }
            }
        }
        catch ( IOException ex ) {

            throw new RuntimeException( ex );
        }
    }

    private Row createReportRow( com.cyteto.tablestream.Row next ) {

        Row row = new Row( next.getOriginalIndex() );
        // One calendar instance is reused for every date and time conversion in this row.
        Calendar calendar = Calendar.getInstance();

        int index = 0;

        // Note: insert all visible columns
        ReportDefinition definition = report.getDefinition();
        for (int c = 0; c < definition.size(); c++) {

            if (definition.get( c ).isVisible()) {
                
                ReportColumn column = definition.get( c );
                // Cells are read by visible position, mirroring the packed layout written by
                // createTableRow.
                Cell cell = next.getCell( index );

                DocumentTemplate targetTemplate = null;
                int fieldIndex = -1;
                DocumentTemplate template = report.getTemplate();
                try {
                    // If the path cannot be resolved, the cell keeps a null template and field
                    // index -1.
                    targetTemplate = column.getTargetTemplate( template, definition.getInternational(), translator );
                    fieldIndex = column.getTargetIndex( template, definition.getInternational(), translator );
                }
                catch ( NoSuchPathException ex ) {
                    
                    // Keep the defaults
                }
                
                ReportCell reportCell = new ReportCell( index, targetTemplate, fieldIndex, column );

                // Value type recorded for this column while writing
                Byte type = types.get( index );
                // A column with no non-null Value recorded, for example one that was always
                // missing, is decoded as a string.
                if (type == null) {     // Avoid null pointers
                    
                    type = Value.STRING;
                }
                
                // This empty Value of the recorded type is what remains when the cell is null or
                // parsing fails.
                Value value = new Value( type.byteValue() );

                if (type == Value.DOCUMENT_LINK) {

                    String string = cell.getString();
                    if (J.notEmpty( string )) {

                        try {

                            // Parse link              
                            DocumentLink link = new DocumentLink( string );

                            value = new Value( link );
                            
                            // Note: Still required to write caption into item.
                            reportCell.setFormattedValue( new Value( cell.getCaption() ) );
                        }
                        catch ( Exception ex ) {

                            log( ex );
                        }
                    }
                }
                else if (type == Value.COLLECTION) {
                    
                    SimpleList list = cell.getList();
                    ValueList collection = new ValueList();
                    if (list != null) {

                        Byte listEntryType = listEntryTypes.get( index );
                        // Entries are parsed as links only when the recorded entry type is
                        // DOCUMENT_LINK; otherwise they are kept as plain strings.
                        boolean links = listEntryType != null && listEntryType == Value.DOCUMENT_LINK;
                        
                        for (String entry : list) {
    
                            if (links) {

                                try {

                                    DocumentLink link = new DocumentLink( entry );
                                    collection.add( link );
                                }
                                catch ( Exception ex ) {
        
                                    log( ex );
                                }
                                
                            }
                            else {

                                collection.add( entry );
                            }
                        }
                    }
                    // A missing list still yields an empty collection Value, not a null one.
                    value = new Value( collection );
                }
                else if (type == Value.TIME) {

                    SimpleTime time = cell.getTime();
                    if (time != null) {

                        value = new Value( new DateTime( time.toDate( calendar ) ), Value.TIME );
                    }
                }
                else if (type == Value.DATETIME) {

                    SimpleDateTime datetime = cell.getDatetime();
                    if (datetime != null) {

                        value = new Value( new DateTime( datetime.toDate( calendar ) ), Value.DATETIME );
                    }
                }
                else if (type == Value.DATE) {

                    SimpleDate date = cell.getDate();
                    if (date != null) {

                        value = new Value( new DateTime( date.toDate( calendar ) ), Value.DATE );
                    }
                }
                else if (type == Value.INTEGER) {

                    Integer cellValue = cell.getInt();
                    if (cellValue != null) {

                        value = new Value( cellValue.intValue() );
                    }
                }
                else if (type == Value.FLOAT) {

                    Double cellValue = cell.getDouble();
                    if (cellValue != null) {

                        value = new Value( cellValue.doubleValue() );
                    }
                }
                else if (type == Value.BOOLEAN) {

                    Boolean cellValue = cell.getBoolean();
                    if (cellValue != null) {

                        value = new Value( cellValue.booleanValue() );
                    }
                }
                else {

                    // Any other type is read back from the cell's string.
                    value = new Value( cell.getString() );
                }

                reportCell.setValue( value );

                if (booleanValue( cell.getProperty( "acc" ) )) {

                    reportCell.setAccessDenied( true );                    
                }
                ValueBasedFormat format = getFormat( cell.getProperty( "for" ) );
                if (format != null) {
                
                    reportCell.setFormat( format );
                }
                String link = cell.getProperty( "lin" );
                if (link != null) {
    
                    try {
    
                        reportCell.setDocument( new DocumentLink( link ) );
                    }
                    catch ( MalformedDocumentLinkException ex ) {
    
                        log( ex );
                    }
                }                

                
                // The cell is stored under definition index c, the same key createTableRow read it
                // from.
                row.set( c, reportCell );

                index++;
            }
        }
        return row;
    }

    /**
     * A null or empty format string gives no format; an unparsable one is logged and also gives
     * null.
     */
    private ValueBasedFormat getFormat ( String format ) {
        
        if (J.notEmpty( format )) {

            try {
                
                return ValueBasedFormatImpl.parse( format );
            }
            catch ( ParseException ex ) {
                
                log( ex );
            }
        }
        return null;
    }

    private void log ( Exception exception ) {

        // Logs through the application when the translator is one; otherwise uses the global
        // logger.
        if (translator != null && translator instanceof Application) {

            ((Application)translator).log( exception );
        }
        else {

            BsmLogger.log( exception );
        }
    }

    private boolean booleanValue ( String property ) {

        // A missing property means the flag was never written, so it is treated as false.
        if (property == null) {
            
            return false;
        }
        
        return Value.toBoolean( property );
    }

    /**
     * The first read switches to read mode: writing is closed, the parts are
     * merged into one sorted temp file and a reader is opened. Runs only once.
     */
    private void checkOpenForRead() throws FileNotFoundException, IOException {

        if (writeMode) {

            // The writer is closed and dropped before the parts are joined; any later add would
            // find it null.
            writer.close();
            writer = null;
            writeMode = false;

            sorted = File.createTempFile( "sorted-", ".ts" );
            // The sorted file is deleted at JVM exit. It lies outside dir, so finalize does not
            // remove it.
            sorted.deleteOnExit();
            new TS().join( dir, sorted, sortIndex, 5 );

            reader = new TSReader( sorted );
        }
    }

    @Override
    protected void finalize() throws Throwable {

        // Removes the part-file directory when the stream is garbage-collected.
        FileUtils.rmdir( dir );
    }

    @Override
    public String toString() {

        // Shows both file locations, which helps when debugging a stream.
        return "parts: " + dir + ", sorted: " + sorted;
    }
}
