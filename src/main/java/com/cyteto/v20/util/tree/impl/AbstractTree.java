/*
 * Builds and queries a name-keyed tree starting from a root that is created on first use. add
 * walks a path element by element using each node's find and creates any missing children. get
 * walks the same way but returns null at the first missing element. Subclasses supply the root and
 * the node creation.
 */
package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.tree.Path;
import com.cyteto.v20.util.tree.Tree;
import com.cyteto.v20.util.tree.TreeNode;

public abstract class AbstractTree implements Tree {

  protected TreeNode root;


  public AbstractTree() {

  }


  protected abstract TreeNode createRoot();


  public AbstractTree( TreeNode root ) {
    super();
    this.root = root;
  }


  @Override
  public TreeNode getRoot() {
    // A null root, whether from the no-argument constructor or passed in, is replaced by
    // createRoot on first access.
    if ( root == null ) {
      root = createRoot();
    }
    return root;
  }


  @Override
  public abstract TreeNode createNode( String name );


  @Override
  public void add( Path path ) {

    TreeNode currentNode = getRoot();
    for ( int i = 0; i < path.size(); i++ ) {
      // Elements become strings by concatenation, so a null element is looked up under the name
      // "null".
      String elementName = "" + path.get( i );
      TreeNode child = currentNode.find( elementName );
      // Existing children are reused, so adding a.b and then a.c shares a single node a.
      if ( child == null ) {
        child = createNode( elementName );
        currentNode.add( child );
      }
      currentNode = child;
    }
  }


  @Override
  public TreeNode get( Path path ) {

    TreeNode currentNode = getRoot();
    for ( int i = 0; i < path.size(); i++ ) {
      String elementName = "" + path.get( i );
      TreeNode child = currentNode.find( elementName );
      if ( child == null ) {
        return null;
      } else {
        currentNode = child;
      }
    }
    return currentNode;
  }
}
