package com.cyteto.v20.util.tree;

import java.util.Iterator;

/**
 * Tree Node. Trees consist of Nodes.
 */
public interface TreeNode<T extends TreeNode> {

  /**
   * Returns an interator that iterates over the child nodes of this node.
   * 
   * @return
   */
  Iterator<T> iterator();



  /**
   * Returns the number of children of this node.
   * 
   * @return
   */
  public int size();



  /**
   * Add a child to the node.
   * 
   * @param nodeBase
   */
  void add( T nodeBase );



  /**
   * Indicates if this is a leaf, that is, if this node has no children.
   * 
   * @return True if so, false if not.
   */
  public boolean isLeaf();


  
  /**
   * Find a direct child of this node by its name.
   * Comparison should be case insensitive.
   * Non recursive.
   * 
   * @param name
   * @return The child with the name if found, null if not.
   */
  T find( String name );
  
  
  
  /**
   * Get this tree node's name.
   * 
   * @return
   */
  public String getName();
}
