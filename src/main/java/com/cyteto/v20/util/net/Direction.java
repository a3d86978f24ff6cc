/*
 * Comparator that also reports a direction flag and the difference between two values.
 */
package com.cyteto.v20.util.net;

import java.util.Comparator;

public interface Direction<T, D> extends Comparator<T> {

    public boolean getForward();

    public D getDifference(T a, T b);

}
