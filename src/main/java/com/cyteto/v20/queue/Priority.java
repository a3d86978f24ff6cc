/*
 * Task priority levels, declared from most to least urgent, so ordinal order is queue order and
 * lower ordinals are taken first.
 */
package com.cyteto.v20.queue;

public enum Priority implements Comparable<Priority> {


    VERY_HIGH,
    HIGH,
    STANDARD,
    LOW,
    VERY_LOW;


    /**
     * Maps the levels to Java thread priorities 10, 7, 5, 3 and 1, from VERY_HIGH down to
     * VERY_LOW.
     */
    public int getJavaPriority() {

        if( this == VERY_HIGH ) {
            return Thread.MAX_PRIORITY;
        } else if( this == HIGH ) {
            return 7;
        } else if( this == LOW ) {
            return 3;
        } else if( this == VERY_LOW ) {
            return Thread.MIN_PRIORITY;
        } else {
            return Thread.NORM_PRIORITY;
        }

    }


}
