/*
 * Value holder that accepts observers and takes each new value together with a context.
 */
package com.cyteto.v20.util.net;

public interface Observable<T, C> {

    public void addObserver(Observer<T, C> observer);

    public void setValue(T value, C context);

    public  T getValue();

}
