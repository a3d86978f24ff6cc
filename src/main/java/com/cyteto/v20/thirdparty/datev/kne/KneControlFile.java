/*
 * Reads and writes the fixed-block control file of a KNE set, named EV01. The file holds one
 * 128-char header block followed by one 128-char block per entry. The directory constructor parses
 * an existing file, or else builds a header from record defaults plus the consultant number and
 * name. parse turns blocks into DataItems through the EV01_Header and EV01_Entry layouts, and save
 * formats them back in the same order. revalidate rebuilds every entry from the FIBU data files of
 * a KneSet and copies their header, version data and block counts, so those data files should be
 * revalidated first, as KneSet.revalidate does.
 */
package com.cyteto.v20.thirdparty.datev.kne;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.IndexedItem;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.thirdparty.datev.DatevEncoding;
import com.cyteto.v20.thirdparty.datev.kne.records.EV01_Entry;
import com.cyteto.v20.thirdparty.datev.kne.records.EV01_Header;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SimpleIdGenerator;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class KneControlFile {

    // generate unique ids
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss-SSS" );
    /**
     * Per-instance generator, so Ids are unique only within this object.
     */
    SimpleIdGenerator ids = new SimpleIdGenerator();

    public static final String FILE_NAME = "EV01";
    /**
     * Each header and entry record occupies exactly this many chars; parse rejects any block read
     * with a different length.
     */
    public static final int BLOCK_SIZE = 128;

    // data item types
    private static final String HEADER_ITEM_TYPE = "EV01Header";
    private static final String HEADER_ITEM_DESCRIPTION =
            "DATEV FIBU / OPOS file definition: KNE Verwaltungsdatei - Header";
    private static final String ENTRY_ITEM_TYPE = "EV01Entry";
    private static final String ENTRY_ITEM_DESCRIPTION =
            "DATEV FIBU / OPOS file definition: KNE Verwaltungsdatei - Vorlauf";

    /**
     * One layout object per record kind, reused to parse and format the header and every entry.
     */
    private EV01_Header headerRecord = new EV01_Header();
    private EV01_Entry entryRecord = new EV01_Entry();

    private DataItem headerData;
    /**
     * DataItems in file order; save writes them in this order, and revalidate renumbers them from
     * 1.
     */
    private List entries = new ArrayList();

    private File file;
    private int consultantNumber;
    private String consultantName;
    
    /**
     * The file is dir/EV01; if it is absent, nothing is read and the object starts with a default
     * header and no entries.
     */
    public KneControlFile(
            File dir,
            int consultantNumber,
            String consultantName )
    throws IOException, TextFormatException {
        this.consultantNumber = consultantNumber;
        this.consultantName = consultantName;
        this.file = getFile( dir );
        if ( file.exists() ) {
            // The reader is closed in the finally block even when parse throws.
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
     * Replaces headerData with a fresh item; parse passes false because every field then comes
     * from the file instead of the defaults.
     */
    private void createHeaderData( boolean defaultValues ) {
        headerData = new IndexedItem(
                HEADER_ITEM_TYPE, HEADER_ITEM_DESCRIPTION );
        headerData.set( "Id", new Value( dateFormat.format( new Date( ids.newId() ) ) ), true );
        if ( defaultValues ) {
            headerRecord.getDefaultValues( headerData );
            headerData.set( "ConsultantNumber", new Value( consultantNumber ) );
            headerData.set( "ConsultantName", new Value( consultantName ) );
        }
    }

    public static File getFile( File dir ) {
        return new File( dir, FILE_NAME );
    }

    /**
     * Parses a stream with no file behind it, so the file field, consultant number and name stay
     * unset; exists, getFile and saveTo rely on the directory constructor.
     */
    public KneControlFile( Reader file ) throws IOException, TextFormatException {
        parse( file );
    }

    /**
     * The first block must be a full header; reading -1 or a short count raises IOException before
     * any state changes.
     */
    public void parse( Reader file ) throws IOException, TextFormatException {

        char[] buffer = new char[BLOCK_SIZE];
        int read = file.read( buffer, 0, BLOCK_SIZE );
        if ( read != BLOCK_SIZE ) throw new IOException( "Invalid block size "
                + read + " <> " + BLOCK_SIZE );

        createHeaderData( false );
        headerRecord.parse( new String( buffer ), headerData );

        // Cleared so that parsing again replaces the entries instead of appending to them.
        entries.clear();
        read = file.read( buffer, 0, BLOCK_SIZE );
        // Each further full block becomes one entry until read returns 0 or -1, and a trailing
        // partial block raises IOException.
        while ( read > 0 ) {

            if ( read != BLOCK_SIZE ) throw new IOException( "Invalid block size "
                    + read + " <> " + BLOCK_SIZE );

            DataItem entry =
                new IndexedItem( ENTRY_ITEM_TYPE, ENTRY_ITEM_DESCRIPTION );
            entry.set( "Id", new Value( ids.newId() ), true );
            entryRecord.parse( new String( buffer ), entry );
            entries.add( entry );
            
            read = file.read( buffer, 0, BLOCK_SIZE );

        }

    }

    /**
     * Writes the header record and all entry records of the control file.
     * To write the control file into a directory, use {@link #saveTo(File)}.
     * @param file
     * @throws IOException 
     * @throws TextFormatException 
     */
    public void save( Writer file ) throws IOException, TextFormatException {
        file.write( headerRecord.format( headerData ) );
        for ( Iterator i = entries.iterator(); i.hasNext(); ) {
            DataItem entry = (DataItem) i.next();
            file.write( entryRecord.format( entry ) );
        }
    }

    /**
     * Writes under this file's own name into targetDir. The writer is closed also when save throws.
     */
    public void saveTo( File targetDir )
    throws IOException, TextFormatException {
        Writer writer = DatevEncoding.getWriter( new File( targetDir, file.getName() ) );
        try {
            save( writer );
        }
        finally {
            writer.close();
        }
    }

    /**
     * This is the header data item.
     */
    public DataItem getHeaderData() {
        return headerData;
    }

    /**
     * Returns the live list, so callers' changes affect what save writes.
     */
    public List getEntries() {
        return entries;
    }

    /**
     * Creates a SimpleItem with no Id, unlike parsed entries, and the caller fills its fields.
     */
    public DataItem addEntry() {
        DataItem item = new SimpleItem( ENTRY_ITEM_TYPE, ENTRY_ITEM_DESCRIPTION );
        entries.add( item );
        return item;
    }

    /**
     * Checks the disk at call time, so the result can change after saveTo writes the file.
     */
    public boolean exists() {
        return file.exists();
    }
    
    public File getFile() {
        return file;
    }

    public void clearEntries() {
        entries.clear();
    }

    public String debug() {
        List result = new ArrayList();
        result.add( headerData.debug() );
        for ( Iterator i = entries.iterator(); i.hasNext(); ) {
            DataItem entry = (DataItem) i.next();
            result.add( entry.debug() );
        }
        return CollectionUtils.toString( result, "\n" );
    }

    /**
     * Helper method. see {@link KneSet#revalidate()}
     */
    public void revalidate( KneSet kneSet, List dataFiles )
    throws TextFormatException {
        // Copies dataFiles first because KneSet passes its own list, which clearDataFiles empties
        // before the loop reads it.
        int dataFileCount = 0;
        clearEntries();
        List oldDataFiles = new ArrayList( dataFiles );
        kneSet.clearDataFiles();
        for ( int i = 0; i < oldDataFiles.size(); i++ ) {
            KneDataFile dataFile = (KneDataFile) oldDataFiles.get( i );
            // Non-FIBU files are dropped from the set; with [FIBU, other, FIBU] the two kept files
            // get entries 1 and 2.
            if ( dataFile.isFibu() ) {
                dataFile.revalidate( this );
                DataItem entry = addEntry();
                // numbered like the kept data files when they are saved
                fillEntryData( dataFile, entry, dataFileCount + 1 );
                kneSet.addDataFile( dataFile );
                ++dataFileCount;
            }
        }
        // Because numbering runs from 1 to the count, both header fields get the same value, for
        // example 2 in the case above.
        getHeaderData().set( "DataFileCount", new Value( dataFileCount ) );
        getHeaderData().set( "LastDataFileNumber", new Value( dataFileCount ) );
    }

    /**
     * Copies the data file's header fields into the entry, taking the header's Client field as
     * ClientNumber, and sets ProcessingMarker and LastPrimaNotaPage to fixed values.
     */
    private void fillEntryData(
            KneDataFile dataFile, DataItem entry, int fileNumber )
    throws TextFormatException {
        DataItem dataFileHeader = dataFile.getHeaderData();
        entry.set( "ProcessingMarker", new Value( true ) );
        entry.set( "FileNumber", new Value( fileNumber ) );
        entry.set( "ApplicationNumber", dataFileHeader.get( "ApplicationNumber" ) );
        entry.set( "ShortName", dataFileHeader.get( "ShortName" ) );
        entry.set( "ConsultantNumber", dataFileHeader.get( "ConsultantNumber" ) );
        entry.set( "ClientNumber", dataFileHeader.get( "Client" ) );
        entry.set( "StatementNumber", dataFileHeader.get( "StatementNumber" ) );
        entry.set( "DateFrom", dataFileHeader.get( "DateFrom" ) );
        entry.set( "DateTo", dataFileHeader.get( "DateTo" ) );
        entry.set( "PrimaNotaPage", dataFileHeader.get( "PrimaNotaPage" ) );
        entry.set( "Password", dataFileHeader.get( "Password" ) );
        entry.set( "LastPrimaNotaPage", new Value( 1 ) );
        DataItem versionData = dataFile.getVersionData();
        // VersionId joins the version fields and their separators in the order VersionNumber,
        // Separator3, TrackedAccountNumberLength, Separator5, StoredAccountNumberLength,
        // Separator7, ProductShortName.
        String versionId = versionData.get( "VersionNumber" ).stringValue();
        versionId += versionData.get( "Separator3" ).stringValue();
        versionId += versionData.get( "TrackedAccountNumberLength" ).stringValue();
        versionId += versionData.get( "Separator5" ).stringValue();
        versionId += versionData.get( "StoredAccountNumberLength" ).stringValue();
        versionId += versionData.get( "Separator7" ).stringValue();
        versionId += versionData.get( "ProductShortName" ).stringValue();
        entry.set( "VersionId", new Value( versionId ) );
        // countBlocks formats every record of the data file again to measure the length it will
        // have when saved.
        entry.set( "LastBlockNumber", new Value( dataFile.countBlocks() ) );
    }

    
}
