package com.cyteto.v20.util.collections;

import java.util.List;

/**
 * A queue is a list to which elements get added and from
 * which they are retrieved in insertion order.
 * 
 * 
 */
public interface Queue<E> extends List<E> {


    void put( E object );


    int size();


    /**
     * Removes and returns the oldest element.
     */
    E get();


    /**
     * Returns the oldest element without removing it.
     */
    E peek();

}
