package com.cyteto.v20.util.tree;

/**
 * Provides the information in a tree hierarchy or trie.
 */
public interface Tree {
  /**
   * Returns the root node of the tree.
   * 
   * When iterating a tree it usually starts at the root.
   */
  TreeNode getRoot();



  /**
   * Create a new node in the tree.
   * 
   * @param name
   * @return
   */
  TreeNode createNode( String name );



  /**
   * Add a new path to the tree.
   * 
   * @param path
   */
  void add( Path path );



  /**
   * Find the node in the tree that is specified by the path.
   * 
   * @param path
   * @return The node if found, null if not.
   */
  TreeNode get( Path path );
}
