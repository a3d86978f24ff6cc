package com.cyteto.v20.profiler.memory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A node with a parent, children and a size; the size of a node includes the sizes of its children.
 */
abstract class AbstractProfileNode implements IObjectProfileNode {


    private final IObjectProfileNode m_parent;

    /** Set by the profiler. */
    int m_size;

    final List<AbstractProfileNode> m_children = new ArrayList<AbstractProfileNode>();


    AbstractProfileNode( IObjectProfileNode parent ) {

        m_parent = parent;

    }


    public int size() {

        return m_size;

    }


    public IObjectProfileNode parent() {

        return m_parent;

    }


    public IObjectProfileNode[] children() {

        return m_children.toArray( new IObjectProfileNode[ m_children.size() ] );

    }


    public IObjectProfileNode[] path() {

        IObjectProfileNode[] result = new IObjectProfileNode[ pathlength() ];
        IObjectProfileNode node = this;
        for( int i = result.length - 1; i >= 0; i-- ) {
            result[ i ] = node;
            node = node.parent();
        }
        return result;

    }


    public IObjectProfileNode root() {

        IObjectProfileNode node = this;
        while( node.parent() != null )
            node = node.parent();
        return node;

    }


    public int pathlength() {

        int length = 1;
        for( IObjectProfileNode node = m_parent; node != null; node = node.parent() )
            length++;
        return length;

    }


    /**
     * A node the filter (if any) rejects is skipped with all nodes below it.
     *
     * @return whether this node was visited
     */
    public boolean traverse( INodeFilter filter, INodeVisitor visitor ) {

        if( filter != null && !filter.accept( this ) )
            return false;
        visitor.previsit( this );
        for( AbstractProfileNode child : m_children )
            child.traverse( filter, visitor );
        visitor.postvisit( this );
        return true;

    }


    public String dump() {

        StringWriter result = new StringWriter();
        traverse( null, ObjectProfileVisitors.newDefaultNodePrinter( new PrintWriter( result ), null, null, true ) );
        return result.toString();

    }


}
