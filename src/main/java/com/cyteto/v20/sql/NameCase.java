/*
 * Case for generated SQL names; fixcase lower-cases anything except UpperCase.
 */
package com.cyteto.v20.sql;

public enum NameCase {
    
    UpperCase,
    LowerCase

}
