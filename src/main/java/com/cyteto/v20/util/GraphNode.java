/*
 * Abstracts a graph node whose edges lead to successor nodes through followEdge; equals and
 * hashCode identify nodes in hash sets.
 */
package com.cyteto.v20.util;

import java.util.Collection;

public interface GraphNode 
{
  Collection getEdges();
  
  GraphNode followEdge( Object edge );
  
  
  int hashCode();
  
  
  boolean equals( Object other );
}
