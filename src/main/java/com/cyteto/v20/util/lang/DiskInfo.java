/*
 * Takes a snapshot of disk space for the directory resolved from "." and formats it as a
 * fixed-width line with a percentage and progress bar.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.StringUtils;

import java.io.File;

public class DiskInfo {

    private long timestamp;
    private long total;
    private long used;
    private long free;


    public DiskInfo( long timestamp ) {
        this.timestamp = timestamp;
        File baseDir = new File( Fullname.fullname( "." ) );
        total = baseDir.getTotalSpace();
        free = baseDir.getUsableSpace();
        // Used is total minus usable space, so it also counts space this JVM cannot use.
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

    public MemorySize getUsed() {
        return new MemorySize( used );
    }

    public float getPercentUsed() {
        // The float cast avoids integer division: 50 GB used of 200 GB gives 25.0.
        return ( float ) used / total * 100;
    }

    @Override
    public String toString() {
        int percent = ( int ) getPercentUsed();

        return
            "Disk   " + fit( getUsed(), 9 ) + " used of " + fit(
                getTotal(), 9
            ) + " (" + fit( percent, 3 ) + "% [" + StringUtils.progressBar(
                percent, 20, '#', '_'
            ) + "] )";
    }

    private String fit( Object text, int width ) {
        // Pads with ten spaces and keeps the last width characters: "7 GB" at width 9 gets five
        // leading spaces, and longer text loses its left part.
        String s = "          " + text;
        return s.substring( s.length() - width );
    }

}
