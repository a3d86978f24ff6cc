/*
 * Detects cycles reachable from a start node by recursive depth-first search over GraphNode edges,
 * using the nodes' equals and hashCode.
 */
package com.cyteto.v20.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphUtils 
{
  public static boolean hasCircle( GraphNode start )
  {
    return hasCircleImpl( start, new HashSet<GraphNode>() );
  }
  
  
  private static boolean hasCircleImpl( GraphNode node, Set<GraphNode> nodeHistory )
  {
    if( nodeHistory.contains( node ) )
      return true;
    else
      nodeHistory.add( node );
    
    for ( Iterator i = node.getEdges().iterator(); i.hasNext(); )
    {
      Object edge = i.next();
      GraphNode successor = node.followEdge( edge );
      // Each branch gets its own copy of the path, so only a repeat along one path counts as a
      // cycle, not a node reached through two branches.
      boolean hasCircles = hasCircleImpl( successor, new HashSet<>( nodeHistory ) );
      if( hasCircles )
        return true;
    }
    
    return false;
  }
}
