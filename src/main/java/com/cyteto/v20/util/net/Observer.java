/*
 * Callback that receives the observable and a value of its context type.
 */
package com.cyteto.v20.util.net;

public interface Observer<T, C> {

    public void valueChanged(Observable<T, C> observable, C value);

}
