package com.cyteto.v20.util.lang;

/**
 * Generates new objects on demand.
 */
public interface ObjectFactory {

    /**
     * Should return a new instance on every call so that sizes can be measured.
     */
    Object create();
}
