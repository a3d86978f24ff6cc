package com.cyteto.v20.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Generic interface for a set with full type support.
 * 
 *
 * @param <E>
 */
public interface StrictSet<E> extends Iterable<E> {

	public void add( E element );
	
	public boolean contains( E element );
	
	public Iterator<E> iterator();
	
	public int size();
	
    public void clear();

    public boolean remove( E element );
    
    /**
     * View of the elements as a plain java.util.Set.
     */
    public Set<E> nonstrict();
    
    public void addAll( Collection<E> collection );

	/**
	 * Adds every element of the other strict set.
	 */
	public void addAll(StrictSet<E> strictSet);
}
