package com.cyteto.v20.macro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named sequence of steps, performed in the order they were added.
 */
public class Macro implements Iterable<Step> {

    private String name;
    private List<Step> steps = new ArrayList<>();

    public Macro(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addStep(Step step) {
        steps.add(step);
    }

    @Override
    public Iterator<Step> iterator() {
        return steps.iterator();
    }

    public String toString() {
        return name;
    }

}
