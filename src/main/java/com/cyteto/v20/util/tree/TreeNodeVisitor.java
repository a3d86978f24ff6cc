package com.cyteto.v20.util.tree;

import java.util.List;

/**
 * Called for each node of a tree iteration.
 */
public interface TreeNodeVisitor {
  /**
   * 
   * @param baseNode
   * @param stack
   */
  public void iterate( TreeNode baseNode, List<TreeNode> stack );
}
