/*
 * Pairs an int sort key with the element stored under it in SortedVector.
 */
package com.cyteto.v20.util;

class SortedElement {

  int key;

  Object element;

}
