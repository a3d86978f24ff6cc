/*
 * Matcher that accepts every entry, including null, so filtering through it keeps all elements.
 */
package com.cyteto.v20.util.match;

public class AllMatcher<E> extends AbstractMatcher<E> {

    @Override
    public boolean matches(E entry) {
        return true;
    }

}
