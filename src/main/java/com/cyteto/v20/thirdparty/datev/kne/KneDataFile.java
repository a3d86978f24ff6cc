/*
 * Reads and writes a KNE data file built from 256-char blocks. parse first reads the header
 * through a test layout to learn the application number, and only a FIBU file (application "11")
 * is parsed any further. In a FIBU file the first block holds the full header, the version record
 * and then packed records, and each later block holds only transaction and client-sum records.
 * Two-digit transaction dates get their year from the header's DateFrom and DateTo. revalidate
 * recomputes the date range and client sum from the transactions. save formats header, version,
 * transactions and client sum, and writes them blockwise with NUL padding.
 */
package com.cyteto.v20.thirdparty.datev.kne;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.datastore.text.fixed.FixedFileUtils;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.IndexedItem;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;
import com.cyteto.v20.thirdparty.datev.kne.records.EDxxxxx_ClientSum;
import com.cyteto.v20.thirdparty.datev.kne.records.EDxxxxx_Header;
import com.cyteto.v20.thirdparty.datev.kne.records.EDxxxxx_Transaction;
import com.cyteto.v20.thirdparty.datev.kne.records.EDxxxxx_Version;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class KneDataFile {

    /**
     * Pads each block; repeated six times it also forms another argument to writeBlockwise and
     * countBlocks.
     */
    private static final String NULL_CHAR = "\0";

    // generate unique ids
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss-SSS" );
    SimpleIdGenerator ids = new SimpleIdGenerator();

    /**
     * getFile uses this bare name, while saved and listed files use ED followed by digits.
     */
    public static final String FILE_NAME = "ED";
    public static final int BLOCK_SIZE = 256;

    // data item types
    private static final String HEADER_ITEM_TYPE = "EDHeader";
    private static final String HEADER_ITEM_DESCRIPTION =
            "DATEV FIBU / OPOS file definition: KNE Datendatei - Header";
    private static final String VERSION_ITEM_TYPE = "EDVersion";
    private static final String VERSION_ITEM_DESCRIPTION =
            "DATEV FIBU / OPOS file definition: KNE Datendatei - Version";
    private static final String TRANSACTION_ITEM_TYPE = "EDTransaction";
    private static final String TRANSACTION_ITEM_DESCRIPTION =
            "DATEV FIBU / OPOS file definition: KNE Datendatei - Vorlauf";
    private static final String CLIENT_SUM_ITEM_TYPE = "EDClientSum";
    private static final String CLIENT_SUM_ITEM_DESCRIPTION =
            "DATEV FIBU / OPOS file definition: KNE Datendatei - Summenfelder, Mandantensumme, Dateiende";

    /**
     * Constructed with true and applied first in parse, before the application number is known;
     * headerRecord then parses the full header of FIBU files.
     */
    private EDxxxxx_Header testRecord = new EDxxxxx_Header( true );
    private EDxxxxx_Header headerRecord = new EDxxxxx_Header( false );
    private EDxxxxx_Version versionRecord = new EDxxxxx_Version();
    private EDxxxxx_Transaction transactionRecord = new EDxxxxx_Transaction();
    private EDxxxxx_ClientSum clientSumRecord = new EDxxxxx_ClientSum();

    private DataItem headerData;
    private DataItem versionData;
    private List transactions = new ArrayList();
    private DataItem clientSumData;

    /**
     * Only the File constructor sets this; the other constructors leave it false.
     */
    private boolean fileExists = false;

    /**
     * Names saved files from a number, so a file is named after its position in the set, not after
     * the name it was read from.
     */
    private NumberFormat fileNameFormat = new DecimalFormat( "ED00000" );

    /**
     *
     * @param consultantNumber Beraternummer
     * @param clientNumber Mandant nummer
     * @param statementNumber Auswertungsnummer
     */
    public KneDataFile( int consultantNumber, int clientNumber, int statementNumber ) {
        createHeaderData( true );
        headerData.set( "ConsultantNumber", new Value( consultantNumber ) );
        headerData.set( "Client", new Value( clientNumber ) );
        headerData.set( "StatementNumber", new Value( statementNumber ) );
    }

    public KneDataFile( Reader file ) throws IOException, TextFormatException {
        parse( file );
    }

    public KneDataFile( File file ) throws IOException, TextFormatException {
        if ( file.exists() ) {
            fileExists = true;
            Reader reader = DatevEncoding.getReader( file );
            try {
                parse( reader );
            }
            finally {
                reader.close();
            }
        }
        else {
            createHeaderData( true );
        }
    }

    /**
     * parse passes false because the header fields come from the block instead of the defaults.
     */
    private void createHeaderData( boolean defaultValues ) {
        headerData = new IndexedItem(
                HEADER_ITEM_TYPE, HEADER_ITEM_DESCRIPTION );
        headerData.set( "Id", new Value( dateFormat.format( new Date( ids.newId() ) ) ), true );
        if ( defaultValues ) headerRecord.getDefaultValues( headerData );
    }

    private void createVersionData() {
        versionData = new IndexedItem(
                VERSION_ITEM_TYPE, VERSION_ITEM_DESCRIPTION );
        versionData.set( "Id", new Value( dateFormat.format( new Date( ids.newId() ) ) ), true );
        versionRecord.getDefaultValues( versionData );
    }

    /**
     * Returns an item holding only its Id; callers add it to transactions.
     */
    private DataItem createTransactionData() {
        DataItem transactionData = new IndexedItem(
                TRANSACTION_ITEM_TYPE, TRANSACTION_ITEM_DESCRIPTION );
        transactionData.set( "Id", new Value( dateFormat.format( new Date( ids.newId() ) ) ), true );
        return transactionData;
    }

    /**
     * parse passes false because a client-sum record read from the file fills every field.
     */
    private void createClientSumData( boolean defaultValues ) {
        clientSumData = new IndexedItem(
                CLIENT_SUM_ITEM_TYPE, CLIENT_SUM_ITEM_DESCRIPTION );
        clientSumData.set( "Id", new Value( dateFormat.format( new Date( ids.newId() ) ) ), true );
        if ( defaultValues ) {
            clientSumRecord.getDefaultValues( clientSumData );
        }
    }

    public static File getFile( File dir ) {
        return new File( dir, FILE_NAME );
    }

    /**
     * transactions is cleared, but versionData and clientSumData keep any earlier value; for a
     * non-FIBU file only the test header is read and later blocks are ignored.
     */
    public void parse( Reader file ) throws IOException, TextFormatException {

        char[] buffer = new char[BLOCK_SIZE];
        int read = file.read( buffer, 0, BLOCK_SIZE );
        if ( read != BLOCK_SIZE ) throw new IOException( "Invalid block size "
                + read + " <> " + BLOCK_SIZE );

        transactions.clear();

        createHeaderData( false );

        String input = new String( buffer );

        testRecord.parse( input, headerData );
        if ( isFibu() ) {

            // pos is the number of chars the header consumed; cutting input at pos leaves the
            // version record at position 0.
            int pos = headerRecord.parse( input, headerData );

            DateTime start = headerData.get( "DateFrom" ).dateTimeValue();
            DateTime end = headerData.get( "DateTo" ).dateTimeValue();

            input = input.substring( pos );
            createVersionData();
            pos = versionRecord.parse( input, versionData );

            input = input.substring( pos );
            // The rest of the first block after header and version holds the first records.
            readRecordsFromBlock( input, start, end );

            read = file.read( buffer, 0, BLOCK_SIZE );
            while ( read > 0 ) {

                if ( read != BLOCK_SIZE ) throw new IOException( "Invalid block size "
                        + read + " <> " + BLOCK_SIZE );

                input = new String( buffer );
                readRecordsFromBlock( input, start, end );

                read = file.read( buffer, 0, BLOCK_SIZE );

            }

        }

    }

    public boolean isFibu() {
        return headerData.get( "ApplicationNumber" ).stringValue().equals( "11" );
    }

    /**
     * Repeatedly recognises the record at the start of input by its first column, parses it and
     * cuts it off; anything unrecognised, such as NUL padding, ends the block.
     */
    private void readRecordsFromBlock( String input, DateTime start, DateTime end )
    throws TextFormatException {
        int pos = 0;
        // Passes the period end to the layout before any transaction in the block is parsed.
        transactionRecord.setContextDate( end.getTime() );
        boolean hasMore = true;
        while ( hasMore ) {

            if ( isTransaction( input ) ) {
                DataItem transactionData = createTransactionData();
                pos = transactionRecord.parse( input, transactionData );
                transactions.add( transactionData );

                /*
                 * Datum ohne Jahresangabe ergänzen.
                 */
                DateTime date = transactionData.get( "Date" ).dateValue();
                date = DateUtils.adjustYear( date, start, end );
                transactionData.set( "Date", new Value( date ) );
            }
            else if ( isClientEnd( input ) ) {
                // Each client-sum record replaces clientSumData, so only the last one read is
                // kept.
                createClientSumData( false );
                pos = clientSumRecord.parse( input, clientSumData );
            }
            else {
                hasMore = false;
            }
            // After a stop the rest of the block is left unread.
            if ( hasMore ) input = input.substring( pos );
        }
    }

    /**
     * True only when the first column matches at index 0, not further into the block.
     */
    private boolean isTransaction( String input ) {
        return transactionRecord.getColumn( 0 ).find( input, 0 ) == 0;
    }

    private boolean isClientEnd( String input ) {
        return clientSumRecord.getColumn( 0 ).find( input, 0 ) == 0;
    }

    /**
     * Writes all records of the data file blockwise.
     * To write the data file into a directory, use {@link #saveTo(File, int)}.
     * @param file
     * @throws IOException 
     * @throws TextFormatException 
     */
    public void save( Writer file ) throws IOException, TextFormatException {
        // For a non-FIBU file createRecords returns an empty list.
        List records = createRecords();
        FixedFileUtils.writeBlockwise( file, records,
                BLOCK_SIZE, NULL_CHAR,
                StringUtils.repeat( NULL_CHAR, 6 ) );
    }

    /**
     * Order is header, version, transactions, client sum; versionData and clientSumData must be
     * set, which parse, the getters or revalidate ensure.
     */
    private List createRecords() throws TextFormatException {
        List records = new ArrayList();
        if ( isFibu() ) {
            records.add( headerRecord.format( headerData ) );
            records.add( versionRecord.format( versionData ) );
            for ( Iterator i = transactions.iterator(); i.hasNext(); ) {
                DataItem transactionData = (DataItem) i.next();
                records.add( transactionRecord.format( transactionData ) );
            }
            // ClientEnd is set to "z" every time, even if the parsed record held another value.
            clientSumData.set( "ClientEnd", new Value( "z" ) );
            records.add( clientSumRecord.format( clientSumData ) );
        }
        return records;
    }

    public void saveTo( File targetDir, int fileNumber )
    throws IOException, TextFormatException {
        // The writer is closed even when save throws.
        Writer writer = DatevEncoding.getWriter( new File( targetDir, createFileName( fileNumber ) ) );
        try {
            save( writer );
        }
        finally {
            writer.close();
        }
    }

    /**
     * saveTo uses this with the position passed by KneSet, which also sets the control entry's
     * FileNumber.
     */
    public String createFileName( int fileNumber ) {
        return fileNameFormat.format( fileNumber );
    }

    /**
     * This is the header data item.
     */
    public DataItem getHeaderData() {
        return headerData;
    }

    public boolean exists() {
        return fileExists;
    }

    /**
     * Returns null when baseDir cannot be listed, and the order of the names is not guaranteed.
     */
    public static File[] getFiles( File baseDir ) {
        return baseDir.listFiles( FileUtils.regexFilter( "ED\\d+" ) );
    }

    /**
     * Live list, so addTransaction and external changes both reach save and revalidate.
     */
    public List getTransactions() {
        return transactions;
    }

    public DataItem getVersionData() {
        if ( versionData == null ) createVersionData();
        return versionData;
    }

    public DataItem getClientSumData() {
        if ( clientSumData == null ) createClientSumData( true );
        return clientSumData;
    }

    /**
     * Takes DataMediumNumber from the control header and fills the missing text fields, then makes
     * sure version and client-sum items exist so createRecords can format them.
     */
    public void revalidate( KneControlFile controlFile ) {
        getHeaderData();
        headerData.set( "DataMediumNumber", controlFile.getHeaderData().get( "DataMediumNumber" ) );
        setIfNull( headerData, "ShortName", new Value( "PR" ) );
        setIfNull( headerData, "Password", new Value( "" ) );
        setIfNull( headerData, "ApplicationInfo", new Value( "" ) );
        setIfNull( headerData, "InputInfo", new Value( "" ) );
        getVersionData();
        getClientSumData();
        DateTime minDate = null;
        DateTime maxDate = null;
        double sum = 0;
        for ( Iterator i = transactions.iterator(); i.hasNext(); ) {
            DataItem transaction = ( DataItem ) i.next();
            DateTime date = transaction.get( "Date" ).dateValue();
            // With no transactions, minDate and maxDate stay null and both header dates are set
            // from null.
            if ( minDate == null || date.compare( minDate ) < 0 )
                minDate = date;
            if ( maxDate == null || date.compare( maxDate ) > 0 )
                maxDate = date;
            if ( isFibu() ) {
                sum += transaction.get( "Turnover" ).doubleValue();
            }
        }
        headerData.set( "DateFrom", new Value( minDate ) );
        headerData.set( "DateTo", new Value( maxDate ) );
        // For turnovers 100 and -250 the sum is -150, so ClientSumPositive becomes false and
        // ClientSum becomes 150.
        if ( isFibu() ) {
            clientSumData.set( "ClientSumPositive", new Value( sum >= 0 ) );
            clientSumData.set( "ClientSum", new Value( Math.abs( sum ) ) );
            clientSumData.set( "ClientEnd", new Value( "z" ) );
        }
    }

    /**
     * Only a field whose get returns null is filled; an existing empty value stays.
     */
    private void setIfNull( DataItem item, String field, Value value ) {
        if ( item.get( field ) == null )
            item.set( field, value );
    }

    /**
     * Formats every record to count the blocks; the IOException from counting is wrapped because
     * this signature declares only TextFormatException.
     */
    public int countBlocks() throws TextFormatException {
        List records = createRecords();
        try {
            return FixedFileUtils.countBlocks( records,
                    BLOCK_SIZE, NULL_CHAR,
                    StringUtils.repeat( NULL_CHAR, 6 ) );
        }
        catch ( IOException ex ) {
            throw new RuntimeException( "Error while counting blocks", ex );
        }
    }

    /**
     * The FIBU branch needs versionData and clientSumData to be set.
     */
    public String debug() {
        List result = new ArrayList();
        result.add( headerData.debug() );
        if ( isFibu() ) {
            result.add( versionData.debug() );
            for ( Iterator i = transactions.iterator(); i.hasNext(); ) {
                DataItem transaction = ( DataItem ) i.next();
                result.add( transaction.debug() );
            }
            result.add( clientSumData.debug() );
        }
        else {
            result.add( "Cannot debug non FIBU records yet." );
        }
        return CollectionUtils.toString( result, "\n" );
    }

    /**
     * A null transactionKey leaves that field unset, and date is stored as given without the year
     * adjustment parse applies.
     */
    public DataItem addTransaction(
            double turnover, Integer transactionKey, int contraAccount,
            DateTime date, int account, String currency ) {
        DataItem transaction = createTransactionData();
        transaction.set( "Turnover", new Value( turnover ) );
        if ( transactionKey != null )
            transaction.set( "TransactionKey", new Value( transactionKey.intValue() ) );
        transaction.set( "ContraAccount", new Value( contraAccount ) );
        transaction.set( "Date", new Value( date ) );
        transaction.set( "Account", new Value( account ) );
        transaction.set( "TurnoverCurrency", new Value( currency ) );

        transactions.add( transaction );

        return transaction;
    }

}
