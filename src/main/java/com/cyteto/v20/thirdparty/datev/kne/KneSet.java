/*
 * Groups one EV01 control file and its ED data files, read from sourceDir and written to
 * targetDir, which the three-argument constructor makes the same. save revalidates first: each
 * data file recomputes its header and sums, then the control file rebuilds its entries and drops
 * non-FIBU data files from this set's list. The files are then written with data file names
 * numbered from 1 in list order, matching the control entries.
 */
package com.cyteto.v20.thirdparty.datev.kne;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.util.CollectionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KneSet {

    private File sourceDir;
    private File targetDir;
    /**
     * Its order sets the file numbers on save; KneControlFile.revalidate empties and refills this
     * same list.
     */
    private List dataFiles;
    private KneControlFile controlFile;
    private int consultantNumber;
    private String consultantName;
    
    public KneSet( File sourceDir, File targetDir,
            int consultantNumber, String consultantName )
    throws TextFormatException, IOException {
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        this.consultantNumber = consultantNumber;
        this.consultantName = consultantName;
        reload();
    }

    /**
     * Opens a KNE set from baseDir.
     *
     * If baseDir contains no control file (EV01), a new one will be created.
     * @param baseDir
     * @throws com.cyteto.v20.datastore.text.TextFormatException
     * @throws java.io.IOException
     */
    public KneSet( File baseDir, int consultantNumber, String consultantName )
    throws TextFormatException, IOException {
        this( baseDir, baseDir, consultantNumber, consultantName );
    }

    /**
     * reload in the constructor already sets controlFile, so a new one is built here only while it
     * is null.
     */
    public KneControlFile getControlFile() throws TextFormatException, IOException {
        if ( controlFile == null )
            controlFile = new KneControlFile( sourceDir, consultantNumber, consultantName );
        return controlFile;
    }

    public List getDataFiles() throws TextFormatException, IOException {
        if ( dataFiles == null )
            reload();
        return dataFiles;
    }

    /**
     * Rereads everything from sourceDir and discards unsaved changes; if the directory cannot be
     * listed, the list stays empty.
     */
    private void reload() throws TextFormatException, IOException {
        controlFile = new KneControlFile( sourceDir, consultantNumber, consultantName );
        dataFiles = new ArrayList();
        File[] files = KneDataFile.getFiles( sourceDir );
        for ( int i = 0; files != null && i < files.length; i++ ) {
            dataFiles.add( new KneDataFile( files[i] ) );
        }
    }

    /**
     * Removes by position, and revalidate then renumbers the remaining files.
     */
    public void removeFile( int index ) throws TextFormatException {
        dataFiles.remove( index );
        revalidate();
    }

    /**
     * Data files go first so the control entries copy their updated headers and block counts.
     */
    public void revalidate() throws TextFormatException {
        for ( int i = 0; i < dataFiles.size(); i++ ) {
            ( ( KneDataFile ) dataFiles.get( i ) ).revalidate( controlFile );
        }
        controlFile.revalidate( this, dataFiles );
    }

    public void save() throws IOException, TextFormatException {
        revalidate();
        controlFile.saveTo( targetDir );
        // Position i is saved as number i + 1, the same number the control entry got from
        // revalidate.
        for ( int i = 0; i < dataFiles.size(); i++ ) {
            ( ( KneDataFile ) dataFiles.get( i ) ).saveTo( targetDir, i + 1 );
        }
    }

    public String debug() {
        List result = new ArrayList();
        result.add( controlFile.debug() );
        for ( Iterator i = dataFiles.iterator(); i.hasNext(); ) {
            KneDataFile dataFile = ( KneDataFile ) i.next();
            result.add( dataFile.debug() );
        }
        return CollectionUtils.toString( result, "\n" );
    }

    /**
     * Only in memory until save, and dropped by revalidate unless its header reports FIBU.
     */
    public KneDataFile addDataFile( int consultantNumber, int clientNumber, int statementNumber ) {
        KneDataFile dataFile = new KneDataFile( consultantNumber, clientNumber, statementNumber );
        dataFiles.add( dataFile );
        return dataFile;
    }

    /**
     * Called by KneControlFile.revalidate before it adds back the files it keeps.
     */
    public void clearDataFiles() {
        dataFiles.clear();
    }

    public void addDataFile( KneDataFile dataFile ) {
        dataFiles.add( dataFile );
    }

}
