/*
 * Lazily filters a map's entries by testing each key with the matcher and yields the whole entry.
 * Like the collection version, it buffers one match ahead and refills it on construction and after
 * each next.
 */
package com.cyteto.v20.util.match;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class MatchMapIterator<E> implements Iterator<Map.Entry<E, ?>> {

    private Map.Entry<E, ?> nextMatch;

    private boolean hasNext = true;

    private Iterator<?> iterator;

    private Matcher<E> matcher;

    public MatchMapIterator(Map<E, ?> map, Matcher<E> matcher) {
        this.iterator = map.entrySet().iterator();
        this.matcher = matcher;
        findNext();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Map.Entry<E, ?> next() {
        Map.Entry<E, ?> currentMatch = nextMatch;
        findNext();
        return currentMatch;
    }

    private void findNext() {
        if (!hasNext) {
            // Thrown from next once no match is buffered.
            throw new NoSuchElementException();
        } else {
            nextMatch = null;
            hasNext = false;
            while (iterator.hasNext() && !hasNext) {
                // The cast is unchecked because the iterator is held as Iterator<?>; it only ever
                // comes from the map's entry set.
                Map.Entry<E, ?> nextEntry = (Map.Entry<E, ?>) iterator.next();
                if (matcher.matches(nextEntry.getKey())) {
                    nextMatch = nextEntry;
                    hasNext = true;
                }
            }
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
