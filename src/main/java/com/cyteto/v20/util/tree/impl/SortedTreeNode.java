package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.tree.TreeNode;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Use this node as base in order to have a sorted node list.
 * Keep in mind that its children must implement Comparable.
 * 
 * @param <T> The base class of all children, must implement Comparable.
 */
public abstract class SortedTreeNode<T extends TreeNode> extends AbstractTreeNode implements Comparable  {

	@Override
	protected Collection<TreeNode> createCollection() {
		// A TreeSet orders children by their natural order, so children must be Comparable, and a
		// child that compares equal to an existing one is not added.
		return new TreeSet<TreeNode>();
	}
}
