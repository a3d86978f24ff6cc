/*
 * Makes string ids from a millisecond time and a counter, joined by sep, that never repeat within
 * one instance.
 */
package com.cyteto.v20.util;

public class SimpleFastIdGenerator {


    private long lastUidNumber = 0;
    
    private int uidSubNumber;
    
    private char sep;


    public SimpleFastIdGenerator() {
        this( '-' );
    }


    public SimpleFastIdGenerator( char sep ) {
        this.sep = sep;
    }


    public synchronized String newId() {
        long uidNumber = System.currentTimeMillis();
        return newId( uidNumber );
    }


    /**
     * A time earlier than the last one becomes last+1 with counter 0, an equal time bumps the
     * counter, and a later time resets it. Example with '-': 1000 gives 1000-0, 1000 again gives
     * 1000-1, then 999 gives 1001-0.
     */
    public synchronized String newId( long systemTimeMillis ) {

        if( systemTimeMillis < lastUidNumber ) {
            systemTimeMillis = lastUidNumber + 1;
            uidSubNumber = 0;
        } else if( systemTimeMillis == lastUidNumber ) {
            uidSubNumber++;
        } else {
            uidSubNumber = 0;
        }

        lastUidNumber = systemTimeMillis;

        return "" + systemTimeMillis + sep + uidSubNumber;
    }


}
