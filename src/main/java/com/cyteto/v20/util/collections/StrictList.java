/*
 * Declares a typed list contract whose nonstrict method returns a plain java.util.List, and whose
 * addAll accepts either a Collection or another StrictList.
 */
package com.cyteto.v20.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Strictly typed list.
 * 
 * 
 * @param <E>
 */
public interface StrictList<E> extends Iterable<E> {
	
	public void add( E element );
	
	public void add( int index, E element );
	
	public E get( int index );
	
	public Iterator<E> iterator();

	public int size();
	
    public void clear();

    public E remove( int index );
    
    public List<E> nonstrict();
    
    public void addAll( Collection<E> collection );

	public void addAll(StrictList<E> strictList);
	
    public boolean contains( E element );
}
