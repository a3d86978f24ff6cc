/*
 * Selects which content container a ComplexType constructor creates.
 */
package com.cyteto.v20.util.xsd;

public enum ComplexKind {
    ALL,
    SEQUENCE,
    SIMPLE
}
