/*
 * Wraps a byte count and converts it to kB, MB, GB or TB using MemoryUtils' 1024-based units; 1536
 * bytes gives getKB() 1.5.
 */
package com.cyteto.v20.util.lang;

public class MemorySize {

    private long bytes;


    public MemorySize( long bytes ) {
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }

    public float getKB() {
        // The float cast keeps the fraction that integer division would drop.
        return ( float ) bytes / MemoryUtils.kB;
    }

    public float getMB() {
        return ( float ) bytes / MemoryUtils.MB;
    }

    public float getGB() {
        return ( float ) bytes / MemoryUtils.GB;
    }

    public float getTB() {
        return ( float ) bytes / MemoryUtils.TB;
    }

    @Override
    public String toString() {
        return MemoryUtils.humanReadable( bytes );
    }
}
