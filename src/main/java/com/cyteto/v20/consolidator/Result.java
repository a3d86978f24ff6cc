package com.cyteto.v20.consolidator;

import com.cyteto.v20.datastore.QueryIterator;

/**
 * A result set can provide the result of an iteration.
 */
public interface Result extends QueryIterator {
}
