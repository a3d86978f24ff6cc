/*
 * Identifies a build node by its name plus its parent key, forming a chain that ends at a key with
 * a null parent. Equality and hashing cover the whole chain, and toString lists names from the
 * node up to the top.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.util.ObjectUtils;

public class SimpleBuildKey implements BuildKey {
    
    private BuildKey parent;
    private String name;

    public SimpleBuildKey ( BuildKey parent, String name ) {
        this.parent = parent;
        this.name   = name;
    }

    public BuildKey getParent () {
        return parent;
    }

    public String getName () {
        return name;
    }
    
    
    /**
     * Compares parent and name; a null name throws NullPointerException. hashCode is overridden
     * to match.
     */
    @Override
    public boolean equals ( Object obj ) {
        if ( !( obj instanceof BuildKey ) ) return false;
        BuildKey otherKey = ( BuildKey )obj;
        return ObjectUtils.equal ( parent, otherKey.getParent (), true ) && name.equals ( otherKey.getName () );
    }
    
    
    @Override
    public int hashCode () {
        // Unlike equals, this tolerates a null name by using 0 for it. For a top-level key the
        // parent term is 0, so the hash equals the name's hash.
        return ( parent == null ? 0 : parent.hashCode () ) * 31 + ( name == null ? 0 : name.hashCode () );
    }
    
    
    @Override
    public String toString () {
        // Prints the chain from child to top: a key "a" whose parent is the root key prints as
        // "a:root".
        if ( parent == null ) return name;
        return name + ":" + parent.toString ();
    }

}
