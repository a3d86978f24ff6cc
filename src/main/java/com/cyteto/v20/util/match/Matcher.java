/*
 * Contract for testing single entries and for lazily filtering collections, or maps by key, with
 * the same test.
 */
package com.cyteto.v20.util.match;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public interface Matcher<E> {

    public boolean matches(E entry);

    public Iterator<E> findMatching(Collection<E> entries);

    public Iterator<Map.Entry<E, ?>> findMatching(Map<E, ? extends Object> map);

}
