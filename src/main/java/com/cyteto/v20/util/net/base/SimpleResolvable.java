/*
 * Resolvable holding one settable value; it has a result exactly when the value is non-null, so
 * setResult(null) makes it unresolved again.
 */
package com.cyteto.v20.util.net.base;

import com.cyteto.v20.util.net.Resolvable;

public class SimpleResolvable<T> implements Resolvable<T> {

    private T value;

    public SimpleResolvable() {}

    public SimpleResolvable(T value) {
        this.value = value;
    }

    public void setResult(T value) {
        this.value = value;
    }

    public T getResult() {
        return value;
    }

    @Override
    public boolean hasResult() {
        return value != null;
    }

    public String toString() {
        return "VALUE " + value;
    }
}
