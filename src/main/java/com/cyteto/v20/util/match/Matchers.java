/*
 * Shared instances that accept all or no objects, plus a factory that builds a new equality
 * matcher on each call.
 */
package com.cyteto.v20.util.match;

public class Matchers {

    public final static AllMatcher<Object> ALL = new AllMatcher<Object>();

    public final static NoneMatcher<Object> NONE = new NoneMatcher<Object>();

    public static EqualityMatcher<Object> equal(Object match) {
        return new EqualityMatcher<>(match);
    }

}
