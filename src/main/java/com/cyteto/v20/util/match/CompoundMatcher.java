/*
 * Matches a compound object position by position: the matcher at index i tests the object's i-th
 * component, and the entry matches only if every listed matcher accepts its component. Matchers
 * are collected at construction or later through add, and the order in which they are added fixes
 * which component each one checks.
 */
package com.cyteto.v20.util.match;

import com.cyteto.v20.util.CompoundObject;

import java.util.ArrayList;
import java.util.List;

public class CompoundMatcher<E extends CompoundObject> extends AbstractMatcher<E> {

    private List<Matcher> matchers = new ArrayList<Matcher>();

    public CompoundMatcher(List<Matcher> matchers) {
        // Copies the elements into this matcher's own list, so later changes to the passed list do
        // not affect it.
        this.matchers.addAll(matchers);
    }

    public CompoundMatcher(Matcher m1) {
        add(m1);
    }

    public CompoundMatcher(Matcher m1, Matcher m2) {
        add(m1);
        add(m2);
    }

    public CompoundMatcher(Matcher m1, Matcher m2, Matcher m3) {
        add(m1);
        add(m2);
        add(m3);
    }

    public CompoundMatcher(Matcher m1, Matcher m2, Matcher m3, Matcher m4) {
        add(m1);
        add(m2);
        add(m3);
        add(m4);
    }

    public CompoundMatcher(
            Matcher m1, Matcher m2, Matcher m3, Matcher m4, Matcher m5) {
        add(m1);
        add(m2);
        add(m3);
        add(m4);
        add(m5);
    }

    public CompoundMatcher(
            Matcher m1, Matcher m2, Matcher m3, Matcher m4, Matcher m5, Matcher m6) {
        add(m1);
        add(m2);
        add(m3);
        add(m4);
        add(m5);
        add(m6);
    }

    public CompoundMatcher(
            Matcher m1, Matcher m2, Matcher m3, Matcher m4, Matcher m5, Matcher m6,
            Matcher m7) {
        add(m1);
        add(m2);
        add(m3);
        add(m4);
        add(m5);
        add(m6);
        add(m7);
    }

    public CompoundMatcher(
            Matcher m1, Matcher m2, Matcher m3, Matcher m4, Matcher m5, Matcher m6,
            Matcher m7,
            Matcher m8) {
        add(m1);
        add(m2);
        add(m3);
        add(m4);
        add(m5);
        add(m6);
        add(m7);
        add(m8);
    }

    public void add(Matcher matcher) {
        matchers.add(matcher);
    }

    @Override
    public boolean matches(E entry) {
        int count = matchers.size();
        for (int i = 0; i < count; i++) {
            Matcher<Object> matcher = matchers.get(i);
            // Stops at the first rejected component; components beyond the matcher count are never
            // checked, and an empty matcher list matches any entry.
            if (!matcher.matches(entry.get(i))) {
                return false;
            }
        }
        return true;
    }
}
