/*
 * Keeps browse history in a linked list with the newest entry first, so the current object is the
 * head and the base is the tail.
 */
package com.cyteto.v20.gui.browse;

import com.cyteto.v20.util.collections.ReverseListIterator;

import java.util.Iterator;
import java.util.LinkedList;

public class SimpleBrowseContext implements BrowseContext {
    
    private LinkedList<Browseable> history = new LinkedList<Browseable>();
    
    public SimpleBrowseContext( Browseable base ){
        browse( base );
    }

    public Browseable getBase() {
        return history.getLast();
    }

    public Iterator getHistory() {
        return new ReverseListIterator( history.listIterator() );
    }

    public Browseable getCurrent() {
        return history.getFirst();
    }

    public void browse( Browseable browseable ) {
        history.addFirst( browseable );
    }

    /**
     * n must be below the history size to keep the base; once the list is empty, removeFirst
     * throws NoSuchElementException.
     */
    public void up( int n ) {
        for( int i = 0; i < n; i++ ){
            history.removeFirst();
        }
    }

    public int getHistorySize(){
        return history.size();
    }
    
}
