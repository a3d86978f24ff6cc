/*
 * Enumerates three identifier styles: decimal, alphabetic and Roman numerals.
 */
package com.cyteto.v20.util.autonumber;

public enum IdType {
    DECIMAL,
    ALPHA,
    ROMAN
}
