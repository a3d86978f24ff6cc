package com.cyteto.v20.profiler.memory;

/**
   Interface to a node in a span of objects reachable from an input object.
  */
public interface IObjectProfileNode {


    /**
        The object.
       */
    public Object object();


    /**
        Name in the namespace of the parent node, if any.
       */
    public String name();


    /**
        Size of the object in bytes.
       */
    public int size();


    /**
        Reference count: number of edges that lead to this object.
       */
    public int refcount();


    /**
        The parent of this one. Null if root, i.e. this is the first node.
       */
    public IObjectProfileNode parent();


    /**
        Children of this one, if any, else zero-length array.
       */
    public IObjectProfileNode[] children();


    /**
        For array object node: a child node, which is a shell containing
        only the array items.        
       */
    public IObjectProfileNode shell();


    /**
        Get node path from the root - including both.
       */
    public IObjectProfileNode[] path();


    /**
        Root in path().
       */
    public IObjectProfileNode root();


    /**
        Length of the path including both.
       */
    public int pathlength();


    /**
        Traverse all nodes from this one downward recursively.
       */
    public boolean traverse( INodeFilter filter, INodeVisitor visitor );


    /**
        Dump this node and all nodes downward recursively.
       */
    public String dump();


    /**
     * Called before and after the children of each node are visited, so postvisit runs once a
     * whole subtree is done.
     */
    public interface INodeVisitor {
        public void previsit ( IObjectProfileNode node );
        public void postvisit( IObjectProfileNode node );
    }


    /**
     * Decides whether traverse visits a node.
     */
    public interface INodeFilter {
        public boolean accept( IObjectProfileNode node );
    }


}
