/*
 * Lazily filters an iterator, yielding only the elements the matcher accepts. It keeps one match
 * buffered ahead: findNext runs on construction and after every next, so hasNext only reports
 * whether a buffered match exists.
 */
package com.cyteto.v20.util.match;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class MatchIterator<E> implements Iterator<E> {

    /**
     * Holds the buffered match; a null entry can match too, so hasNext, not this field, tells
     * whether a match exists.
     */
    private E nextMatch;

    private boolean hasNext = true;

    private Iterator<E> iterator;

    private Matcher<E> matcher;

    public MatchIterator(Collection<E> collection, Matcher<E> matcher) {
        this.iterator = collection.iterator();
        this.matcher = matcher;
        findNext();
    }

    public MatchIterator(Iterator<E> iterator, Matcher<E> matcher) {
        this.iterator = iterator;
        this.matcher = matcher;
        findNext();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public E next() {
        E currentMatch = nextMatch;
        findNext();
        return currentMatch;
    }

    private void findNext() {
        if (!hasNext) {
            // Reached when next is called after the source has run out, so next throws
            // NoSuchElementException as the Iterator contract expects.
            throw new NoSuchElementException();
        } else {
            nextMatch = null;
            hasNext = false;
            while (iterator.hasNext() && !hasNext) {
                E nextEntry = iterator.next();
                if (matcher.matches(nextEntry)) {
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
