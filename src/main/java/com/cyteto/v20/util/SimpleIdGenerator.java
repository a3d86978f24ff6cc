/*
 * Hands out strictly increasing long ids based on milliseconds and acts as its own default clock.
 */
package com.cyteto.v20.util;

public class SimpleIdGenerator implements SystemClock {
    
    
    private long lastId = -1L;
    

    public synchronized long newId() {
        return newId( this );
    }
    
    
    /**
     * A clock behind the last id gets last+1, and a clock equal to it is polled with yields until
     * it moves. Example: last id 1000 and clock 1000 wait for 1001.
     */
    public synchronized long newId( final SystemClock clock ) {
        long newId = clock.currentTimeMillis();
        if( newId < lastId ) {
            newId = lastId + 1L;
        } else {
            while( newId == lastId ) {
                Thread.yield();
                newId = clock.currentTimeMillis();
            }
        }
        lastId = newId;
        return newId;
    }


    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }


}
