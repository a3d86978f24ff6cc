/*
 * Holds 1024-based unit constants and turns byte counts into rounded unit values and readable
 * text, including a heap summary of the running JVM. humanReadable picks the largest unit that
 * does not exceed the count, while gigaBytes and megaBytes return numbers.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.NumberUtils;

public class MemoryUtils {

    public static long kB = 1024;
    /**
     * Each unit is 1024 times the previous one, and TB, 1024^4, fits in a long.
     */
    public static long MB = 1024 * kB;
    public static long GB = 1024 * MB;
    public static long TB = 1024 * GB;


    public static String humanReadable( long bytes ) {

        // The sign is kept apart so the unit is chosen on the magnitude.
        String sign = bytes < 0 ? "-" : "";
        bytes = Math.abs( bytes );

        // Units are tried from largest down: 1536 bytes fails the TB, GB and MB tests and becomes
        // 1.5 kB, rounded with precision 2 before formatting.
        if ( bytes >= TB ) {
            return sign + NumberUtils.formatNumber(
                Value.round(
                    ( double ) bytes / TB, 2
                )
            ) + " TB";
        } else if ( bytes >= GB ) {
            return sign + NumberUtils.formatNumber(
                Value.round(
                    ( double ) bytes / GB, 2
                )
            ) + " GB";
        } else if ( bytes >= MB ) {
            return sign + NumberUtils.formatNumber(
                Value.round(
                    ( double ) bytes / MB, 2
                )
            ) + " MB";
        } else if ( bytes >= kB ) {
            return sign + NumberUtils.formatNumber(
                Value.round(
                    ( double ) bytes / kB, 2
                )
            ) + " kB";
        } else {
            // Counts below 1024 are shown unscaled and unrounded.
            return sign + NumberUtils.formatNumber( bytes ) + " B";
        }
    }


    public static double gigaBytes( long bytes ) {
        return gigaBytes( bytes, 2 );
    }


    public static double gigaBytes( long bytes, int precision ) {
        return Value.round( ( double ) bytes / GB, precision );
    }


    public static double megaBytes( long bytes ) {
        return megaBytes( bytes, 2 );
    }


    public static double megaBytes( long bytes, int precision ) {
        return Value.round( ( double ) bytes / MB, precision );
    }

    /**
     * Get current "meminfo" string:
     * used/total (max). All values in Megabyte, rounded to 0 digits.
     */
    public static String getMeminfoString() {
        long total = Runtime.getRuntime().totalMemory();
        long max = Runtime.getRuntime().maxMemory();
        long free = Runtime.getRuntime().freeMemory();
        long used = total - free;

        // Each figure is rounded to whole megabytes and cast to int, giving used/total(max) MB.
        return
            NumberUtils.formatInt(
                ( int ) megaBytes( used, 0 )
            ) + "/" + NumberUtils.formatInt(
                ( int ) megaBytes( total, 0 )
            ) + "(" + NumberUtils.formatInt(
                ( int ) megaBytes( max, 0 )
            ) + ") MB";
    }


    public static int sizeof( ObjectFactory factory ) {
        // Sizeof allocates many objects from the factory and divides the heap growth by their
        // count.
        return Sizeof.sizeof( factory );
    }

}
