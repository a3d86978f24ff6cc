package com.cyteto.v20.controlling.drill;

/**
 * Represents a restriction of the drilling
 */
public interface Restriction {
}
