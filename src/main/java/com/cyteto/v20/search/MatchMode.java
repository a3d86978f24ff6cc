/*
 * Chooses whether every search pattern or any one must match.
 */
package com.cyteto.v20.search;

public enum MatchMode {
    All, One
}
