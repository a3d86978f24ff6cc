/*
 * Profile node for an array's element shell, named from its element type and length.
 */
package com.cyteto.v20.profiler.memory;

final class ArrayShellProfileNode extends AbstractShellProfileNode {


    private final Class m_type;

    private final int m_length;


    @Override
    public String name() {

        // For example, a length of 4 ends the name with ", length=4>".
        return "<shell: " + ObjectProfiler.typeName( m_type, false ) +
            ", length=" + m_length + ">";

    }


    ArrayShellProfileNode( IObjectProfileNode parent, Class type, int length ) {

        super( parent );
        m_type = type;
        m_length = length;

    }


}
