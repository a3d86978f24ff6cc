/*
 * Byte codes 1 to 4 stand for created, changed, deleted and any.
 */
package com.cyteto.v20.history;

public interface History {

    byte CREATED = 1;

    byte CHANGED = 2;

    byte DELETED = 3;

    byte ANY = 4;
}
