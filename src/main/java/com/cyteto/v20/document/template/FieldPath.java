/*
 * Ordered chain of field-name links, read by index, last link or formatted.
 */
package com.cyteto.v20.document.template;

public interface FieldPath {

    String format();

    int size();

    String get( int linkIndex );

    String getLast();

}
