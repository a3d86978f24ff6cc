package com.cyteto.v20.util.tree;

import java.util.Iterator;
import java.util.Stack;

/**
 * A basic tree iterator for trees of type T, where T is supposed to implement
 * {@link TreeNode}.
 * 
 * This tree iterator has the following properties:
 * 
 * Deep iteration: The tree is iterated depth first and not breadth first, that
 * is, the children of a node are returned before the node's following
 * siblings.
 * 
 * Lazy fetching: The next nodes for the iteration are fetched when the previous
 * nodes are returned. In other words: While {@link #next()} is executing, more
 * nodes are fetched.
 */
public class DeepLazyTreeIterator<T extends TreeNode<T>> implements Iterator<T> {

  /**
   * Current position/value.
   */
  private T next;

  /**
   * Stack of child iterators. The top level iterator is the first element.
   * Once it is empty while going up, the iteration terminates.
   */
  private Stack<Iterator<T>> iterators = new Stack<Iterator<T>>();


  public DeepLazyTreeIterator( T base ) {
    next = base;
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }


  @Override
  public T next() {
    T result = next;
    fetchNext();
    return result;
  }

  /**
   * Fetch next node
   */
  private void fetchNext() {

    // Before this step, next is the node just returned, so its children come before its following
    // siblings.
    if ( next.isLeaf() ) {
      // Go up
      up();
    } else {
      Iterator<T> iterator = next.iterator();
      // The node has an iterator, if it has children
      if ( iterator.hasNext() ) {
        // There is at least one more element, take it
        next = iterator.next();
        // The iterator is pushed only after its first child is taken, so the stack holds iterators
        // that may still have siblings left.
        iterators.push( iterator );
      } else {
        // A node whose iterator is empty counts as a leaf and is treated the same way.
        up();
      }
    }
  }


  /**
   * Go up until a node can be found that has an iterator that has more elements.
   */
  private void up() {
    // An empty stack means every ancestor's children are used up, so the iteration ends and
    // hasNext becomes false.
    if ( iterators.isEmpty() ) {
      // No more elements, end of iteration
      next = null;
    } else {
      Iterator<T> iterator = iterators.peek();
      // Exhausted iterators are popped one level at a time until an ancestor with a remaining
      // sibling is found.
      if ( !iterator.hasNext() ) {
        iterators.pop();
        up();
      } else {
        next = iterator.next();
      }
    }
  }

  @Override
  public void remove() {
    // Removal is not supported because the iterator walks a tree it does not own.
    throw new UnsupportedOperationException();
  }
}
