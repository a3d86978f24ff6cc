/*
 * Builds a readable access path for an array element by chaining index steps onto a container
 * link.
 */
package com.cyteto.v20.profiler.memory;

final class ArrayIndexLink implements ILink {


    private final ILink m_container;

    private final int m_index;


    @Override
    public String name() {

        StringBuffer s = new StringBuffer();

        ILink l = this;
        // Walks nested index links from innermost outward, prepending each "[i]". For example,
        // index 3 inside index 1 inside field "f" gives "f[1][3]". A null base gives
        // "<INPUT>[1][3]".
        while( l instanceof ArrayIndexLink ) {
            ArrayIndexLink asl = ( ArrayIndexLink ) l;
            s.insert( 0, ']' );
            s.insert( 0, asl.m_index );
            s.insert( 0, '[' );
            l = asl.m_container;
        }
        s.insert( 0, l != null ? l.name() : "<INPUT>" );
        return s.toString();

    }


    ArrayIndexLink( ILink container, int index ) {

        m_container = container;

        m_index = index;

    }


}
