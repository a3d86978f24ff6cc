package com.cyteto.v20.flyer2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.lang.MemoryUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Statistics about a File Manager completely pre calculating all relevant variables.
 *
 * Counting is a lengthy process - the manager will allow at most one process at a time.
 */
public class FlyerStatistics {


    /**
     * Last computed statistics, shared by all callers and replaced only while the permit is held.
     */
    private static FlyerStatistics stats;

    /**
     * A single permit, so at most one count runs at a time.
     */
    private static Semaphore permit = new Semaphore( 1, false );


    /**
     * To prevent waiting threads from waiting too long, this method will wait at most
     * 10 seconds. If the process to gather statistics is running longer, the old statistics
     * will be returned. This will only happen if the flyer is very large and different threads
     * request the statistics multiple times in short time periods.
     *
     * Return statistics, newly gathered, if older than maxAge, or else cached, older statistics.
     */
    public static FlyerStatistics get( Flyer flyer, long maxAge, TimeUnit unit ) {
        if (flyer == null) {
            return null;
        }
        try {
            // Waits up to 10 seconds, then returns the cached statistics, which are null before
            // the first count.
            if ( !permit.tryAcquire( 10, TimeUnit.SECONDS ) ) {
                return stats;
            }
        } catch ( InterruptedException ex ) {
            return stats;
        }
        try {
            // Recounts when there are no statistics or they are older than maxAge, e.g. maxAge 5
            // minutes means older than 300000 ms.
            if ( stats == null || stats.getTimestamp() < System.currentTimeMillis() - unit.toMillis( maxAge ) ) {
                Folder root = flyer.getRoot();
                FlyerStatistics newStats = new FlyerStatistics();
                newStats.count( root );
                newStats.finish();
                // Published only after finish(), so callers never see a half-counted object.
                stats = newStats;
            }
            return stats;
        } finally {
            // Released in finally so a failing count cannot block later callers.
            permit.release();
        }
    }


    private long generationTime;


    private void finish() {
        // timestamp is set at construction, so this measures from creation to the end of counting.
        generationTime = System.currentTimeMillis() - timestamp;
    }


    /**
     * Time in milliseconds to create the flyer statistics.
     */
    public long getGenerationTime() {
        return generationTime;
    }


    /**
     * Recursive walk. A folder whose file system cannot be read is still counted, and its
     * subfolders are still walked.
     */
    private void count( Folder folder ) {
        folderCount++;
        FileSystem filesystem = null;
        try {
            filesystem = folder.getFileSystem( false );
        } catch (Exception ex) {
            BSM.fatal( ex, "Problem accessing flyer folder" );
        }
        if ( filesystem != null ) {
            for ( FileHistory fileHistory : filesystem ) {
                fileCount++;
                fileRevisionCount += fileHistory.size();
                for ( FileRevision fileRevision : fileHistory ) {
                    storageSize += fileRevision.getFileSize();
                }
            }
        }
        for ( Folder subFolder : folder.getFolders( false ) ) {
            count( subFolder );
        }
    }


    private long folderCount;
    private long fileCount;
    private long fileRevisionCount;
    private long storageSize;


    /**
     * Count of folders in backend.
     */
    public long getFolderCount() {
        return folderCount;
    }


    /**
     * Return count of file histories in backend.
     */
    public long getFileCount() {
        return fileCount;
    }


    /**
     * Read only property with sum of revision counts of all file histories.
     */
    public long getFileRevisionCount() {
        return fileRevisionCount;
    }


    /**
     * Retrun the storage size.
     */
    public long getStorageSize() {
        return storageSize;
    }


    /**
     * Read only property, human readable storage size property.
     */
    public String getStorageSizeDisplay() {
        return MemoryUtils.humanReadable( storageSize );
    }


    /**
     * Set when the object is constructed; get() compares it against maxAge.
     */
    private long timestamp = System.currentTimeMillis();


    /**
     * The timestamp when the object was created.
     */
    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Human readable date and time of timestamp.
     */
    public String getTimestampDisplay() {
        return new DateTime( timestamp ).getDateTimeString();
    }

}
