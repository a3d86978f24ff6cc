package com.cyteto.v20.util.tree;

import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.selectfield.SelectFilter;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TreeUtils {

  /**
   * Iterate tree from top to bottom and execute visitor for each node.
   * 
   * @param node
   * @param listListener
   */
  public static void iterate( TreeNode node, TreeNodeVisitor listListener ) {
    TreeUtils.iterate( node, new ArrayList(), listListener );
  }


  /**
   * 
   * @param node
   * @param stack
   *          Current position in tree.
   * @param listListener
   */
  private static void iterate( TreeNode node, List<TreeNode> stack, TreeNodeVisitor listListener ) {
    // The stack holds the nodes from the start node down to the current node, and the visitor sees
    // it including the current node.
    stack.add( node );
    listListener.iterate( node, stack );
    Iterator i = node.iterator();
    // A null iterator is allowed here because AbstractTreeNode returns null when no children were
    // ever added.
    while ( i != null && i.hasNext() ) {
      TreeNode child = (TreeNode)i.next();
      iterate( child, stack, listListener );
      // The child pops itself off after its subtree is done, so the stack again ends at node
      // before the next sibling.
      stack.remove( stack.size() - 1 );
    }
  }

  /**
   * Returns list of paths in a recursively tree structure of nodes of the base
   * class.
   * 
   * @param node
   * @return
   */
  public static List getFlatPaths( TreeNode node ) {

    PathSavingTreeNodeVisitor iterator = new PathSavingTreeNodeVisitor( node );
    return iterator.getPaths();
  }


  /**
   * Returns a flat list of all nodes of the tree.
   * 
   * @param node
   * @return
   */
  public static List<TreeNode> getFlatNodes( TreeNode node ) {

    List<TreeNode> result = new ArrayList<TreeNode>();
    PathSavingTreeNodeVisitor iterator = new PathSavingTreeNodeVisitor( node );
    List<List<TreeNode>> paths = iterator.getPaths();
    for ( int i = 0; i < paths.size(); i++ ) {
      List<TreeNode> path = paths.get( i );
      // The last element of each path is the node that was visited, so the result keeps pre-order.
      result.add( path.get( path.size() - 1 ) );
    }
    return result;
  }


  /**
   * Returns a textual representation of the whole tree structure.
   * ToString will be called for each node.
   * 
   * @param root
   * @param indent
   * @return
   */
  public static String printTree( TreeNode root, String indent ) {

    StringBuffer result = new StringBuffer();
    List paths = TreeUtils.getFlatPaths( root );
    for ( int i = 0; i < paths.size(); i++ ) {
      List path = (List)paths.get( i );
      // A path of length n gets n-1 indents, so the root is not indented and its children get one
      // indent.
      for ( int ii = 0; ii < path.size() - 1; ii++ ) {
        result.append( indent );
      }

      result.append( "" + path.get( path.size() - 1 ) );
      result.append( '\n' );

    }
    return result.toString();
  }


  /**
   * The whole tree is walked in the constructor, so getPaths is ready once the object is built.
   */
  private static class PathSavingTreeNodeVisitor implements TreeNodeVisitor {

    private List<List<TreeNode>> paths = new ArrayList<List<TreeNode>>();


    public PathSavingTreeNodeVisitor( TreeNode root ) {
      TreeUtils.iterate( root, this );
    }


    @Override
    public void iterate( TreeNode treeNode, List<TreeNode> path ) {

      // A copy is needed because the shared stack keeps changing after this call returns.
      List<TreeNode> copy =
          new ArrayList<TreeNode>( path.size() );
      copy.addAll( path );
      paths.add( copy );
    }


    public List<List<TreeNode>> getPaths() {
      return paths;
    }
  }



  public static void createTree( Collection paths, Tree tree ) {
    Iterator i = paths.iterator();
    while ( i.hasNext() ) {
      tree.add( (Path)i.next() );
    }
  }



  public static SelectFilter findNode( SelectFilter base, String path, String separator ) {

    // The path is split at the first separator only, for example a/b/c with separator / gives name
    // a and remainder b/c.
    boolean hasSep = path.indexOf( separator ) != -1;

    // Extract name of node we are looking for.
    String name = null;
    if ( hasSep ) {
      name = StringUtils.beforeFirst( path, separator );
    } else {
      // also terminate here!
      name = path;
    }

    SelectFilter child = base.getChild( name );
    if ( child == null ) {
      return null;
    }

    String remainder = null;
    if ( hasSep ) {
      remainder = StringUtils.afterFirst( path, separator );
    }

    // A path ending in a separator, such as a/, leaves an empty remainder and gives null, not the
    // child.
    if ( StringUtils.isEmpty( remainder ) ) {
      return hasSep ? null : child;
    } else {
      return findNode( child, remainder, separator );
    }
  }



  public static Browseable findNode( Browseable base, String path, String separator ) {

    // This works the same way as the SelectFilter variant, only for Browseable nodes.
    boolean hasSep = path.indexOf( separator ) != -1;

    // Extract name of node we are looking for.
    String name = null;
    if ( hasSep ) {
      name = StringUtils.beforeFirst( path, separator );
    } else {
      // also terminate here!
      name = path;
    }

    Browseable child = base.getChild( name );
    if ( child == null ) {
      return null;
    }

    String remainder = null;
    if ( hasSep ) {
      remainder = StringUtils.afterFirst( path, separator );
    }

    if ( StringUtils.isEmpty( remainder ) ) {
      return hasSep ? null : child;
    } else {
      return findNode( child, remainder, separator );
    }
  }
}
