/*
 * Groups resolvable nodes whose combined availability follows a logical rule: AND needs every node
 * to have a result, OR needs any node to have one, and XOR needs exactly one. Subclasses decide in
 * getResult how the node results merge.
 */
package com.cyteto.v20.util.net.base;

import com.cyteto.v20.util.net.Resolvable;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCompoundResolvable<T> implements Resolvable<T> {

    public enum Compound {
        AND, OR, XOR
    }

    protected Compound compound;

    protected List<Resolvable<T>> nodes = new ArrayList<Resolvable<T>>();

    public AbstractCompoundResolvable(Compound compound) {
        this.compound = compound;
    }

    public void add(Resolvable<T> node) {
        nodes.add(node);
    }

    abstract public T getResult();

    @Override
    public boolean hasResult() {
        int count = 0;
        for (Resolvable<T> node : nodes) {
            if (node.hasResult()) {
                if (compound == Compound.OR) {
                    return true;
                } else if (compound == Compound.XOR) {
                    count++;
                    // For XOR, a second node with a result ends the scan with false; e.g. the
                    // nodes yes, no, yes give false at the third node.
                    if (count > 1) return false;
                }
            } else {
                if (compound == Compound.AND) {
                    return false;
                }
            }
        }
        if (compound == Compound.XOR) {
            return count == 1;
        }
        else return compound == Compound.AND ? true : false;
    }

    public int size() {
        return nodes.size();
    }

    public String toString() {
        return compound.name() + " " + nodes;
    }
}
