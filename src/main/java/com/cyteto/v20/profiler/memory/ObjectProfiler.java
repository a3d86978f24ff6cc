package com.cyteto.v20.profiler.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estimates the memory taken by the objects reachable from an object, for a 64 bit JVM with
 * compressed references.
 */
public class ObjectProfiler {


    private static final int OBJECT_HEADER = 12;

    private static final int ARRAY_HEADER = 16;

    private static final int REFERENCE = 4;


    /**
     * Builds the tree of the objects reachable from the given one through non-static fields and
     * array elements; each object appears once, below the first node that reached it, and the
     * size of a node includes those of the nodes below it. Fields that reflection may not open
     * (those of JDK classes) count with their own storage only. Children come largest first.
     */
    public static IObjectProfileNode profile( Object object ) {

        Map<Object, ObjectNode> visited = new IdentityHashMap<Object, ObjectNode>();
        List<AbstractProfileNode> created = new ArrayList<AbstractProfileNode>();
        Deque<ObjectNode> pending = new ArrayDeque<ObjectNode>();
        ObjectNode root = new ObjectNode( null, object, null );
        root.m_refcount = 0;
        visited.put( object, root );
        created.add( root );
        pending.add( root );
        while( !pending.isEmpty() ) {
            ObjectNode node = pending.poll();
            Class<?> type = node.m_object.getClass();
            if( type.isArray() ) {
                int length = Array.getLength( node.m_object );
                ArrayShellProfileNode shell = new ArrayShellProfileNode( node, type, length );
                shell.m_size = align( ARRAY_HEADER + length * size( type.getComponentType() ) );
                node.m_shell = shell;
                node.m_children.add( shell );
                created.add( shell );
                if( !type.getComponentType().isPrimitive() ) {
                    Object[] items = (Object[]) node.m_object;
                    for( int i = 0; i < length; i++ )
                        visit( node, items[ i ], new ArrayIndexLink( node.m_link, i ), visited, created, pending );
                }
            } else {
                int size = OBJECT_HEADER;
                for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
                    for( Field field : c.getDeclaredFields() ) {
                        if( Modifier.isStatic( field.getModifiers() ) )
                            continue;
                        size += size( field.getType() );
                        if( !field.getType().isPrimitive() && field.trySetAccessible() ) {
                            try {
                                visit( node, field.get( node.m_object ), new ClassFieldLink( field ), visited, created, pending );
                            } catch( IllegalAccessException ex ) {
                                // counted with its own storage only
                            }
                        }
                    }
                }
                node.m_size = align( size );
            }
        }
        // Children are created after their parents, so summing up from the last one adds every
        // subtree before its parent is added.
        for( int i = created.size() - 1; i > 0; i-- ) {
            AbstractProfileNode node = created.get( i );
            ( (AbstractProfileNode) node.parent() ).m_size += node.m_size;
        }
        for( AbstractProfileNode node : created )
            node.m_children.sort( Comparator.comparingInt( AbstractProfileNode::size ).reversed() );
        return root;

    }


    private static void visit( ObjectNode parent, Object value, ILink link, Map<Object, ObjectNode> visited,
            List<AbstractProfileNode> created, Deque<ObjectNode> pending ) {

        if( value == null )
            return;
        ObjectNode node = visited.get( value );
        if( node != null ) {
            node.m_refcount++;
            return;
        }
        node = new ObjectNode( parent, value, link );
        visited.put( value, node );
        parent.m_children.add( node );
        created.add( node );
        pending.add( node );

    }


    private static int size( Class<?> type ) {

        if( type == long.class || type == double.class )
            return 8;
        if( type == int.class || type == float.class )
            return 4;
        if( type == short.class || type == char.class )
            return 2;
        if( type == byte.class || type == boolean.class )
            return 1;
        return REFERENCE;

    }


    private static int align( int size ) {

        return ( size + 7 ) / 8 * 8;

    }


    /**
     * The class name, without its package if shortClassName is set; arrays as "int[]".
     */
    public static String typeName( Class<?> type, boolean shortClassName ) {

        if( type.isArray() )
            return typeName( type.getComponentType(), shortClassName ) + "[]";
        String name = type.getName();
        return shortClassName ? name.substring( name.lastIndexOf( '.' ) + 1 ) : name;

    }


    /**
     * The declaring class and the field name, e.g. "java.util.ArrayList#size".
     */
    public static String fieldName( Field field, boolean shortClassNames ) {

        return typeName( field.getDeclaringClass(), shortClassNames ) + "#" + field.getName();

    }


    /**
     * The node of one object.
     */
    static final class ObjectNode extends AbstractProfileNode {

        final Object m_object;

        final ILink m_link;

        int m_refcount = 1;

        IObjectProfileNode m_shell;

        ObjectNode( IObjectProfileNode parent, Object object, ILink link ) {
            super( parent );
            m_object = object;
            m_link = link;
        }

        public Object object() {
            return m_object;
        }

        public String name() {
            return m_link == null ? "<INPUT>" : m_link.name();
        }

        public int refcount() {
            return m_refcount;
        }

        public IObjectProfileNode shell() {
            return m_shell;
        }

    }


}
