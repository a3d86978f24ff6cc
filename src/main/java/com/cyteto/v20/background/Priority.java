/*
 * Ranks task urgency: declaration order decides queue order, VERY_HIGH first, and each level maps
 * to a Java thread priority for the worker thread.
 */
package com.cyteto.v20.background;

public enum Priority implements Comparable<Priority> {

    VERY_HIGH,
    HIGH,
    STANDARD,
    LOW,
    VERY_LOW;

    /**
     * From VERY_HIGH down this gives 10, 7, 5, 3 and 1; STANDARD falls through to NORM_PRIORITY.
     */
    public int getJavaPriority() {
        if ( this == VERY_HIGH ) {
            return Thread.MAX_PRIORITY;
        }
        if ( this == HIGH ) {
            return 7;
        }
        if ( this == LOW ) {
            return Thread.MIN_PRIORITY + 2;
        }
        if ( this == VERY_LOW ) {
            return Thread.MIN_PRIORITY;
        }
        return Thread.NORM_PRIORITY;
    }

}
