/*
 * Matches entries that ObjectUtils.equal reports as equal to the value given at construction,
 * passing the stored value as the first argument.
 */
package com.cyteto.v20.util.match;

import com.cyteto.v20.util.ObjectUtils;

public class EqualityMatcher<E> extends AbstractMatcher<E> {

    private E match;

    public EqualityMatcher(E match) {
        this.match = match;
    }

    @Override
    public boolean matches(E entry) {
        return ObjectUtils.equal(match, entry, true);
    }

}
