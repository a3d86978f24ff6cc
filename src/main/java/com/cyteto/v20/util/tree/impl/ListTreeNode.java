package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Tree Node backed up by an {@link ArrayList}.
 */
public abstract class ListTreeNode extends AbstractTreeNode {
  
  @Override
  protected Collection<TreeNode> createCollection() {
    // Children are kept in insertion order, and duplicates are allowed.
    return new ArrayList<TreeNode>();
  }
}
