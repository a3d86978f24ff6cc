package com.cyteto.v20.profiler.memory;

/**
 * A pseudo node below an object node that stands for the object's own storage; it refers to no
 * object and has no children.
 */
abstract class AbstractShellProfileNode extends AbstractProfileNode {


    AbstractShellProfileNode( IObjectProfileNode parent ) {

        super( parent );

    }


    public Object object() {

        return null;

    }


    public int refcount() {

        return 0;

    }


    public IObjectProfileNode shell() {

        return null;

    }


}
