/*
 * Resolves to the largest result among its nodes by folding them pairwise through
 * ComparableUtils.getMax with the given comparator, starting from null.
 */
package com.cyteto.v20.util.net.base;

import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.net.Resolvable;

import java.util.Comparator;

public class MaximumResolvable<T extends Comparable<T>> extends AbstractCompoundResolvable<T> {

    protected Comparator<T> comparator;

    public MaximumResolvable(Compound compound, Comparator<T> comparator) {
        super(compound);
        this.comparator = comparator;
    }

    @Override
    public T getResult() {
        T result = null;
        for (Resolvable<T> node : nodes) {
            // The compound rule affects only hasResult; this fold visits every node regardless of
            // it, and with no nodes the result stays null.
            result = ComparableUtils.getMax(node.getResult(), result, comparator);
        }
        return result;
    }

    public String toString() {
        return compound.name() + " MAX " + nodes;
    }
}
