/*
 * Matcher that rejects every entry, so filtering through it yields nothing.
 */
package com.cyteto.v20.util.match;

public class NoneMatcher<E> extends AbstractMatcher<E> {

    @Override
    public boolean matches(E entry) {
        return false;
    }

}
