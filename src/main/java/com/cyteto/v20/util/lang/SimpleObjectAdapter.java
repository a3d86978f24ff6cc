/*
 * Holds one optional value and tracks whether it was ever set, so a stored null differs from no
 * value; clear resets both.
 */
package com.cyteto.v20.util.lang;

public class SimpleObjectAdapter< T > {

    private boolean resolved = false;
    private T instance;

    public SimpleObjectAdapter() {}

    public SimpleObjectAdapter( T instance ) {
        set( instance );
    }

    public void set( T instance ) {
        this.instance = instance;
        resolved = true;
    }

    public T get() {
        return instance;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void clear() {
        instance = null;
        resolved = false;
    }

}
