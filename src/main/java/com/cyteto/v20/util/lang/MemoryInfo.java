/*
 * Takes a snapshot of JVM heap figures and formats used memory against the maximum heap as a
 * fixed-width line with a percentage and progress bar.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.util.StringUtils;

public class MemoryInfo {

    private long total;
    private long free;
    private long max;
    private long used;
    private long timestamp;

    public MemoryInfo( long timestamp ) {
        this.timestamp = timestamp;
        Runtime rt = Runtime.getRuntime();
        total = rt.totalMemory();
        free = rt.freeMemory();
        max = rt.maxMemory();
        // Used is the allocated heap minus its free part, so heap the JVM has not yet claimed is
        // not counted.
        used = total - free;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MemorySize getTotal() {
        return new MemorySize( total );
    }

    public MemorySize getFree() {
        return new MemorySize( free );
    }

    public MemorySize getMax() {
        return new MemorySize( max );
    }

    public MemorySize getUsed() {
        return new MemorySize( used );
    }

    public float getPercentUsed() {
        // The percentage is against max, not total: 256 MB used of a 1024 MB max gives 25.0.
        return ( float ) used / max * 100;
    }

    @Override
    public String toString() {
        // The int cast truncates, so 25.9 shows as 25 in both the text and the bar.
        int percent = ( int ) getPercentUsed();

        return
            "Memory " + fit(
                getUsed(), 9
            ) + " used of " + fit( getMax(), 9 ) + " (" + fit( percent, 3 ) + "% [" + StringUtils.progressBar(
                percent,
                20,
                '*',
                '_'
            ) + "] )";
    }


    private String fit( Object text, int width ) {
        String s = "          " + text;
        return s.substring( s.length() - width );
    }

}
