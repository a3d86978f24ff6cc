/*
 * Base for matchers: a subclass supplies only matches, and both findMatching variants wrap the
 * input in lazy iterators that call back into this matcher for each element.
 */
package com.cyteto.v20.util.match;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractMatcher<E> implements Matcher<E> {

    @Override
    public Iterator<E> findMatching(Collection<E> entries) {
        return new MatchIterator<E>(entries, this);
    }

    @Override
    public Iterator<Map.Entry<E, ?>> findMatching(Map<E, ?> map) {
        return new MatchMapIterator<E>(map, this);
    }

}
