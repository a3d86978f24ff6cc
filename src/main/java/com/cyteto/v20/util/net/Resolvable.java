/*
 * Something that may or may not have produced a result yet.
 */
package com.cyteto.v20.util.net;

public interface Resolvable<T> {

    public boolean hasResult();

    public T getResult();

}
