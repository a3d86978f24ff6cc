/*
 * Resolves to the smallest result among its nodes by folding them pairwise through
 * ComparableUtils.getMin with the given comparator, starting from null.
 */
package com.cyteto.v20.util.net.base;

import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.net.Resolvable;

import java.util.Comparator;

public class MinimumResolvable<T extends Comparable<T>> extends AbstractCompoundResolvable<T> {

    private Comparator<T> comparator;

    public MinimumResolvable(Compound compound, Comparator<T> comparator) {
        super(compound);
        this.comparator = comparator;
    }

    @Override
    public T getResult() {
        T result = null;
        for (Resolvable<T> node : nodes) {
            // The compound rule affects only hasResult; this fold visits every node regardless of
            // it, and with no nodes the result stays null.
            result = ComparableUtils.getMin(node.getResult(), result, comparator);
        }
        return result;
    }

    public String toString() {
        return compound.name() + " MIN " + nodes;
    }
}
