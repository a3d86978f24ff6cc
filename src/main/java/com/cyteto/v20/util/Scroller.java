/*
 * Tracks a visible window of scrollAmount items over a list of size items, with position as the
 * window's first index and lastPosition as its last. Every setter and movement method changes one
 * field and then calls revalidate, which clamps all fields back into range, so callers can move
 * freely without checking bounds. showAll is the one mutator that skips revalidate and sets the
 * fields itself.
 */
package com.cyteto.v20.util;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Scroller {


    private int size;
    private int scrollAmount;
    private int scrollIncrease;
    
    private int position;
    private int lastPosition;
    /**
     * Number of showAll calls so far; each call widens the window by another maxDisplaySize.
     */
    private int maxSizeLevel = 0;


    public Scroller( 
        int size, int scrollAmount, int scrollIncrease ) {
        this.size = size;
        this.scrollAmount = scrollAmount;
        this.scrollIncrease = scrollIncrease;
        start();
    }
    
    
    public void forward() {
        scroll( scrollAmount );
    }
    
    public void backward() {
        scroll( -scrollAmount );
    }
    
    public void start() {
        position = 0;
        revalidate();
    }

    public void end() {
        // Puts the window at the tail; revalidate still clamps the result, for example to 0 when
        // scrollAmount exceeds size.
        position = size - scrollAmount;
        revalidate();
    }

    public void scroll( int amount ) {
        position += amount;
        revalidate();
    }
    
    public void increase() {
        increase( scrollIncrease );
    }
    
    /**
     * Grows the window in steps of maxDisplaySize, capped at size, and moves it back to the top.
     * Example: size 120 and maxDisplaySize 50 show 50 items on the first call, 100 on the second
     * and 120 on the third and later calls. The fields are set directly, so lastPosition is s-1.
     */
    public void showAll(int maxDisplaySize) {
        maxSizeLevel++;
        int s=maxSizeLevel*maxDisplaySize;
        if(s>=size) {
            s=size;
        }
        position = 0;
        scrollAmount = s;
        lastPosition = s-1;
    }
    
    public void decrease() {
        increase( -scrollIncrease );
    }

    public void increase( int increase ) {
        scrollAmount += increase;
        revalidate();
    }

    public int getSize() {
        return size;
    }

    public void setSize( int size ) {
        this.size = size;
        revalidate();
    }

    public int getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount( int scrollAmount ) {
        this.scrollAmount = scrollAmount;
        revalidate();
    }

    public int getScrollIncrease() {
        return scrollIncrease;
    }

    public void setScrollIncrease( int scrollIncrease ) {
        this.scrollIncrease = scrollIncrease;
        revalidate();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int position ) {
        this.position = position;
        revalidate();
    }
    
    public int getLastPosition() {
        return lastPosition;
    }
    
    /**
     * Order matters. scrollIncrease is forced to at least 1 first. scrollAmount is then raised to
     * at least scrollIncrease and only after that capped by size, so a size smaller than the
     * increase wins. Position is clamped to the last start that still fills the window, then to 0.
     * Example: size 10, scrollAmount 4 and position 8 give position 6 and lastPosition 9. Size 0
     * gives scrollAmount 0, position 0 and lastPosition -1.
     */
    private void revalidate() {
        if( size < 0 ) {
            size = 0;
        }
        if( scrollIncrease <= 0 ) {
            scrollIncrease = 1;
        }
        if( scrollAmount < scrollIncrease ) {
            scrollAmount = scrollIncrease;
        }
        if( scrollAmount > size ) {
            scrollAmount = size;
        }
        if( position >= (size-scrollAmount) ) {
            position = size - scrollAmount;
        }
        if( position < 0 ) {
            position = 0;
        }
        
        lastPosition = position + scrollAmount - 1;
        if( lastPosition >= size ) {
            lastPosition = size - 1;
        }
    }
    
    
    public String toString() {
        return ToStringBuilder.reflectionToString( 
            this, ToStringStyle.MULTI_LINE_STYLE );
    }


}
