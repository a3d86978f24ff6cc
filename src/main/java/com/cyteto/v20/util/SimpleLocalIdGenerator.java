package com.cyteto.v20.util;

/**
 * Returns a local ID starting from 1.
 */
public class SimpleLocalIdGenerator {


    private long id = 0L;


    /**
     * The counter is per instance and starts again at 1 for every new generator.
     */
    public synchronized long newId() {
        id++;
        return id;
    }


}
