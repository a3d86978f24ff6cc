package com.cyteto.v20.util.lang;

/**
 * Marks values that can stand for null without being a null reference.
 */
public interface Nullable {

    /**
     * Typically used as:
     * <code>
     * <pre>
     * if ( value == null || value.isNull() ) {}
     * </pre>
     * </code>
     * @return {@code true} if this value represents null.
     */
    boolean isNull();

}
