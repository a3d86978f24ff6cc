package com.cyteto.v20.util.tree;

import java.util.Iterator;

/**
 * A path specifies a branch or leave in a tree, where branches make up a tree
 * hierarchy.
 * 
 * After the list of the branches is given a tree and its nodes can be derived,
 * where each node contains its name.
 * 
 * As an example a path could look like
 * <ul>
 * <li>root
 * <li>root.branch.leave
 * <li>mammals.dog.collie.blue_merle
 * <ul>
 */
public interface Path {

	/**
	 * Number of elements in the path, for example 3 for mammals.dog.collie.
	 */
	int size();
	
	Object get( int index );
	
	String toString( String separator );
	
	/**
	 * Returns the path from element index onward, so for a.b.c index 1 gives b.c.
	 */
	Path getSubPath( int index );
	
	String getSeparator();
	
	/**
	 * Iterates over the path elements in order from the first one.
	 */
	Iterator iterator();	
}
