/*
 * Base node that keeps its children in a collection chosen by the subclass and created only when
 * the first child is added. Until then, iteration returns null and the node counts as a leaf. find
 * scans the direct children in order by name.
 */
package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractTreeNode implements TreeNode {

  private Collection<TreeNode> children;



  @Override
  public Iterator<TreeNode> iterator() {
    if ( children == null ) {
      // Callers must check for null here; a node with no collection yet does not return an empty
      // iterator.
      return null;
    } else {
      return children.iterator();
    }
  }



  @Override
  public int size() {
    return children == null ? 0 : children.size();
  }



  @Override
  public void add( TreeNode child ) {
    if ( children == null ) {
      children = createCollection();
    }
    children.add( child );
  }



  @Override
  public boolean isLeaf() {
    return children == null || children.size() == 0;
  }



  protected abstract Collection<TreeNode> createCollection();



  public void clear() {
    // Dropping the collection makes the next add create a fresh one through createCollection.
    children = null;
  }



  @Override
  public TreeNode find( String name ) {

    if ( !isLeaf() ) {
      Iterator i = iterator();
      while ( i.hasNext() ) {
        TreeNode child = (TreeNode)i.next();
        if ( StringUtils.equal( name, child.getName(), true, true, false ) ) {
          return child;
        }
      }
    }
    return null;
  }
}
