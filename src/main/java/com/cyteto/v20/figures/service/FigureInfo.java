/*
 * Adds up, for one named figure, how many times it was measured and the total duration. The count
 * method is synchronized so that concurrent calls don't lose updates.
 */
package com.cyteto.v20.figures.service;

public class FigureInfo {

	
	
    private String name;
    
    private int count;
    
    private long duration;
    
    
    
    public FigureInfo( String name ) {
        count = 0;
        duration = 0L;
        this.name = name;
    }
    
    
    
    public synchronized void count( long duration ) {
        count++;
        this.duration += duration;
    }
    
    
    
    public String toString() {
        // Duration is treated as milliseconds: 3 calls totalling 4500 give "3 / 4s / 1500ms", the
        // seconds truncated by integer division.
        return name + " [count / duration / average]: " + count + " / " + duration / 1000 + "s / " + duration / count + "ms";
    }
    
    
    
    public long getAverageDuration() {
        // Integer division by count, so count must have run at least once before this is read.
        return duration / count;
    }
    
}
